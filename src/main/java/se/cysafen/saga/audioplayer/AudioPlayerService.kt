/*
 * Plays one audio stream from a URL in a foreground Android service. Start intents (play, pause,
 * resume) and media session transport callbacks both drive it, and it reports state to a bound
 * client through nullable callback properties. A client binds through LocalBinder to get the
 * service instance and set those callbacks. Preparation is asynchronous, so pause or resume
 * requests that arrive before it finishes are stored in pendingPlayState and applied by the
 * prepared listener. While playing, a main-looper handler reports position and duration once per
 * second.
 */
package se.cysafen.saga.audioplayer

import android.app.Service
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.support.v4.media.session.MediaSessionCompat
import android.util.Log

class AudioPlayerService : Service() {

    inner class LocalBinder : Binder() {
        fun getService(): AudioPlayerService = this@AudioPlayerService
    }

    /**
     * Receives position and duration, both in seconds, for example 65.5 and 1800.0.
     */
    var onTimeUpdate: ((Double, Double) -> Unit)? = null
    var onPlaying: (() -> Unit)? = null
    var onPaused: (() -> Unit)? = null
    var onEnded: (() -> Unit)? = null
    var onError: (() -> Unit)? = null

    private val binder = LocalBinder()
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Bound to the main looper, so every progress callback runs on the main thread.
     */
    private val progressHandler = Handler(Looper.getMainLooper())

    private lateinit var notification: AudioPlayerNotification
    private lateinit var mediaSession: MediaSessionCompat

    /**
     * Shared by every notification build; ACTION_PLAY replaces it, and it becomes empty when the
     * extra is missing.
     */
    private var episodeTitle: String = ""

    companion object {
        const val EXTRA_TITLE = "title"
        const val EXTRA_URL = "url"
        const val EXTRA_START_POSITION_SECONDS = "startPositionSeconds"
        const val ACTION_PLAY = "se.cysafen.saga.audioplayer.action.PLAY"
        const val ACTION_PAUSE = "se.cysafen.saga.audioplayer.action.PAUSE"
        const val ACTION_RESUME = "se.cysafen.saga.audioplayer.action.RESUME"
        private const val TAG = "AudioPlayerService"
        private const val PROGRESS_INTERVAL_MS = 1000L
    }

    override fun onCreate() {
        super.onCreate()
        notification = AudioPlayerNotification(this)
        mediaSession = MediaSessionCompat(this, TAG).apply {
            setCallback(object : MediaSessionCompat.Callback() {
                override fun onPlay() { resume() }
                override fun onPause() { pause() }
                // The session reports milliseconds, which are converted to seconds here, so 90500
                // becomes 90.5.
                override fun onSeekTo(posMs: Long) { seek(posMs / 1000.0) }
            })
            isActive = true
        }
    }

    /**
     * Intents with a null or unknown action are ignored. START_NOT_STICKY keeps the system from
     * recreating the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_PLAY -> {
                val url = intent.getStringExtra(EXTRA_URL)
                episodeTitle = intent.getStringExtra(EXTRA_TITLE) ?: ""
                val startPositionSeconds = intent.getDoubleExtra(EXTRA_START_POSITION_SECONDS, 0.0)
                // A PLAY intent with a null or blank URL changes only the stored title.
                if (!url.isNullOrBlank()) startPlayback(url, startPositionSeconds)
            }
            ACTION_PAUSE -> pause()
            ACTION_RESUME -> resume()
        }
        return START_NOT_STICKY
    }

    /**
     * Guards start and pause calls, which the player accepts only after preparation; it is reset
     * whenever a new player is built or an error occurs.
     */
    private var isPrepared = false
    /**
     * Holds the last requested play or pause state. It starts true so a freshly loaded episode
     * plays on its own.
     */
    private var pendingPlayState = true

    private fun startPlayback(url: String, startPositionSeconds: Double) {
        mediaPlayer?.release()
        isPrepared = false
        pendingPlayState = true

        val player = MediaPlayer().also { mp ->
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            mp.setWakeMode(applicationContext, android.os.PowerManager.PARTIAL_WAKE_LOCK)
            mp.setOnPreparedListener { player ->
                isPrepared = true
                // Seconds become milliseconds (12.5 gives 12500), and the seek happens before
                // start.
                if (startPositionSeconds > 0) player.seekTo((startPositionSeconds * 1000).toInt())
                if (pendingPlayState) {
                    player.start()
                    onPlaying?.invoke()
                    progressHandler.post(progressRunnable)
                } else {
                    onPaused?.invoke()
                }
                updateNotification()
            }
            mp.setOnCompletionListener {
                onEnded?.invoke()
                stopForeground(STOP_FOREGROUND_REMOVE)
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            mp.setOnErrorListener { _, what, extra ->
                Log.e(TAG, "MediaPlayer error: what=$what extra=$extra url=$url")
                releaseAfterError()
                true
            }

            // Puts the service in the foreground with a not-playing notification before the data
            // source is even set.
            startForeground(AudioPlayerNotification.NOTIFICATION_ID, notification.build(episodeTitle, false, mediaSession))
        }

        // The new player is only kept once the data source was accepted
        try {
            player.setDataSource(url)
            player.prepareAsync()
            mediaPlayer = player
        } catch (e: Exception) {
            Log.e(TAG, "Failed to set data source: $url", e)
            player.release()
            releaseAfterError()
        }
    }

    private fun releaseAfterError() {
        progressHandler.removeCallbacks(progressRunnable)
        mediaPlayer?.release()
        mediaPlayer = null
        isPrepared = false
        stopForeground(STOP_FOREGROUND_REMOVE)
        onError?.invoke()
    }

    /**
     * Before preparation, this only records the request and reports paused, and the prepared
     * listener then skips start. A prepared player that is already paused reports nothing.
     */
    fun pause() {
        pendingPlayState = false
        mediaPlayer?.let { player ->
            if (!isPrepared) {
                onPaused?.invoke()
                return
            }
            if (player.isPlaying) {
                player.pause()
                progressHandler.removeCallbacks(progressRunnable)
                onPaused?.invoke()
                updateNotification()
            }
        }
    }

    /**
     * Mirrors pause: before preparation, it only records the request and reports playing.
     */
    fun resume() {
        pendingPlayState = true
        mediaPlayer?.let { player ->
            if (!isPrepared) {
                onPlaying?.invoke()
                return
            }
            if (!player.isPlaying) {
                player.start()
                onPlaying?.invoke()
                progressHandler.post(progressRunnable)
                updateNotification()
            }
        }
    }

    fun seek(positionSeconds: Double) {
        // Does nothing before preparation; fractional milliseconds are truncated.
        if (isPrepared) mediaPlayer?.seekTo((positionSeconds * 1000).toInt())
    }

    fun stopPlayback() {
        progressHandler.removeCallbacks(progressRunnable)
        mediaPlayer?.release()
        mediaPlayer = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Returns 0.0 when there is no player.
     */
    fun getPositionSeconds(): Double = (mediaPlayer?.currentPosition ?: 0) / 1000.0
    fun getDurationSeconds(): Double = mediaPlayer?.durationSecondsOf() ?: 0.0
    fun isCurrentlyPlaying(): Boolean = mediaPlayer?.isPlaying ?: false

    /**
     * Reading the duration can throw in some player states, and it is -1 when unknown; both cases
     * yield 0.0.
     */
    private fun MediaPlayer.durationSecondsOf(): Double {
        val duration = try {
            this.duration
        } catch (_: IllegalStateException) {
            0
        }
        return duration.coerceAtLeast(0) / 1000.0
    }

    /**
     * Reschedules itself only while the player is playing, so the loop stops on its own after
     * completion; pause also removes any pending post.
     */
    private val progressRunnable = object : Runnable {
        override fun run() {
            mediaPlayer?.let { player ->
                if (player.isPlaying) {
                    onTimeUpdate?.invoke(player.currentPosition / 1000.0, player.durationSecondsOf())
                    progressHandler.postDelayed(this, PROGRESS_INTERVAL_MS)
                }
            }
        }
    }

    /**
     * Reads the player's live state, so it must run after start or pause has taken effect.
     */
    private fun updateNotification() {
        val playing = mediaPlayer?.isPlaying ?: false
        notification.notify(notification.build(episodeTitle, playing, mediaSession))
    }

    override fun onBind(intent: Intent?): IBinder = binder

    /**
     * The media session is released only here, after the player.
     */
    override fun onDestroy() {
        progressHandler.removeCallbacks(progressRunnable)
        mediaPlayer?.release()
        mediaPlayer = null
        mediaSession.release()
        super.onDestroy()
    }
}
