/*
 * Sends each BaseRequest with OkHttp on the IO dispatcher, building the call from its url, params,
 * method and headers, and returns the body bytes.
 */
package app.request

import app.http.HttpResponseException
import com.brivalor.xddd.flutter_partner_player.service.OkHttpClientProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Sends requests with OkHttp; a non-2xx answer throws HttpResponseException with its body.
 */
class RequestExecutorConfig : RequestExecutor {
    /**
     * Built on the first fetch, then reused for every later request.
     */
    private val client: OkHttpClient by lazy { OkHttpClientProvider() }

    override suspend fun fetch(request: BaseRequest<*>): ByteArray = withContext(Dispatchers.IO) {
        val url = request.url.toHttpUrl().newBuilder().apply {
            // Each param is added as an encoded query parameter after any query the url already
            // has.
            request.params().forEach { (key, value) -> addQueryParameter(key, value) }
        }.build()
        val httpRequest = Request.Builder().url(url).method(request.method().name, null).apply {
            request.headers.forEach { (key, value) -> header(key, value) }
        }.build()
        // use closes the response both when the bytes are returned and when the exception is
        // thrown.
        client.newCall(httpRequest).execute().use { response ->
            val bytes = response.body?.bytes() ?: ByteArray(0)
            if (!response.isSuccessful) throw HttpResponseException(response.code, bytes)
            bytes
        }
    }
}
