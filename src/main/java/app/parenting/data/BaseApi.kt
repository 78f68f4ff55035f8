/*
 * Holds the Env enum and the protected baseUrl that subclasses build endpoints on; the environment
 * is fixed at construction and defaults to production.
 */
package app.parenting.data

import app.request.BaseRequest

/**
 * Parenting API 共用基底：base URL 依 Env 切換。
 */
abstract class BaseApi<T>(env: Env = Env.PRODUCTION) : BaseRequest<T>() {

    enum class Env { PRODUCTION, STAGING }

    protected val baseUrl: String = when (env) {
        Env.STAGING -> "https://api-parenting.service-staging.example"
        Env.PRODUCTION -> "https://api-parenting.service.example"
    }
}
