package app.http

import java.io.IOException

/**
 * A non-2xx answer: its status code and the raw body.
 */
class HttpResponseException(val code: Int, val body: ByteArray?) : IOException("HTTP $code")
