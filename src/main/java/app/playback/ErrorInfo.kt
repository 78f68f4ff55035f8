/*
 * Gson-mapped error body fields read from the "message" and "code" JSON keys.
 */
package app.playback

import com.google.gson.annotations.SerializedName

data class ErrorInfo (
    @SerializedName("message") var message: String,
    @SerializedName("code") var apiErrorCode: Int,
)
