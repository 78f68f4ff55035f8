/*
 * Robolectric tests of helpers: the platform-info call through AppHost, file and stream helpers,
 * the shared EmptyResource, and the intentExtra delegate.
 */
package app

import android.app.Activity
import android.content.Intent
import app.auth.intentExtra
import app.fileio.FileBytesWriter
import app.fileio.copyTo
import app.fileio.getExceptionMessage
import app.fileio.readBytes
import app.io.EmptyResource
import app.io.Options
import com.brivalor.kids.example.AppHost
import com.google.gson.JsonParser
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Delegated properties that read the Activity's string extras "name" and "missing".
 */
private val Activity.name by intentExtra("name")
private val Activity.missing by intentExtra("missing")

@RunWith(RobolectricTestRunner::class)
class UtilitiesTest {
    // Platform info on brivalor_parameter_collector; other methods are not implemented.
    @Test fun platformInfo() {
        val host = AppHost().start()
        val answer = host.call("brivalor_parameter_collector", "getPlatformInfo")
        // The answer is text that starts with "success "; the rest is a JSON object.
        val info = JsonParser.parseString(answer.removePrefix("success ")).asJsonObject
        assertEquals("Android", info["os"].asString)
        // Each key must be present and not JSON null. The key doubles as the assertion message, so
        // a failure names it.
        for (key in listOf("os_version", "device_model", "app_version", "app_build_number", "network", "phone_storage", "external_storage"))
            assertEquals(key, true, info.has(key) && !info[key].isJsonNull)
        assertEquals("notImplemented", host.call("brivalor_parameter_collector", "getBatteryLevel"))
    }

    // File helpers: exception messages, stream copy/read, file write.
    @Test fun fileIo() {
        assertEquals("a.txt -> b.txt: exists", getExceptionMessage(File("a.txt"), File("b.txt"), "exists"))
        assertEquals("a.txt", getExceptionMessage(File("a.txt"), null, null))
        // Three full DEFAULT_BUFFER_SIZE chunks plus 7 bytes, so copy and read cross buffer
        // boundaries and end on a partial chunk. Values wrap through toByte, so 128 becomes -128.
        val data = ByteArray(3 * DEFAULT_BUFFER_SIZE + 7) { it.toByte() }
        val out = ByteArrayOutputStream()
        // copyTo returns the number of bytes it copied.
        assertEquals(data.size.toLong(), ByteArrayInputStream(data).copyTo(out))
        assertArrayEquals(data, out.toByteArray())
        assertArrayEquals(data, ByteArrayInputStream(data).readBytes())
        // Temporary file, removed when the JVM exits.
        val file = File.createTempFile("bytes", ".bin").apply { deleteOnExit() }
        FileBytesWriter.writeBytes(file, data)
        assertArrayEquals(data, file.readBytes())
    }

    // EmptyResource: one shared instance, still usable after close.
    @Test fun emptyResource() {
        val res = EmptyResource.getInstance(true, Options())
        res.close()
        // Different arguments still return the instance already made, even after it has been
        // closed.
        assertSame(res, EmptyResource.getInstance(false, null))
        // Closing it a second time must not throw.
        res.close()
    }

    // intentExtra: the Activity's string extra, or "" when absent.
    @Test fun intentExtras() {
        // get() returns the activity without running its lifecycle, and its intent carries only
        // "name".
        val activity = Robolectric.buildActivity(Activity::class.java, Intent().putExtra("name", "Mia")).get()
        assertEquals("Mia", activity.name)
        assertEquals("", activity.missing)
    }
}
