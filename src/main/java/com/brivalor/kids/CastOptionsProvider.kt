/*
 * Supplies the Cast framework with its options: a fixed receiver application id, relaunch of a
 * receiver that is already running, and media options with no notification. No extra session
 * providers are added.
 */
package com.brivalor.kids

import android.content.Context
import com.google.android.gms.cast.LaunchOptions
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider
import com.google.android.gms.cast.framework.media.CastMediaOptions

class CastOptionsProvider : OptionsProvider {
    override fun getCastOptions(context: Context): CastOptions {
        // Built again on each call. Media options pass a null notification and launch options
        // relaunch a running receiver app.
        val options = CastOptions.Builder()
            .setReceiverApplicationId("CC1AD845")
            .setLaunchOptions(LaunchOptions().apply { setRelaunchIfRunning(true) })
            .setCastMediaOptions(
                CastMediaOptions.Builder()
                    .setNotificationOptions(null)
                    .build()
            )
            .build()

        return options
    }

    /**
     * Returning null adds no session providers beyond the framework's own Cast session handling.
     */
    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? {
        return null
    }
}
