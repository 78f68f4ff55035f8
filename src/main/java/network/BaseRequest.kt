/*
 * Fits app.request.BaseRequest to catalog requests. Subclasses give method, queryParams and
 * parseResponse, and the final overrides pass these through unchanged.
 */
package network

import app.http.HttpMethod
import app.mileria.SessionRepository

/**
 * Catalog API request: the base URL, and the stored token as a Bearer header.
 */
abstract class BaseRequest<T> : app.request.BaseRequest<T>() {
    protected val baseUrl = "https://api.service.example/v1"

    abstract val method: HttpMethod

    open val queryParams: Map<String, String>
        get() = emptyMap()

    abstract fun parseResponse(bytes: ByteArray): T

    final override fun method(): HttpMethod = method

    final override fun params(): Map<String, String> = queryParams

    final override fun parse(bytes: ByteArray): T = parseResponse(bytes)

    override val headers: Map<String, String>
        get() = SessionRepository.instance.token.let {
            if (it.isNullOrEmpty()) emptyMap() else mapOf("Authorization" to "Bearer $it")
        }
}
