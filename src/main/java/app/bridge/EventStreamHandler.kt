package app.bridge

import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastStateListener
import io.flutter.plugin.common.EventChannel

/**
 * Pushes a state value to Flutter: the current state on subscribe, then each change from listener.
 */
class EventStreamHandler : EventChannel.StreamHandler {

    private var sink: EventChannel.EventSink? = null
    private var value: Int = 1

    private val listener =
        CastStateListener { newValue -> pushValue(newValue) }

    /**
     * Keeps the latest value even with no sink, so pushCurrentValue can send it again later.
     */
    private fun pushValue(newValue: Int) {
        value = newValue
        sink?.success(value)
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        // Without a manager, nothing subscribes and sink stays null, so pushes are dropped.
        val manager = CastContext.getSharedInstance() ?: return
        sink = events
        manager.addCastStateListener(listener)
        val initial = manager.castState
        value = initial
        sink?.success(value)
    }

    override fun onCancel(arguments: Any?) {
        val manager = CastContext.getSharedInstance() ?: return
        manager.removeCastStateListener(listener)
        sink = null
    }

    fun pushCurrentValue() {
        sink?.success(value)
    }
}
