/*
 * Keeps a swappable companion-level logger that defaults to a no-op, so log calls print nothing
 * until another Logger is assigned.
 */
package app.logging

class AppLog {
    companion object {
        var logger: Logger = NoOpLogger()

        fun log(tag: String, message: String) {
            logger.log(tag, message)
        }
    }

    interface Logger {
        fun log(tag: String, message: String, e: Throwable? = null)
    }

    class NoOpLogger : Logger {
        override fun log(tag: String, message: String, e: Throwable?) {
            // No-op
        }
    }
}
