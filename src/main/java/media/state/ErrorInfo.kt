/*
 * Error code and message mapped by Gson to snake_case JSON keys.
 */
package media.state

import com.google.gson.annotations.SerializedName

data class ErrorInfo(@SerializedName("error_code") val code: Int, @SerializedName("error_message") val message: String)
