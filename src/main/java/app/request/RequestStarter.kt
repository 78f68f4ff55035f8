/*
 * Runs a BaseRequest with the executor from ExecutorHolder, or with a shared default one when that
 * holder returns null. The result comes back through callbacks or by suspending.
 */
package app.request

import kotlinx.coroutines.CoroutineScope

/**
 * Built on first use, then shared by every fallback call.
 */
private val defaultExecutor: RequestExecutor by lazy { RequestExecutorConfig() }

fun <Result> BaseRequest<Result>.startWithScope(
    scope: CoroutineScope?,
    failHandler: ((Throwable) -> Unit),
    successHandler: ((Result) -> Unit)
) {
  val executor = when (val executor = ExecutorHolder.getExecutor()) {
    null -> defaultExecutor
    else -> executor
  }

  // Without a scope, the request's own default scope is used
  if (scope != null) {
    start(executor, scope, failHandler, successHandler)
  } else {
    start(executor, failHandler = failHandler, successHandler = successHandler)
  }
}

/**
 * Passes a null scope, so startWithScope takes its second branch.
 */
fun <Result> BaseRequest<Result>.start(
    failHandler: ((Throwable) -> Unit),
    successHandler: ((Result) -> Unit)
) = this.startWithScope(null, failHandler, successHandler)

/**
 * Picks the executor the same way as startWithScope, then suspends on execute.
 */
suspend fun <Result> BaseRequest<Result>.await(): Result {
  val executor = when (val executor = ExecutorHolder.getExecutor()) {
    null -> defaultExecutor
    else -> executor
  }

  return execute(executor)
}
