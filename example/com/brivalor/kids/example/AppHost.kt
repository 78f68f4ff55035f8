/*
 * Drives the app from outside for an interactive session. start wires everything up once, and the
 * action methods act, then pump so the work they posted runs before they return. The service is
 * created and registered for binding before the activity is set up, so every bind to its component
 * gets this instance's binder, whether it comes from the activity or from browsers built later.
 * events and castStates only grow, so a reader keeps its own count of what it has shown. Looper
 * time advances in pump, which until also uses, idling in small steps while sleeping for real so
 * other threads progress.
 */
package com.brivalor.kids.example

import android.app.Dialog
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.os.Looper
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.widget.ListView
import android.widget.TextView
import androidx.media.MediaBrowserServiceCompat
import androidx.media.session.MediaButtonReceiver
import androidx.mediarouter.media.MediaRouter
import org.robolectric.RuntimeEnvironment
import app.platforminfo.PlatformInfoPlugin
import com.brivalor.kids.MainActivity
import com.brivalor.xddd.flutter_partner_player.service.KKPartnerPlayerService
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.gson.Gson
import flutter.partnerplayer.FlutterPartnerPlayerPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.CatalogServer
import java.time.Duration

/**
 * Does the other hosts' part around the app, inside Robolectric: the stub API servers, Android
 * binding the service, the Flutter engine's registrant and channels, an Android Auto browser, the
 * cast route, broadcasts and media buttons. Runs on the main (test) thread.
 */
class AppHost {
    /**
     * The Robolectric application, shared by every call below; start registers the service binding
     * on its shadow.
     */
    val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Each event from the player event channel as its toString, in arrival order; never cleared.
     */
    val events = mutableListOf<String>()
    /**
     * Each cast state exactly as the channel delivered it, in arrival order; never cleared.
     */
    val castStates = mutableListOf<Any?>()
    /**
     * Set by start; taskRemoved and notification throw UninitializedPropertyAccessException if
     * called before it.
     */
    lateinit var service: KKPartnerPlayerService
    /**
     * Built on first access. start's setup() creates, starts and resumes the activity, and
     * activity returns that same instance.
     */
    val activityController by lazy { Robolectric.buildActivity(MainActivity::class.java) }
    val activity: MainActivity get() = activityController.get()

    fun start(): AppHost {
        CatalogServer.start()
        val intent = Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)
        // create() runs the service's onCreate. The SERVICE_INTERFACE action is the one a media
        // browser binds with, so the onBind call below answers as it would for a browser.
        service = Robolectric.buildService(KKPartnerPlayerService::class.java, intent).create().get()
        // From here on, bindService to this ComponentName connects to the binder just returned.
        shadowOf(context as android.app.Application).setComponentNameAndServiceForBindService(
            ComponentName(context, KKPartnerPlayerService::class.java), service.onBind(intent))
        activityController.setup()
        // One binding with an empty messenger object, shared by both plugins.
        val binding = FlutterPlugin.FlutterPluginBinding(context, object : BinaryMessenger {})
        FlutterPartnerPlayerPlugin().onAttachedToEngine(binding)
        PlatformInfoPlugin().onAttachedToEngine(binding)
        // The listeners go in after the plugins attach; whatever the channels emit during the
        // following pump is collected.
        EventChannel.listen("flutter_partner_player_event") { events.add(it.toString()) }
        EventChannel.listen("brivalor_cast_state") { castStates.add(it) }
        // 300 ms, so startup work posted by the service, activity and plugins runs before start
        // returns.
        pump(300)
        return this
    }

    /** Lets time pass: the main looper runs, the clock moves, the other threads get real time. */
    fun pump(ms: Long) {
        // The check comes after the body, so even ms of zero runs one round. Each round moves the
        // looper clock 10 ms and sleeps at least 5 ms of real time, so pump(100) runs at most
        // about 20 rounds and moves the looper clock at most about 200 ms.
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        } while (System.currentTimeMillis() < end)
    }

    /**
     * The check runs before each 20 ms pump, so a check that is already true returns at once with
     * no pump. Returns false once ms of real time have passed; the default is 20 s.
     */
    fun until(ms: Long = 20_000, check: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (!check()) {
            if (System.currentTimeMillis() > end) return false
            pump(20)
        }
        return true
    }

    /** A method call as Dart makes it; small whole numbers arrive as Int, as Flutter's codec gives them. */
    fun call(channel: String, method: String, json: String? = null): String {
        // Gson reads every JSON number in a map as Double, so an index of 3 would arrive as 3.0.
        // This turns whole values below Int.MAX_VALUE in size into Int, giving 3, while 2.5 stays
        // Double. Only top-level values change; numbers in nested maps or lists stay Double. A
        // null json gives null arguments.
        @Suppress("UNCHECKED_CAST")
        val args = json?.let { Gson().fromJson(it, Map::class.java) as Map<String, Any?> }
            ?.mapValues { (_, v) -> if (v is Double && v == Math.floor(v) && Math.abs(v) < Int.MAX_VALUE) v.toInt() else v }
        // Kept if the handler has answered neither success nor notImplemented by the end of the 50
        // ms pump. The pump lets an answer posted to the looper still be caught.
        var answer = "no answer"
        MethodChannel.invoke(channel, MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = "success $result" }
            override fun notImplemented() { answer = "notImplemented" }
        })
        pump(50)
        return answer
    }

    /** What the Android Auto host does: connect a browser to the service. */
    fun autoBrowser(): MediaBrowserCompat {
        // A plain ConnectionCallback with no root hints; connection is polled below.
        val browser = MediaBrowserCompat(context, ComponentName(context, KKPartnerPlayerService::class.java), MediaBrowserCompat.ConnectionCallback(), null)
        browser.connect()
        // Pumps for up to 20 s so the bind and the connection are delivered.
        until { browser.isConnected }
        return browser
    }

    /**
     * Each call connects a fresh browser and disconnects it after one load; a null parentId means
     * the service's root. An empty list comes back when no children arrived within 20 s.
     */
    fun autoChildren(parentId: String? = null): List<MediaBrowserCompat.MediaItem> {
        val browser = autoBrowser()
        var items: List<MediaBrowserCompat.MediaItem>? = null
        browser.subscribe(parentId ?: browser.root, object : MediaBrowserCompat.SubscriptionCallback() {
            override fun onChildrenLoaded(id: String, children: MutableList<MediaBrowserCompat.MediaItem>) { items = children }
        })
        until(20_000) { items != null }
        browser.disconnect()
        return items ?: emptyList()
    }

    /**
     * Plays through a controller built on the browser's session token; this browser is not
     * disconnected here.
     */
    fun autoPlay(mediaId: String, extras: Bundle?) {
        val browser = autoBrowser()
        MediaControllerCompat(context, browser.sessionToken).transportControls.playFromMediaId(mediaId, extras)
        pump(100)
    }

    /** Selects or unselects the stand-in receiver's route, as a user does in the chooser. */
    fun cast(on: Boolean) {
        val router = MediaRouter.getInstance(context)
        // Picks the first route that supports the cast control category for that application id.
        // first throws NoSuchElementException if no such route is known yet. Turning off unselects
        // with the disconnected reason.
        if (on) router.routes.first { it.supportsControlCategory(CastMediaControlIntent.categoryForCast("CC1AD845")) }.select()
        else router.unselect(MediaRouter.UNSELECT_REASON_DISCONNECTED)
        pump(100)
    }

    fun dialog(): String {
        // The latest dialog Robolectric saw shown, even if it has since closed; isShowing in the
        // result tells which.
        val dialog: Dialog = ShadowDialog.getLatestDialog() ?: return "no dialog"
        // Takes the chooser's title view if the dialog has one, otherwise the mr_name view; null
        // when neither exists.
        val title = dialog.findViewById<TextView>(androidx.mediarouter.R.id.mr_chooser_title)?.text
            ?: dialog.findViewById<TextView>(androidx.mediarouter.R.id.mr_name)?.text
        val list = dialog.findViewById<ListView>(androidx.mediarouter.R.id.mr_chooser_list)
        // Route names in adapter order; empty when the dialog has no chooser list. Each item must
        // be a RouteInfo, or the cast throws.
        val rows = (0 until (list?.adapter?.count ?: 0)).map { (list!!.adapter.getItem(it) as MediaRouter.RouteInfo).name }
        return "${dialog.javaClass.simpleName} showing=${dialog.isShowing} title=$title rows=$rows"
    }

    /** The user leaves the app (onPause, onStop) or comes back to it (onRestart, onStart, onResume). */
    fun activity(resume: Boolean) {
        if (resume) activityController.restart().resume() else activityController.pause().stop()
        pump(100)
    }

    /** The user swipes the app away: Android tells the service. */
    fun taskRemoved() {
        // The service gets an empty Intent carrying no task details.
        service.onTaskRemoved(Intent())
        pump(100)
    }

    fun noisy() {
        // Delivered during the pump to whatever receivers the app has registered for this action.
        context.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        pump(100)
    }

    fun button(name: String) {
        // Only play, pause, next, previous and stop are known; getValue throws
        // NoSuchElementException for any other name.
        val action = mapOf("play" to PlaybackStateCompat.ACTION_PLAY, "pause" to PlaybackStateCompat.ACTION_PAUSE,
            "next" to PlaybackStateCompat.ACTION_SKIP_TO_NEXT, "previous" to PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS,
            "stop" to PlaybackStateCompat.ACTION_STOP).getValue(name)
        // The PendingIntent targets the app's media button receiver, so the key goes through the
        // same path a notification button uses.
        MediaButtonReceiver.buildMediaButtonPendingIntent(context, action).send()
        pump(300)
    }

    fun notification(): String {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Only the last notification posted is described; android.title and android.text are the
        // standard title and text extras.
        val posted = shadowOf(manager).allNotifications.lastOrNull() ?: return "no notification"
        // art tells whether a large icon is set. foreground holds only while the service's
        // foreground has not been stopped and it has a foreground notification.
        return "title=${posted.extras.getCharSequence("android.title")} text=${posted.extras.getCharSequence("android.text")} " +
            "actions=${posted.actions?.map { it.title }} art=${posted.getLargeIcon() != null} foreground=${shadowOf(service).isForegroundStopped.not() && shadowOf(service).lastForegroundNotification != null}"
    }
}
