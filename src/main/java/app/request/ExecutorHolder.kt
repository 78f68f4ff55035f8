/*
 * Holds an optional shared request executor in a companion object.
 */
package app.request

class ExecutorHolder private constructor() {
  companion object {
    private var executor: RequestExecutor? = null

    /**
     * Returns null when no executor is held.
     */
    fun getExecutor(): RequestExecutor? {
      return executor
    }
  }
}
