/*
 * Hosts the Flutter UI and, while started, keeps a media-browser connection to
 * KKPartnerPlayerService. onStart opens the connection. When it succeeds, the callback builds a
 * MediaControllerCompat from the session token and hands it, with the default shared preferences,
 * to FlutterPartnerPlayerPlugin. onStop disposes the plugin and drops the controller and browser,
 * so each start and stop pair uses a fresh connection. configureFlutterEngine wires a cast-state
 * event channel to ActivityBridge, which onResume then notifies.
 */
package com.brivalor.kids

import android.content.ComponentName
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import android.util.Log
import androidx.preference.PreferenceManager
import app.bridge.ActivityBridge
import app.bridge.EventStreamHandler
import com.brivalor.xddd.flutter_partner_player.service.KKPartnerPlayerService
import flutter.partnerplayer.FlutterPartnerPlayerPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel

class MainActivity : FlutterActivity() {

    private val connectionCallback = BrowserConnectionCallback()
    private var browser: MediaBrowserCompat? = null
    private var controller: MediaControllerCompat? = null
    private var connected: Boolean = false

    private val classSimpleName: String get() = MainActivity::class.java.simpleName

    private inner class BrowserConnectionCallback : MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {
            super.onConnected()
            connected = true
            Log.e(classSimpleName, "MediaBrowserCompat: onConnected")
            // If browser is null at this point, no controller is created and the plugin is not
            // initialised for this connection.
            browser?.let {
                val mediaController = MediaControllerCompat(applicationContext, it.sessionToken)
                FlutterPartnerPlayerPlugin.getInstance().initMediaController(
                    applicationContext,
                    mediaController,
                    PreferenceManager.getDefaultSharedPreferences(
                        applicationContext
                    )
                )
                controller = mediaController
            }
        }

        override fun onConnectionFailed() {
            super.onConnectionFailed()
            Log.e(classSimpleName, "MediaBrowserCompat: onConnectionFailed")
            // Failure or suspension only clears the flag. A controller and plugin set up earlier
            // stay in place until onStop disposes them.
            connected = false
        }

        override fun onConnectionSuspended() {
            super.onConnectionSuspended()
            Log.e(classSimpleName, "MediaBrowserCompat: onConnectionSuspended")
            connected = false
        }
    }

    private fun connectBrowser() {
        Log.e(classSimpleName, "initMediaController: ${KKPartnerPlayerService::class.java.name}")
        // A new browser is built on every onStart. The null root-hints Bundle passes no extra
        // hints to the service.
        val mediaBrowser = MediaBrowserCompat(
            this,
            ComponentName(applicationContext, KKPartnerPlayerService::class.java),
            connectionCallback,
            null // optional Bundle
        )
        mediaBrowser.connect()
        browser = mediaBrowser
    }

    private fun disconnectBrowser() {
        // The plugin is disposed before the browser disconnects. Both references are then cleared,
        // so the next onStart builds a new connection.
        FlutterPartnerPlayerPlugin.getInstance().dispose()
        controller = null
        browser?.disconnect()
        browser = null
    }

    /**
     * The cast-state stream: Dart listens on "brivalor_cast_state", and onResume sends its value
     * again through the bridge.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val handler = EventStreamHandler()
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, "brivalor_cast_state").setStreamHandler(handler)
        ActivityBridge(handler)
    }

    override fun onResume() {
        super.onResume()
        // When no bridge exists yet, getInstance() yields null and nothing is sent.
        ActivityBridge.getInstance()?.onActivityResumed()
    }

    override fun onStart() {
        super.onStart()
        connectBrowser()
    }

    override fun onStop() {
        // Disconnects before super.onStop(), mirroring onStart, which connects after
        // super.onStart().
        disconnectBrowser()
        super.onStop()
    }
}
