/*
 * Turns an ExoPlaybackException into a pair of an integer code and a message. Source errors are
 * split by cause. HTTP 403 bodies are parsed with Gson to get an API error code, 404 maps to a
 * fixed not-found result, and other causes give generic texts. Renderer, unexpected and unknown
 * types all yield code 1 with a label. A Kotlin pair is built along the way and converted to an
 * android.util.Pair only on return.
 */
package app.playback

import android.util.Pair
import app.logging.AppLog
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.gson.Gson
import java.net.HttpURLConnection

/**
 * Creates detailed error messages for the given exception.
 */
internal class ErrorMessageProvider(private val gson: Gson) : com.google.android.exoplayer2.util.ErrorMessageProvider<ExoPlaybackException> {

    override fun getErrorMessage(throwable: ExoPlaybackException): Pair<Int, String> {
        if (throwable == null) {
            return (0 to "No throwable").let { result ->
                Pair(result.first, result.second)
            }
        }

        // Default kept for source errors whose HTTP status is neither 403 nor 404; for example, a
        // 500 response returns 0 with this text.
        var cm: kotlin.Pair<Int, String> = 0 to "InvalidResponseCodeException Unknown Error"

        when (throwable.type) {
            ExoPlaybackException.TYPE_SOURCE -> {
                val cause = throwable.cause
                if (cause is HttpDataSource.InvalidResponseCodeException) {
                    when (cause.responseCode) {
                        HttpURLConnection.HTTP_FORBIDDEN -> {
                            cm = errorFromResponseCode(cause)
                        }
                        HttpURLConnection.HTTP_NOT_FOUND -> {
                            cm = notFoundError()
                        }
                        else -> Unit
                    }
                } else if (cause is HttpDataSource.InvalidContentTypeException) {
                    cm = 0 to "InvalidContentTypeException: [${cause.contentType}]"
                } else {

                    // Any other source cause, such as a network failure without a response, keeps
                    // code 0 and embeds the exception's string form.
                    cm = 0 to "TYPE_SOURCE: $throwable"
                }
            }

            ExoPlaybackException.TYPE_RENDERER -> {
                cm = 1 to "TYPE_RENDERER: ${throwable.localizedMessage}"
            }

            ExoPlaybackException.TYPE_UNEXPECTED -> {
                cm = 1 to "TYPE_UNEXPECTED: ${throwable.localizedMessage}"
            }

            else -> {
                cm = 1 to "UNKNOWN TYPE"
            }
        }

        return Pair(cm.first, cm.second)
    }



    /**
     * Maps the API code in a 403 body to a result code, keeping the server's message: 0 becomes 3,
     * 1 becomes 7 and 4 becomes 5. For example, a body with code 1 and message "x" gives 7 to "x".
     * Any other API code gives the default with code 0.
     */
    private fun errorFromResponseCode(cause: HttpDataSource.InvalidResponseCodeException): kotlin.Pair<Int, String> {
        val defaultMessage = 0 to "InvalidResponseCodeException code [${cause.responseCode}]: Unknown Error"

        return try {

            // The API error JSON is the response body; an empty body gives no ErrorResponse and so
            // the default result.
            val errorResponse: ErrorResponse? = String(cause.responseBody, Charsets.UTF_8).let { responseBody ->
                return@let gson.fromJson(
                    responseBody,
                    ErrorResponse::class.java,
                )
            }

            if (errorResponse == null) {
                defaultMessage
            } else {
                when (errorResponse.error.apiErrorCode) {
                    0 -> {
                        3 to errorResponse.error.message
                    }

                    1 -> {
                        7 to errorResponse.error.message
                    }

                    4 -> {
                        5 to errorResponse.error.message
                    }

                    else -> {
                        // No change
                        defaultMessage
                    }
                }
            }
        } catch (ex: Exception) {
            // No change
            AppLog.log(TAG, "Failed to parse response message from cause: $cause, responseMessage: ${cause.responseMessage}")
            // Decoding, parsing or field access failures all land here, so a malformed body yields
            // the default result instead of an exception.
            defaultMessage
        }
    }

    private fun notFoundError(): kotlin.Pair<Int, String> {
        // Fixed code 2 for any 404, whatever the response body holds.
        return 2 to "Track not found"
    }

    companion object {

        private const val TAG = "OpenApiErrorMessageProvider"
    }
}
