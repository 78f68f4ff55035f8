/*
 * Writes a byte array to a file, replacing its contents, then closes the stream.
 */
package app.fileio

import java.io.File
import java.io.FileOutputStream

open class FileBytesWriter : BaseFileWriter() {
    companion object {
        @JvmStatic
        fun writeBytes(file: File, array: ByteArray) = FileOutputStream(file).use { it.write(array) }
    }
}
