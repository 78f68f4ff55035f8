/*
 * Pauses playback through the session's transport controls when the system broadcasts that audio
 * is becoming noisy. The owner calls register and unregister around playback. Both are
 * synchronized on the receiver and guarded by the registered flag, so repeated calls do nothing.
 * After releaseContext drops the stored context, register and unregister no longer reach the
 * framework.
 */
package app.playback

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import app.logging.AppLog

/**
 * Helper class to listen for when the output of audio from the app should be rerouted back to the
 * device speakers (typically after headphones have been disconnected).
 */
class BecomingNoisyReceiver(
    context: Context?,
    sessionToken: MediaSessionCompat.Token
) :
    BroadcastReceiver() {
    private val intentFilter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
    private var context: Context? = context
    private val controller: MediaControllerCompat

    /**
     * Tracks registration so registerReceiver is not called twice and unregisterReceiver runs only
     * after a registration.
     */
    private var registered = false

    fun register() {
        synchronized(this) {
            if (!registered) {
                context?.registerReceiver(this, intentFilter)
                registered = true
            }
        }
    }

    fun unregister() {
        synchronized(this) {
            if (registered) {
                try {
                    context?.unregisterReceiver(this)
                } catch (throwable: Throwable) {
                    AppLog.log(TAG, "unregisterReceiver failed: $throwable")
                }
                // The flag is cleared even when unregistering throws, so a later register call
                // tries again.
                registered = false
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        AppLog.log(TAG, "BecomingNoisyReceiver.onReceive")
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY == intent.action) {
            AppLog.log(TAG, "ACTION_AUDIO_BECOMING_NOISY")
            // Goes through the session's controller rather than the player, so the pause follows
            // the session's own callback path.
            controller.transportControls.pause()
        }
    }

    fun releaseContext() {
        context = null
    }

    companion object {
        private const val TAG = "BecomingNoisy"
    }

    init {
        // The controller is built once from the constructor context, so pausing still works after
        // releaseContext.
        controller = MediaControllerCompat(context, sessionToken)
    }
}
