/*
 * Answers the "getPlatformInfo" call on a Flutter method channel with a JSON string of device and
 * app details. attachChannel, usually reached through onAttachedToEngine, stores the application
 * context and registers this object as the handler. onMethodCall then runs collectPlatformInfo,
 * serializes the map with Gson and hands it back through the result. Without a stored context the
 * reply is an empty map.
 */
package app.platforminfo

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkInfo
import android.os.Build
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.File

/**
 * Both constructor values may start null; attachChannel fills them in later.
 */
class PlatformInfoPlugin(private var channel: MethodChannel? = null, private var context: Context? = null) :
    MethodCallHandler, FlutterPlugin {
    companion object
    
    /**
     * Returns an empty map when no context has been attached, so the Dart side must handle an
     * empty reply.
     */
    private fun collectPlatformInfo(): Map<String, Any?> {
        val osVersion = Build.VERSION.RELEASE
        val deviceModel = Build.MODEL ?: "Unknown"
        val context = this.context

        if (context != null) {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // From API 28, longVersionCode is read; older releases fall back to the int
            // versionCode.
            val buildVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode.toString()
            } else {
                packageInfo.versionCode.toString()
            }

            // Joins the type names of every connected network, for example "WIFI" and "MOBILE"
            // become "WIFI, MOBILE". Networks with no NetworkInfo or no type name are skipped, and
            // "No Network" is returned when nothing is connected.
            fun getNetworkType(): String {
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val allNetworks: Array<Network> = cm.allNetworks
                Log.d("netdebug", "networks")
                Log.d("netdebug", allNetworks.toString())
                val connectedTypes = mutableListOf<String>()
                for (n: Network in allNetworks) {
                    val nInfo: NetworkInfo = cm.getNetworkInfo(n) ?: continue
                    if (nInfo.isConnected) {
                        nInfo.typeName?.let {
                            connectedTypes += it
                        }
                    }
                }

                if (connectedTypes.isEmpty()) return "No Network"
                return connectedTypes.joinToString(", ") { it }
            }

            val networkType = getNetworkType()

            // usableSpace is the number of free bytes this process can use on the volume holding
            // the app's internal files directory.
            val phoneStorage = File(context.filesDir.absoluteFile.toString()).usableSpace
            val externalStorage = File(context.getExternalFilesDir(null).toString()).usableSpace

            // Keys are fixed strings read on the Dart side, so renaming one changes the reply's
            // contract.
            return mapOf(
                "os" to "Android",
                "os_version" to osVersion,
                "device_model" to deviceModel,
                "localized_device_model" to deviceModel,
                "app_version" to packageInfo.versionName,
                "app_build_number" to buildVersion,
                "network" to networkType,
                "phone_storage" to phoneStorage,
                "external_storage" to externalStorage
            )
        } else {
            return mapOf()
        }
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        this.attachChannel(binding.getBinaryMessenger(), binding.getApplicationContext())
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the channel reference is dropped; the stored context is kept.
        channel = null
    }

    fun attachChannel(messenger: BinaryMessenger, context: Context) {
        // The context is stored before the handler is registered, so any call arriving afterwards
        // can read it.
        this.context = context
        channel = MethodChannel(messenger, "brivalor_parameter_collector")
        channel!!.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "getPlatformInfo") {
            val info = collectPlatformInfo()
            // Serialized to a JSON-style string before being handed back to the Dart side
            val inString = com.google.gson.Gson().toJson(info)
            return result.success(inString)
        } else {
            // Any method name other than "getPlatformInfo" is answered as not implemented.
            result.notImplemented()
        }
    }
}
