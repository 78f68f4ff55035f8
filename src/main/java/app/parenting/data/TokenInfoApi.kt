/*
 * Queries the token info endpoint by GET with the access token as a param. It parses the UTF-8
 * JSON into Result, which holds the account status and the prime flag.
 */
package app.parenting.data

import app.http.HttpMethod
import app.request.BaseRequest
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

class TokenInfoApi(
    private val accessToken: String,
    private val userAgent: String = "",
) : BaseRequest<TokenInfoApi.Result>() {

    data class Result(
        @SerializedName("account_status") val accountStatus: String,
        @SerializedName("is_prime") val isPrime: Boolean,
    )

    override val url: String get() = "https://account.service.example/oauth2/tokeninfo"
    override fun method(): HttpMethod = HttpMethod.GET
    override fun params(): Map<String, String> = mapOf("access_token" to accessToken)
    override val headers: Map<String, String>
        get() = buildMap {
            // An empty userAgent adds nothing, leaving the headers map empty.
            if (userAgent.isNotEmpty()) put("User-Agent", userAgent)
        }

    override fun parse(bytes: ByteArray): Result =
        Gson().fromJson(bytes.toString(Charsets.UTF_8), Result::class.java)
}
