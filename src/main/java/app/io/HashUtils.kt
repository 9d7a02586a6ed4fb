/*
 * Turns strings, files and streams into lowercase hex digests, MD5 unless SHA-256 is asked for,
 * with extension functions that forward to HashUtils. Streams are fed to the digest in 1024-byte
 * chunks, and other input goes through digest2 in one call. A missing algorithm is rethrown as
 * RuntimeException.
 */
package app.io

import java.io.InputStream
import java.io.File
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

fun InputStream?.md5(): String = HashUtils.md5Stream(this)

val InputStream?.md5: String get() = HashUtils.md5Stream(this)

fun File.md5(): String = HashUtils.md5File(this)

fun String.md5(): String = HashUtils.md5(this)

@Suppress("MemberVisibilityCanBePrivate", "unused")
object HashUtils {

    @JvmStatic
    fun toHex(result: ByteArray): String {
        // Each byte becomes exactly two hex digits, with a leading zero below 16: 0x0A gives 0a
        // and 0xFF gives ff, so a 16-byte MD5 yields 32 characters.
        val sb = StringBuilder()
        for (byte in result) {
            val converted = byte.toInt() and 0xFF
            if (converted < 16) {
                sb.append(String.format("0%x", converted))
            } else {
                sb.append(Integer.toHexString(converted))
            }
        }
        return sb.toString()
    }

    // Takes any MessageDigest algorithm name; an unknown name throws NoSuchAlgorithmException,
    // which the callers wrap.
    @JvmStatic
    fun digest2(bytes: ByteArray, algorithm: String = "MD5") =
        MessageDigest.getInstance(algorithm)
            .digest(bytes)
            .let(::toHex)

    @JvmStatic
    fun md5File(file: File): String =
        try {
            readBytes(file).let { digest2(it) }
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
            throw RuntimeException(e)
        }

    // A null stream feeds no bytes, so the result is the digest of empty input. use closes the
    // stream, and reading stops at the first read that returns zero or less.
    @JvmStatic
    fun md5Stream(steam: InputStream?): String {
        try {
            val digest = MessageDigest.getInstance("MD5")
            steam?.use {
                val buffer = ByteArray(1024)
                var length: Int
                do {
                    length = it.read(buffer)
                    if (length > 0) {
                        digest.update(buffer, 0, length)
                    }
                } while (length > 0)
            }

            return digest.digest().let(::toHex)
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
            throw RuntimeException(e)
        }
    }

    @JvmStatic
    fun md5(steam: InputStream?): String = md5Stream(steam)

    @JvmStatic
    fun md5(source: String): String =
        try {
            // toByteArray encodes as UTF-8, so equal text always gives the same digest.
            source.toByteArray().let { digest2(it) }
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
            throw RuntimeException(e)
        }

    @JvmStatic
    fun md5Upper(source: String) = md5(source).uppercase()

    @JvmStatic
    fun sha256(source: String): String =
        try {
            source.toByteArray().let { digest2(it, "SHA-256") }
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
            throw RuntimeException(e)
        }
}
