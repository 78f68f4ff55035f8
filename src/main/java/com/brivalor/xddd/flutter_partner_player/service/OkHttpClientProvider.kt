/*
 * Zero-argument function object that supplies OkHttpClient instances.
 */
package com.brivalor.xddd.flutter_partner_player.service

import okhttp3.OkHttpClient

internal object OkHttpClientProvider : () -> OkHttpClient {

    override fun invoke(): OkHttpClient {

        // Each call builds a new client that does not retry after connection failures.
        return OkHttpClient.Builder()
            .retryOnConnectionFailure(false)
            .build()
    }
}
