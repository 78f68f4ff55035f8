/*
 * Gson shape of an API error body: the JSON "error" object read as ErrorInfo.
 */
package app.playback

import com.google.gson.annotations.SerializedName

data class ErrorResponse(@SerializedName("error") val error: ErrorInfo)
