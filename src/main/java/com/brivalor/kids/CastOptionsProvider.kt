package com.brivalor.kids

import android.content.Context
import com.google.android.gms.cast.LaunchOptions
import app.mileria.CastOptions
import app.mileria.OptionsProvider
import app.mileria.SessionProvider
import com.google.android.gms.cast.framework.media.CastMediaOptions

class CastOptionsProvider : OptionsProvider {
    override fun getCastOptions(context: Context): CastOptions {
        // Built again on each call. Media options pass null to c() and launch options pass true to
        // G(), exactly as written.
        val options = CastOptions.Builder()
            .setReceiverApplicationId("CC1AD845")
            .setLaunchOptions(LaunchOptions().apply { G(true) })
            .setCastMediaOptions(
                CastMediaOptions.Builder()
                    .c(null)
                    .build()
            )
            .build()

        return options
    }

    /**
     * Returning null means the default Cast session is the only session type offered.
     */
    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? {
        return null
    }
}
