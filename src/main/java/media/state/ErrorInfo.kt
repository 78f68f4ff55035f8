package media.state

import com.google.gson.annotations.SerializedName as c_2

/**
 * Both the code and the message are required, and neither may be null.
 */
data class ErrorInfo(@c_2("error_code") val code: Int, @c_2("error_message") val message: String)
