/*
 * Robolectric tests of the cast integration. They cover options from the manifest's provider, the
 * cast dialog, moving playback between ExoPlayer and the cast session, the cast-state stream,
 * parcel and binder round trips, and the session and provider adapters. AppHost drives the plugin
 * through channel calls and connects or drops a session with cast(true/false). Reflection reads
 * private fields.
 */
package app.mileria

import android.os.Binder
import android.os.Bundle
import android.os.Parcel
import android.provider.Settings
import androidx.mediarouter.app.MediaRouteChooserDialog
import com.brivalor.kids.CastOptionsProvider
import com.brivalor.kids.example.AppHost
import com.brivalor.xddd.flutter_partner_player.service.AuthCipher
import com.brivalor.xddd.flutter_partner_player.service.KKPartnerPlayerService
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ext.cast.CastPlayer
import com.google.android.gms.cast.LaunchOptions
import com.google.android.gms.cast.framework.CastContext as GmsCastContext
import com.google.android.gms.cast.framework.media.CastMediaOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.dynamic.ObjectWrapper
import flutter.partnerplayer.FlutterPartnerPlayerPlugin
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
class CastTest {
    /**
     * Channel name passed to every host.call.
     */
    private val p = "flutter_partner_player"
    /**
     * Play state of the newest event, or null before any event; each event is JSON holding
     * playback_state.play_state.
     */
    private fun state(h: AppHost) = h.events.lastOrNull()?.let { JSONObject(it).getJSONObject("playback_state").getString("play_state") }

    // The cast context starts from the manifest's provider with its options.
    @Test
    fun castOptionsFromManifest() {
        val ctx = RuntimeEnvironment.getApplication()
        val options = GmsCastContext.getSharedInstance(ctx).castOptions
        assertEquals("CC1AD845", options.receiverApplicationId)
        assertTrue(options.launchOptions.relaunchIfRunning)
        assertNull(options.castMediaOptions.notificationOptions)
        // The provider offers no extra session providers: it returns null, not an empty list.
        assertNull(CastOptionsProvider().getAdditionalSessionProviders(ctx))
    }

    // showCastDialog opens the chooser on the merged selector, or the controller while a session runs.
    @Test
    fun castDialogChooserOrController() {
        val host = AppHost().start()
        host.call(p, "showCastDialog")
        // Advances the host by 400 so the dialog is showing before it is read.
        host.pump(400)
        val chooser = ShadowDialog.getLatestDialog() as MediaRouteChooserDialog
        assertEquals(GmsCastContext.getSharedInstance()!!.mergedSelector, chooser.routeSelector)
        // The dialog text shows it is on screen with a single route row, Living Room TV.
        assertTrue(host.dialog().run { startsWith("MediaRouteChooserDialog showing=true") && endsWith("rows=[Living Room TV]") })
        chooser.dismiss()
        // With a session connected, the same call opens the controller dialog instead.
        host.cast(true)
        host.call(p, "showCastDialog")
        assertTrue(host.dialog().startsWith("MediaRouteControllerDialog showing=true"))
    }

    // A session moves playback to the receiver (ticket queue) and back; Auto browsing ends it.
    @Test
    fun castSessionMovesPlaybackAndBack() {
        val host = AppHost().start()
        host.call(p, "updateAuthStatus", "{\"token\":\"premium-token-0001\"}")
        // start_index 1 starts playback on the list's second track.
        host.call(p, "startPlay", "{\"media_id\":\"playlist.playlist-sing-along1\",\"start_index\":1,\"territory\":\"TW\",\"media_title\":\"Sing\"}")
        assertTrue(host.until { state(host) == "playing" })
        host.cast(true)
        val cast = GmsCastContext.getSharedInstance()!!
        val session = cast.sessionManager.currentCastSession
        // castConnected is private in the plugin, so it is read by reflection.
        val connected = FlutterPartnerPlayerPlugin::class.java.getDeclaredField("castConnected").apply { isAccessible = true }
        // 4 is CastState.CONNECTED, and the plugin flag must agree with it.
        assertEquals(listOf(4, true), listOf(cast.castState, connected.get(FlutterPartnerPlayerPlugin.getInstance())))
        assertTrue(host.service.currentPlayer is CastPlayer)
        // The receiver queue holds all five tracks of the TW list and is playing; index 1 carries
        // over from start_index.
        assertTrue(host.until { session.items.size == 5 && session.isPlaying })
        assertEquals(1, session.currentItemIndex)
        // The device id is the service's prefix followed by the secure ANDROID_ID.
        val device = KKPartnerPlayerService.deviceIdPrefix + Settings.Secure.getString(host.context.contentResolver, Settings.Secure.ANDROID_ID)
        val ids = listOf("track-0001-wake-up", "track-0002-brush-teeth", "track-0003-breakfast", "track-0006-owl-wakes", "track-0007-moon-river")
        // Each item's content id is the ticket URL with the token encrypted under the first 16
        // bytes of that track id, URL-encoded, then device_id. copyOf(16) matches take(16) in the
        // data source, because these ids are longer than 16 bytes.
        assertEquals(ids.map { "https://api.service.example/v1/ticket/$it?auth=" +
            URLEncoder.encode(AuthCipher.encrypt("premium-token-0001", it.toByteArray().copyOf(16)), "utf-8") + "&device_id=$device" },
            session.items.map { it.media!!.contentId })
        // Cleared so that state() sees only events after the skip.
        host.events.clear()
        // Skip moves the receiver from index 1 to index 2.
        host.call(p, "skip_to_next")
        assertTrue(host.until { session.currentItemIndex == 2 && state(host) == "playing" })
        host.call(p, "pause")
        assertTrue(host.until { !session.isPlaying && state(host) == "pause" })
        // Disconnecting hands playback back to ExoPlayer and clears the flag.
        host.cast(false)
        assertEquals(listOf(true, false), listOf(host.service.currentPlayer is ExoPlayer, connected.get(FlutterPartnerPlayerPlugin.getInstance())))
        // The local player resumes at the receiver's index 2 with all five items.
        assertTrue(host.until { host.service.exoPlayer.currentWindowIndex == 2 && host.service.exoPlayer.mediaItemCount == 5 })
        host.cast(true)
        assertTrue(host.service.currentPlayer is CastPlayer)
        // Browsing the Auto children ends the session: castState drops to 2 (NOT_CONNECTED) and
        // ExoPlayer is current again.
        host.autoChildren()
        assertEquals(2, cast.castState)
        assertTrue(host.service.currentPlayer is ExoPlayer)
    }

    // The activity's cast-state stream sends the state on listen, each change, and again on resume.
    @Test
    fun castStateStreamAndResume() {
        val host = AppHost().start()
        host.cast(true)
        host.activity(false)
        host.activity(true)
        host.cast(false)
        // Trace: 2 on listen, 3 then 4 while connecting, 4 again on resume, and 2 on disconnect.
        // Pausing the activity sends nothing.
        assertEquals(listOf(2, 3, 4, 4, 2), host.castStates)
    }

    // Options parcels, binder proxies and stubs.
    @Test
    fun parcelsAndBinders() {
        val options = CastOptions.Builder().setReceiverId("CC1AD845").setLaunchOptions(LaunchOptions().apply { relaunchIfRunning = true })
            .setMediaOptions(CastMediaOptions.Builder().setMediaSessionEnabled(true).build()).build()
        // Writes to a parcel, rewinds, and reads back with the CREATOR.
        val back = roundTrip(options, CastOptions.CREATOR)
        assertEquals(listOf("CC1AD845", true, true), listOf(back.receiverId, back.launchOptions.relaunchIfRunning, back.mediaOptions.mediaSessionEnabled))
        // Marshalling the copy again gives the same bytes, so every field survives the trip.
        assertTrue(bytes(options).contentEquals(bytes(back)))
        val logging = LoggingConfig(true)
        assertTrue(bytes(logging).contentEquals(bytes(roundTrip(logging, LoggingConfig.CREATOR) as LoggingConfig)))
        // The flag is written: true and false marshal to different bytes.
        assertTrue(!bytes(logging).contentEquals(bytes(LoggingConfig(false))))

        val calls = mutableListOf<String>()
        // Fake remote binder that checks the interface token and records each transaction's code
        // and arguments as text.
        val remote = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                data.enforceInterface("com.google.android.gms.cast.framework.ICastSession")
                // The int read before each parcelable is 1 when one follows and 0 for the null
                // metadata; booleans arrive as ints.
                calls += "$code:" + when (code) {
                    1 -> "${data.readInt()},${data.readBundle()?.getInt("a")}"
                    3 -> "${data.readInt()},${ConnectionResult.CREATOR.createFromParcel(data).errorCode}"
                    4 -> "${data.readInt()},${data.readString()},${data.readString()},${data.readInt()}"
                    6 -> "${data.readInt()},${data.readInt()}"
                    else -> "${data.readInt()}"
                }
                // Lets the proxy's exception check on the reply pass.
                reply?.writeNoException()
                return true
            }
        }
        // A plain Binder has no local interface, so asInterface returns the proxy.
        val proxy = CastSessionStub.asInterface(remote)
        assertTrue(proxy is CastSessionProxy)
        proxy.sendBundle(Bundle().apply { putInt("a", 1) })
        proxy.sendStatusCode(7)
        proxy.sendPayload(ConnectionResult(2))
        proxy.sendSessionRequest(null, "ns", "msg", true)
        proxy.sendPlayerState(3)
        proxy.sendBooleanState(true, 9)
        // Codes by method: sendBundle 1, sendStatusCode 2, sendPayload 3, sendSessionRequest 4,
        // sendPlayerState 5, sendBooleanState 6.
        assertEquals(listOf("1:1,1", "2:7", "3:1,2", "4:0,ns,msg,1", "5:3", "6:1,0"), calls)

        val states = mutableListOf<Int>()
        val listener = object : CastStateListenerStub() {
            override fun onStateChanged(newState: Int) { states += newState }
            override fun getWrapper() = ObjectWrapper.wrap(this)
        }
        // A hand-built transaction 2 carrying the listener's interface token and state 4, as a
        // remote caller would send it.
        val data = Parcel.obtain().apply { writeInterfaceToken("com.google.android.gms.cast.framework.ICastStateListener"); writeInt(4) }
        val reply = Parcel.obtain()
        assertTrue(listener.asBinder().transact(2, data, reply, 0))
        // Rewinds the reply; readException throws if the stub wrote an exception.
        reply.setDataPosition(0)
        reply.readException()
        assertEquals(listOf(4), states)

        val context = object : CastContextStub() {
            override fun requestAction(request: ClientRequest?) {}
            override fun getDiscoveryManager(): DiscoveryManager? = null
            override fun getSessionManager(): SessionManager? = null
            override fun getExtras(): Bundle? = null
        }
        // asInterface on a local stub returns the object itself; on a foreign Binder it returns a
        // proxy.
        assertSame(context, CastContextStub.asInterface(context))
        assertTrue(CastContextStub.asInterface(Binder()) is CastContextProxy)
        val session = object : CastSessionStub() {
            override fun sendBundle(bundle: Bundle?) {}
            override fun sendPayload(payload: ConnectionResult?) {}
            override fun sendSessionRequest(m: com.google.android.gms.cast.ApplicationMetadata?, n: String?, s: String?, f: Boolean) {}
            override fun sendPlayerState(state: Int) {}
            override fun sendStatusCode(statusCode: Int) {}
            override fun sendBooleanState(enabled: Boolean, unused: Int) {}
        }
        assertSame(session, CastSessionStub.asInterface(session))
    }

    // Session adapters forward for the session class only; the status map reads its key.
    @Test
    fun adaptersAndStatusMap() {
        val calls = mutableListOf<String>()
        val mine = Mine()
        // A dynamic proxy records each callback as its name, whether the session argument is the
        // very Mine instance, and the remaining arguments.
        val callbacks = java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SessionCallbacks::class.java)) { _, m, a ->
            calls += "${m.name} ${a[0] === mine} ${a.drop(1)}"; null
        } as SessionCallbacks
        // The adapter forwards events only for sessions of class Mine.
        val adapter = SessionCallbackAdapter(callbacks, Mine::class.java)
        // The lambda handle is not a Mine, so its nine events record nothing. Mine's nine events
        // record one entry each, in call order.
        for (h in listOf(SessionHandle { null }, mine)) with(ObjectWrapper.wrap(h)) {
            adapter.onSessionMessage(this, "m"); adapter.onSessionStartFailed(this, 1); adapter.onSessionEnded(this)
            adapter.onSessionResumeFailed(this, 2); adapter.onSessionSuspended(this, 3); adapter.onSessionBooleanChanged(this, true)
            adapter.onNamespaceMessage(this, "n"); adapter.onSessionError(this, 4); adapter.onSessionStarted(this)
        }
        assertEquals(listOf("onMessageReceived true [m]", "onStartFailed true [1]", "onEnded true []", "onResumeFailed true [2]",
            "onSuspended true [3]", "onBooleanChanged true [true]", "onNamespaceMessage true [n]", "onError true [4]", "onStarted true []"), calls)
        assertSame(callbacks, ObjectWrapper.unwrap(adapter.callbackWrapper))
        // With null callbacks, a matching event must not throw.
        SessionCallbackAdapter(null, Mine::class.java).onSessionStarted(ObjectWrapper.wrap(mine))

        // The provider adapter passes the id and availability through and wraps any session it
        // finds; an unknown id gives null.
        val provider = SessionProviderAdapter(object : SessionProvider {
            override fun getId() = "extra"
            override fun isAvailable() = true
            override fun findSession(id: String?) = if (id == "s1") mine else null
        }, null)
        assertEquals(listOf("extra", true, mine, null), listOf(provider.providerId, provider.isSessionAvailable,
            ObjectWrapper.unwrap(provider.findSessionWrapper("s1")!!), provider.findSessionWrapper("s2")))

        val key = "com.google.android.gms.cast.MAP_CAST_STATUS_CODES_TO_CAST_REASON_CODES"
        val map = StatusCodeMap::class.java.getDeclaredField("statusCodeMap").apply { isAccessible = true }
        // The constructor reads the Serializable map stored under this key, so status 2005 maps to
        // 1.
        assertEquals(mapOf(2005 to 1), map.get(StatusCodeMap(Bundle().apply { putSerializable(key, hashMapOf(2005 to 1)) })))
    }

    /**
     * Session handle whose wrapper wraps itself, so unwrapping gives back the same Mine.
     */
    private class Mine : SessionHandle { override fun getWrapper() = ObjectWrapper.wrap(this) }

    /**
     * Marshalled bytes of a parcelable for byte-level comparison; the parcel is recycled
     * afterwards.
     */
    private fun bytes(o: android.os.Parcelable) = Parcel.obtain().run { o.writeToParcel(this, 0); marshall().also { recycle() } }

    /**
     * Writes, rewinds to 0, and recreates through the creator before recycling the parcel.
     */
    private fun <T> roundTrip(o: android.os.Parcelable, creator: android.os.Parcelable.Creator<T>): T = Parcel.obtain().run {
        o.writeToParcel(this, 0); setDataPosition(0); creator.createFromParcel(this).also { recycle() }
    }
}
