package app.request

import app.http.HttpMethod
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * One HTTP request: where it goes, what it sends and how its body is parsed.
 */
abstract class BaseRequest<T> {
    abstract val url: String

    abstract fun method(): HttpMethod

    open fun params(): Map<String, String> = emptyMap()

    open val headers: Map<String, String>
        get() = emptyMap()

    abstract fun parse(bytes: ByteArray): T

    suspend fun execute(executor: RequestExecutor): T = parse(executor.fetch(this))

    /**
     * Runs on IO by default; callers switch to Main themselves where they need it.
     */
    fun start(
        executor: RequestExecutor,
        scope: CoroutineScope = CoroutineScope(Dispatchers.IO),
        failHandler: (Throwable) -> Unit,
        successHandler: (T) -> Unit
    ) {
        scope.launch {
            runCatching { execute(executor) }.fold(successHandler, failHandler)
        }
    }
}
