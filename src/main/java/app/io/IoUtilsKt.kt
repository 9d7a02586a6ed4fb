/*
 * Helpers for moving text and bytes between streams and files. Text is decoded and encoded through
 * newBufferedReader and newBufferedWriter, which use the JVM default charset when charset is null.
 * Byte transfers go through copyStream or copyStreamWithProgress with a 1024-byte buffer. Most
 * helpers print the failure and rethrow it as RuntimeException, but writeText taking a File only
 * prints it. Helpers that take a stream close it when they finish.
 */
package app.io

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import kotlin.jvm.JvmOverloads

@Throws(UnsupportedEncodingException::class)
fun newBufferedReader(`in`: InputStream, charset: String?): BufferedReader {
    // A charset name the JVM does not know throws UnsupportedEncodingException here, before any
    // bytes are read.
    val decoder = InputStreamReader(`in`, charset ?: Charset.defaultCharset().name())
    return BufferedReader(decoder)
}

@Throws(UnsupportedEncodingException::class)
fun newBufferedWriter(out: OutputStream, charset: String?): BufferedWriter {
    val decoder = OutputStreamWriter(out, charset ?: Charset.defaultCharset().name())
    return BufferedWriter(decoder)
}

fun writeText(str: String, outFile: File, charset: String?): Unit {
    try {
        // Failures are printed and swallowed, so a caller cannot tell a failed write from a
        // successful one.
        FileOutputStream(outFile).use { writeText(str, it, charset) }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

@JvmOverloads
fun writeText(str: String, out: OutputStream, charset: String? = null): Unit {
    try {
        // Closing the writer also closes out, so the caller's stream cannot be written to
        // afterward.
        newBufferedWriter(out, charset).use { it.write(str); it.flush() }
    } catch (e: Exception) {
        e.printStackTrace()
        throw RuntimeException(e)
    }
}

@JvmOverloads
fun writeText(str: String, outFile: String, charset: String? = null) = writeText(str, File(outFile), charset)

private fun removeTrailingNewline(builder: StringBuilder) {
    val index = builder.length - 1
    // An empty builder gives index -1 and is left alone. Only one final '\n' is ever removed.
    if (index != -1 && builder[index] == '\n') builder.deleteCharAt(index)
}

fun copyToFile(`in`: InputStream, filename: String): Unit {
    try {
        FileOutputStream(filename).use { file ->
            copyStream(`in`, file)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        // The partly written file is deleted before rethrowing. The input stream is closed by
        // copyStream in either case.
        File(filename).delete()
        throw RuntimeException(e)
    }
}


fun copyFile(inputFile: File, outFile: File): Unit {
    try {
        FileInputStream(inputFile).use { input ->
            FileOutputStream(outFile).use { output ->
                copyStream(input, output)
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
        outFile.delete()
        throw RuntimeException(e)
    }
}

fun copyFile(inputFile: String, outFile: String): Unit = copyFile(File(inputFile), File(outFile))

/**
 * JvmName is needed because this extension compiles to the same static signature as copyFile(File,
 * File).
 */
@JvmName("copyFileTo")
fun File.copyFile(outFile: File): Unit = copyFile(this, outFile)

fun readText(file: String, charset: String? = null): String {
    try {
        // Returning from inside use closes the file stream before the text is handed back.
        FileInputStream(file).use { return readText(it, charset) }
    } catch (e: Exception) {
        e.printStackTrace()
        throw RuntimeException(e)
    }
}

@JvmOverloads
fun readText(`in`: InputStream, charset: String? = null): String {
    try {
        newBufferedReader(`in`, charset).use { reader ->
            val output = StringBuilder()
            // readLine strips "\n", "\r\n" and "\r", and each line gets a "\n" back, so line
            // endings come out as "\n". For example, "a\r\nb\n" becomes "a\nb\n", and the trailing
            // "\n" is then removed, giving "a\nb".
            do {
                val line = reader.readLine()
                if (line != null) {
                    output.append(line).append("\n")
                }
            } while (line != null)
            removeTrailingNewline(output)
            return output.toString()
        }
    } catch (e: Exception) {
        e.printStackTrace()
        throw RuntimeException(e)
    }
}

/**
 * Closing the buffered wrappers also closes both in and out, so neither can be reused afterward.
 * Failures are printed and rethrown as RuntimeException, so a partial copy does not return normally.
 */
fun copyStream(`in`: InputStream, out: OutputStream) {
    try {
        BufferedInputStream(`in`).use { input ->
            BufferedOutputStream(out).use { output ->
                val buffer = ByteArray(1024)
                do {
                    val bytes = input.read(buffer)
                    // read returns -1 at end of stream. With a non-empty buffer it does not return
                    // 0, so the loop ends only at end of stream.
                    if (bytes > 0) {
                        output.write(buffer, 0, bytes)
                    }
                } while (bytes > 0)
                output.flush()
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
        throw RuntimeException(e)
    }
}


/**
 * JvmName avoids a clash with copyStream(InputStream, OutputStream) on the JVM.
 */
@JvmName("copyStreamTo")
fun InputStream.copyStream(out: OutputStream) = copyStream(this, out)

fun copyStreamWithProgress(
    `in`: InputStream,
    out: OutputStream,
    onProgress: (Long) -> Unit = {}
): Unit {
    try {
        BufferedInputStream(`in`).use { input ->
            BufferedOutputStream(out).use { output ->
                var bytesCopied: Long = 0
                val buffer = ByteArray(1024)
                do {
                    val bytes = input.read(buffer)
                    if (bytes > 0) {
                        output.write(buffer, 0, bytes)
                        bytesCopied += bytes
                    }
                    // This runs after every read, including the last one that returns -1, so the
                    // final total is reported twice. For 2500 bytes the calls are 1024, 2048, 2500
                    // and 2500.
                    onProgress(bytesCopied)
                } while (bytes > 0)
                output.flush()
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
        throw RuntimeException(e)
    }
}

fun readBytes(`in`: InputStream): ByteArray {
    try {
        ByteArrayOutputStream().use { bout ->
            copyStream(`in`, bout)
            // The bytes are taken inside use. Closing a ByteArrayOutputStream does not discard its
            // contents.
            return bout.toByteArray()
        }
    } catch (e: Exception) {
        throw RuntimeException(e)
    }
}

fun readBytes(filename: String): ByteArray {
    return readBytes(File(filename))
}

fun readBytes(file: File): ByteArray {
    try {
        FileInputStream(file).use { return readBytes(it) }
    } catch (e: Exception) {
        e.printStackTrace()
        throw RuntimeException(e)
    }
}
