/*
 * The media notification of AudioPlayerService, with one action that sends ACTION_PAUSE while
 * playing and ACTION_RESUME while paused.
 */
package se.cysafen.saga.audioplayer

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.support.v4.media.session.MediaSessionCompat
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.media.app.NotificationCompat.MediaStyle
import se.cysafen.saga.MainActivity
import se.cysafen.saga.R

/**
 * Owns the "playback" channel and builds each playback notification. Callers post it through
 * notify under the one NOTIFICATION_ID, so a new build replaces the old one.
 */
class AudioPlayerNotification(private val context: Context) {

    private val manager = NotificationManagerCompat.from(context)

    companion object {
        private const val CHANNEL_ID = "playback"
        const val NOTIFICATION_ID = 1
    }

    init {
        // Creating a channel that already exists leaves it as it is, so building this class more
        // than once is harmless. Low importance shows the notification without sound.
        val channel = NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
        manager.createNotificationChannel(channel.setName(context.getString(R.string.app_name)).build())
    }

    fun build(title: String, playing: Boolean, session: MediaSessionCompat): Notification {
        // The single action reflects the state passed in: while playing it offers Pause, while
        // paused Play. The caller must rebuild and re-post the notification on each change so the
        // button matches.
        val action = if (playing) {
            NotificationCompat.Action(android.R.drawable.ic_media_pause, "Pause", serviceIntent(AudioPlayerService.ACTION_PAUSE))
        } else {
            NotificationCompat.Action(android.R.drawable.ic_media_play, "Play", serviceIntent(AudioPlayerService.ACTION_RESUME))
        }
        val open = Intent(context, MainActivity::class.java)
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(context.getString(R.string.app_name))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE))
            .addAction(action)
            .setStyle(MediaStyle().setMediaSession(session.sessionToken).setShowActionsInCompactView(0))
            .build()
    }

    fun notify(notification: Notification) = manager.notify(NOTIFICATION_ID, notification)

    /**
     * Both actions use request code 0. Their PendingIntents stay distinct because the intents
     * differ in action, which PendingIntent matching takes into account.
     */
    private fun serviceIntent(action: String): PendingIntent {
        val intent = Intent(context, AudioPlayerService::class.java).setAction(action)
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
    }
}
