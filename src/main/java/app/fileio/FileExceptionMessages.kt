/*
 * Formats a file, an optional second file and an optional reason into one message.
 */
package app.fileio

import java.io.File

/**
 * Example: files a and b with reason gone give "a -> b: gone"; nulls drop their part.
 */
fun getExceptionMessage(file: File, other: File?, reason: String?): String {
    val buffer = StringBuilder(file.toString())
    if (other != null) {
        buffer.append(" -> $other")
    }
    if (reason != null) {
        buffer.append(": $reason")
    }
    val message: String = buffer.toString()
    return message
}
