package flutter.partnerplayer

import com.brivalor.kids.example.AppHost
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StatusBeforeConnectTest {
    // Dart's initPlayStatus before the service connects (a class of its own: the plugin has no
    // controller only before the first start): an empty restore id holds no state event back.
    @Test
    fun emptyRestoreIdBeforeConnect() {
        FlutterPartnerPlayerPlugin.getInstance().onMethodCall(MethodCall("initPlayStatus", mapOf("token" to "premium-token-0001", "restore_media_id" to "")),
            object : MethodChannel.Result {
                override fun success(result: Any?) {}
                override fun notImplemented() {}
            })
        val host = AppHost().start()
        assertTrue("state events", host.until { host.events.isNotEmpty() })
    }
}
