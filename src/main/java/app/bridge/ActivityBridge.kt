package app.bridge

/**
 * Lets the activity push the stream's current value again when it resumes. The last one built is
 * the one getInstance returns.
 */
class ActivityBridge(private val handler: EventStreamHandler) {
    init {
        instance = this
    }

    fun onActivityResumed() = handler.pushCurrentValue()

    companion object {
        private var instance: ActivityBridge? = null

        fun getInstance(): ActivityBridge? = instance
    }
}
