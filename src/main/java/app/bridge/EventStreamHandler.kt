/*
 * Sends cast state to a Flutter event channel. onListen stores the sink, registers a cast state
 * listener and emits the current state at once. Each later change is cached in value and pushed.
 * onCancel unregisters and clears the sink, and pushCurrentValue resends the last cached state
 * while a sink is set.
 */
package app.bridge

import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.cast.framework.CastStateListener
import io.flutter.plugin.common.EventChannel

class EventStreamHandler : EventChannel.StreamHandler {

    private var sink: EventChannel.EventSink? = null
    /**
     * Stays NO_DEVICES_AVAILABLE until onListen reads the real state or the listener reports a
     * change.
     */
    private var value: Int = CastState.NO_DEVICES_AVAILABLE

    private val listener =
        CastStateListener { newValue -> pushValue(newValue) }

    private fun pushValue(newValue: Int) {
        value = newValue
        sink?.success(value)
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        // Without a cast context, nothing subscribes and sink stays null, so pushes are dropped.
        val castContext = CastContext.getSharedInstance() ?: return
        sink = events
        castContext.addCastStateListener(listener)
        value = castContext.castState
        sink?.success(value)
    }

    override fun onCancel(arguments: Any?) {
        val castContext = CastContext.getSharedInstance() ?: return
        castContext.removeCastStateListener(listener)
        sink = null
    }

    fun pushCurrentValue() {
        sink?.success(value)
    }
}
