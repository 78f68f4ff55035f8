/*
 * Reports a failed playlist load by formatting the error, logging it and passing it to the
 * callback's service through setPlaybackError with code 2.
 */
package com.brivalor.xddd.flutter_partner_player.service

import app.http.HttpResponseException
import app.logging.AppLog

class LoadPlaylistErrorHandler(private val id:String,private val callback: KKPartnerPlayerService.OpenApiPlaybackPreparer) : (Throwable?) -> Unit {
    override fun invoke(error: Throwable?) {
        // A null or non-HTTP throwable gets a fixed text; an HTTP error shows its code and UTF-8
        // body.
        val errorMsg = if (error is HttpResponseException) {
            "[${error.code}] ${error.body?.toString(Charsets.UTF_8) ?: "No Info"}"
        } else {
            "Unknown error"
        }
        val service = callback.service
        AppLog.log("KKPartnerPlayerService", "Load Playlist [$id] Error: $errorMsg")
        service.setPlaybackError(2,
            "Load Playlist [$id] Error: $errorMsg"
        )
    }
}
