/*
 * Robolectric tests that start MainActivity with its Capacitor bridge and send JSON messages
 * through the androidBridge JavaScript interface, as the web page would. They then check the
 * answers the bridge writes back as evaluated JavaScript. For audio, a service built by
 * Robolectric is registered as the bind target, and its start intents are delivered by hand
 * through startNext. ShadowMediaPlayer media info lets that service play without real audio. The
 * installer test toggles the install permission and inspects the activities started.
 */
package se.cysafen.saga

import android.app.*
import android.content.*
import android.content.pm.PackageInfo
import android.os.Looper
import android.provider.Settings
import com.getcapacitor.MessageHandler
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.robolectric.shadows.util.DataSource
import se.cysafen.saga.audioplayer.AudioPlayerService
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private lateinit var activity: MainActivity
    /**
     * The application's shadow records started services and activities, and sets which binder
     * bindService returns.
     */
    private val app get() = shadowOf(activity.application)

    @Before
    fun start() {
        // The device's WebView, which the bridge checks before it loads.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "webview"; versionName = "130" })
        // setup runs the activity through create, start and resume, so the bridge and its WebView
        // exist before each test.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Posts a message as the web page does; returns every answer that the WebView was given. */
    private fun send(method: String, options: String = "{}", callbackId: String = method, pluginId: String = "AudioPlayer"): String {
        val webView = shadowOf(activity.bridge.webView)
        (webView.getJavascriptInterface("androidBridge") as MessageHandler)
            .postMessage("""{"callbackId":"$callbackId","pluginId":"$pluginId","methodName":"$method","options":$options}""")
        val main = shadowOf(Looper.getMainLooper())
        var answers = ""
        // The bridge handles messages on its own looper threads and posts answers to the main
        // looper. A second pass catches work that main tasks posted back to those threads. Because
        // the last evaluated JavaScript is added after every main task, text can repeat; the
        // assertions only use contains.
        repeat(2) {
            ShadowLooper.getAllLoopers().filter { it != Looper.getMainLooper() }.forEach { shadowOf(it).idle() }
            while (!main.isIdle) {
                main.runOneTask()
                answers += webView.lastEvaluatedJavascript
            }
        }
        return answers
    }

    @Test
    fun startsTheBridgeWithBothPlugins() {
        val bridge = activity.bridge
        assertNotNull(bridge.getPlugin("AudioPlayer"))
        assertNotNull(bridge.getPlugin("ApkInstaller"))
        println("Bridge loaded ${bridge.appUrl}; plugins: AudioPlayer, ApkInstaller")
    }

    /** Hands the service the next intent that started it with an action, as Android would. */
    private fun startNext(service: AudioPlayerService) =
        generateSequence { app.nextStartedService }.first { it.action != null }.also { service.onStartCommand(it, 0, 1) }

    private fun play(): AudioPlayerService {
        val service = Robolectric.buildService(AudioPlayerService::class.java).create().get()
        // Every bindService to AudioPlayerService gets this instance's binder. The plugin then
        // drives the same service that startNext feeds.
        app.setComponentNameAndServiceForBindService(ComponentName(activity, AudioPlayerService::class.java), service.onBind(null))
        // MediaInfo(60000, 0) gives the shadow player a duration of 60000 ms, which is 60 seconds,
        // and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file:///1.mp3"), ShadowMediaPlayer.MediaInfo(60000, 0))
        // Each listener uses its event name as callbackId, so a fired event shows up in the
        // answers as "callbackId":"paused" and so on.
        listOf("playing", "paused", "error").forEach { send("addListener", """{"eventName":"$it"}""", it) }
        send("play", """{"url":"file:///1.mp3","title":"Episode 1"}""")
        assertEquals(AudioPlayerService.ACTION_PLAY, startNext(service).action)
        send("seek", """{"positionSeconds":5}""")
        // Running the main looper lets the shadow player finish preparing and start before the
        // status check.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(send("getStatus").contains("\"isPlaying\":true"))
        return service
    }

    @Test
    fun playsPausesAndStopsThroughTheService() {
        val service = play()
        assertTrue(send("pause").contains("\"callbackId\":\"paused\""))
        assertFalse(service.isCurrentlyPlaying())
        assertTrue(send("resume").contains("\"callbackId\":\"playing\""))
        send("stop")
        assertTrue(send("getStatus").contains("\"isPlaying\":false"))
        // play without url is rejected before any intent is sent.
        assertTrue(send("play").contains("url is required"))
        // This play follows stop, so it binds again. No media info is registered for 2.mp3, and
        // the test expects the "error" event it leads to within the next answers.
        send("play", """{"url":"file:///2.mp3"}""")
        startNext(service)
        assertTrue(send("getStatus").contains("\"callbackId\":\"error\""))
    }

    @Test
    fun notificationShowsTitleAndItsActionPausesAndResumes() {
        val service = play()
        val manager = shadowOf(activity.getSystemService(NotificationManager::class.java))
        // Id 1 is AudioPlayerNotification.NOTIFICATION_ID.
        fun action() = manager.getNotification(1).actions[0]
        assertEquals("Episode 1", manager.getNotification(1).extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Pause", action().title)
        // Sending the action's PendingIntent only records a service start. startNext then delivers
        // it, as Android would.
        action().actionIntent.send()
        startNext(service)
        assertFalse(service.isCurrentlyPlaying())
        // The notification was rebuilt after the pause, so its one action now reads Play.
        assertEquals("Play", action().title)
        action().actionIntent.send()
        startNext(service)
        assertTrue(service.isCurrentlyPlaying())
    }

    @Test
    fun installsAnApkOnlyWhenAllowedAndPresent() {
        // The expected content URI below shows that files in cacheDir are shared under the "cache"
        // path.
        val apk = File(activity.cacheDir, "update.apk").apply { writeText("apk") }
        fun install(path: String) = send("install", """{"path":"$path"}""", pluginId = "ApkInstaller")
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        // Without the permission the call fails, and the settings screen is the activity that was
        // started.
        assertTrue(install(apk.path).contains("\"success\":false"))
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, app.nextStartedActivity.action)
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        assertTrue(install(apk.path).contains("\"success\":true"))
        val intent = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://se.cysafen.saga.fileprovider/cache/update.apk", intent.data.toString())
        // The existence check comes before the permission check, so a missing file is rejected
        // whatever the permission.
        assertTrue(install("/missing.apk").contains("No file at"))
    }
}
