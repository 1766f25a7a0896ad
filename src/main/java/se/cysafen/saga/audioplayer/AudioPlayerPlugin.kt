/*
 * The AudioPlayer plugin: JavaScript calls start AudioPlayerService and drive the instance that
 * it binds to, whose callbacks come back as the events timeUpdate, playing, paused, ended and error.
 */
package se.cysafen.saga.audioplayer

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import androidx.core.content.ContextCompat
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "AudioPlayer")
class AudioPlayerPlugin : Plugin() {

    /**
     * Non-null only between onServiceConnected and unbind or disconnect. Every method below skips
     * the service call while it is null.
     */
    private var service: AudioPlayerService? = null
    /**
     * Holds the result of bindService, so a failed bind leaves it false and the next play tries
     * again.
     */
    private var bound = false

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // Factory taking an event name and returning a no-argument callback that sends that
            // event with an empty payload.
            val event = { name: String -> { notifyListeners(name, JSObject()) } }
            // The cast to LocalBinder works only when the service runs in this process. The
            // callbacks are set again on each connection, so the service always reports to this
            // plugin.
            service = (binder as AudioPlayerService.LocalBinder).getService().apply {
                onTimeUpdate = { position, duration ->
                    notifyListeners("timeUpdate", JSObject().put("positionSeconds", position).put("durationSeconds", duration))
                }
                onPlaying = event("playing")
                onPaused = event("paused")
                onEnded = event("ended")
                onError = event("error")
            }
        }

        // Only the service reference is cleared here; bound stays true, so play will not bind
        // again until stop or destroy calls unbind.
        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
        }
    }

    @PluginMethod
    fun play(call: PluginCall) {
        val url = call.getString("url") ?: return call.reject("url is required")
        // The bare intent, without action or extras, is kept for bindService, while a copy carries
        // the play command to startForegroundService.
        val intent = Intent(context, AudioPlayerService::class.java)
        ContextCompat.startForegroundService(context, Intent(intent).setAction(AudioPlayerService.ACTION_PLAY)
            .putExtra(AudioPlayerService.EXTRA_URL, url)
            .putExtra(AudioPlayerService.EXTRA_TITLE, call.getString("title"))
            .putExtra(AudioPlayerService.EXTRA_START_POSITION_SECONDS, call.getDouble("startPositionSeconds", 0.0)!!))
        // The service reference arrives later, through the connection callback. So pause, resume
        // or seek sent before the connection succeeds do nothing, yet still resolve.
        if (!bound) bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        call.resolve()
    }

    @PluginMethod
    fun pause(call: PluginCall) {
        service?.pause()
        call.resolve()
    }

    @PluginMethod
    fun resume(call: PluginCall) {
        service?.resume()
        call.resolve()
    }

    @PluginMethod
    fun seek(call: PluginCall) {
        // Unlike pause and resume, seek needs its argument, so only a missing positionSeconds
        // rejects the call.
        val positionSeconds = call.getDouble("positionSeconds") ?: return call.reject("positionSeconds is required")
        service?.seek(positionSeconds)
        call.resolve()
    }

    @PluginMethod
    fun stop(call: PluginCall) {
        // Playback is stopped before unbinding. After this, every other method acts as if no
        // service existed until play binds again.
        service?.stopPlayback()
        unbind()
        call.resolve()
    }

    @PluginMethod
    fun getStatus(call: PluginCall) {
        // With no connected service the status is 0.0 seconds, 0.0 duration and not playing.
        call.resolve(JSObject()
            .put("positionSeconds", service?.getPositionSeconds() ?: 0.0)
            .put("durationSeconds", service?.getDurationSeconds() ?: 0.0)
            .put("isPlaying", service?.isCurrentlyPlaying() ?: false))
    }

    override fun handleOnDestroy() = unbind()

    private fun unbind() {
        // unbindService is called only after a successful bind. Clearing bound and service also
        // lets a later play bind afresh.
        if (bound) context.unbindService(connection)
        bound = false
        service = null
    }
}
