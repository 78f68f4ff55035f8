/*
 * Creates HttpDataSources that fetch a track through OkHttp. Each request adds an encrypted auth
 * query value, the user agent, the default request properties and any byte range. A source makes
 * one call per open, streams the body in read, and releases the response in close. Failures
 * surface as the HttpDataSource exception types.
 */
package datasource

import android.net.Uri
import com.brivalor.xddd.flutter_partner_player.service.AuthCipher
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.upstream.BaseDataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.HttpDataSource
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.io.InputStream
import java.net.URLEncoder

/**
 * Data sources for one track's ticket URL. Each open adds the auth value built from the current
 * token, so a token set later reaches sources already queued.
 */
class AuthHttpDataSourceFactory(
    private val client: OkHttpClient,
    private val trackId: String,
    private val userAgent: String
) : HttpDataSource.BaseFactory() {
    /**
     * Starts empty, so a source opened before setAuthToken encrypts an empty token. Volatile, so a
     * write from one thread is seen by sources opening on another.
     */
    @Volatile
    private var authToken = ""

    fun setAuthToken(token: String) {
        authToken = token
    }

    /**
     * Each call returns a new source that shares this factory's client, trackId and user agent.
     */
    override fun createDataSourceInternal(defaultRequestProperties: HttpDataSource.RequestProperties): HttpDataSource =
        AuthHttpDataSource(defaultRequestProperties)

    private inner class AuthHttpDataSource(private val properties: HttpDataSource.RequestProperties) :
        BaseDataSource(true), HttpDataSource {
        private var response: Response? = null
        private var stream: InputStream? = null
        private var uri: Uri? = null

        override fun open(dataSpec: DataSpec): Long {
            // The same auth value as the cast URL: the token encrypted with the track id's first
            // 16 bytes.
            val auth = AuthCipher.encrypt(authToken, trackId.toByteArray(Charsets.UTF_8).take(16).toByteArray())
            // The encoded auth value is joined to the URI as given with '&'. uri keeps the
            // original without auth, and that is what getUri reports.
            val url = "${dataSpec.uri}&auth=${URLEncoder.encode(auth, "utf-8")}"
            uri = dataSpec.uri
            // Listeners hear that the transfer is initializing before the call is made;
            // transferStarted follows only after a successful response.
            transferInitializing(dataSpec)
            val request = Request.Builder().url(url).header("User-Agent", userAgent).apply {
                properties.snapshot.forEach { (key, value) -> header(key, value) }
                // A Range header goes out only for a partial request. Position 100 with length 50
                // gives bytes=100-149, position 100 with length unset gives bytes=100-, and
                // position 0 with length unset sends no header.
                if (dataSpec.position != 0L || dataSpec.length != C.LENGTH_UNSET.toLong()) {
                    val end = if (dataSpec.length == C.LENGTH_UNSET.toLong()) "" else "${dataSpec.position + dataSpec.length - 1}"
                    header("Range", "bytes=${dataSpec.position}-$end")
                }
            }.build()
            val answer = try {
                // Blocking call, made on whatever thread opens the source.
                client.newCall(request).execute()
            } catch (e: IOException) {
                throw HttpDataSource.HttpDataSourceException(e, dataSpec, HttpDataSource.HttpDataSourceException.TYPE_OPEN)
            }
            if (!answer.isSuccessful) {
                // The body goes in responseBody, where the error handlers parse the API error JSON.
                val body = answer.body?.bytes() ?: ByteArray(0)
                // Closed here because close() only releases a response that open stored.
                answer.close()
                throw HttpDataSource.InvalidResponseCodeException(answer.code, answer.message, answer.headers.toMultimap(), dataSpec, body)
            }
            response = answer
            stream = answer.body?.byteStream()
            transferStarted(dataSpec)
            val length = answer.body?.contentLength() ?: -1L
            // A requested length wins. Otherwise the body's content length is used, and -1
            // (unknown) maps to LENGTH_UNSET.
            return if (dataSpec.length != C.LENGTH_UNSET.toLong()) dataSpec.length else if (length >= 0) length else C.LENGTH_UNSET.toLong()
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            // A zero-length read returns 0 without touching the stream.
            if (length == 0) return 0
            val read = stream?.read(buffer, offset, length) ?: -1
            // The end of the stream, or having no stream at all, is reported as END_OF_INPUT.
            if (read < 0) return C.RESULT_END_OF_INPUT
            bytesTransferred(read)
            return read
        }

        override fun getUri(): Uri? = uri

        override fun close() {
            // Only a source whose open succeeded holds a response, so transferEnded pairs with
            // transferStarted, and a second close does nothing.
            if (response != null) {
                response?.close()
                response = null
                stream = null
                transferEnded()
            }
        }

        // These three edit the properties object this source was created with, which open copies
        // into each request.
        override fun setRequestProperty(name: String, value: String) = properties.set(name, value)

        override fun clearRequestProperty(name: String) = properties.remove(name)

        override fun clearAllRequestProperties() = properties.clear()

        // Before a successful open or after close, these give -1 and empty headers.
        override fun getResponseCode(): Int = response?.code ?: -1

        override fun getResponseHeaders(): Map<String, List<String>> = response?.headers?.toMultimap() ?: emptyMap()
    }
}
