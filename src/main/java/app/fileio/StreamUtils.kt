/*
 * Stream helpers: copyTo pumps an input stream into an output stream in buffer-sized chunks and
 * counts the bytes, and readBytes gathers a whole stream into an array through copyTo.
 */
package app.fileio

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream

public fun InputStream.copyTo(out: OutputStream, bufferSize: Int = DEFAULT_BUFFER_SIZE): Long {
    var bytesCopied: Long = 0L
    val buffer = ByteArray(bufferSize)
    var bytes: Int = read(buffer)
    // A negative read result marks end of stream; neither stream is closed here.
    while (bytes >= 0) {
        out.write(buffer, 0, bytes)
        bytesCopied += bytes
        bytes = read(buffer)
    }
    return bytesCopied
}

public fun InputStream.readBytes(): ByteArray {
    // available() is only an estimate, so capacity starts at no less than DEFAULT_BUFFER_SIZE and
    // grows as needed.
    val buffer = ByteArrayOutputStream(maxOf(DEFAULT_BUFFER_SIZE, this.available()))
    copyTo(buffer)
    return buffer.toByteArray()
}
