/*
 * Decrypts AES/CBC ciphertext carried in a String, with the key and the IV both derived from
 * SECRET_KEY.
 */
package app.util

import java.util.Arrays
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object AesCipher {
    const val TRANSFORMATION = "AES/CBC/PKCS5Padding"
    const val ALGORITHM = "AES"
    const val SECRET_KEY = "AES_KEY_PLACEHOLDER"

    val keySpec: SecretKeySpec by lazy {
        // copyOf truncates or zero-pads the UTF-8 bytes to exactly 16, so the key is always
        // AES-128.
        val keyBytes = Arrays.copyOf(SECRET_KEY.toByteArray(Charsets.UTF_8), 16)
        SecretKeySpec(keyBytes, ALGORITHM)
    }

    /**
     * 将ISO-8859-1编码的密文解密为UTF-8明文。
     */
    fun decrypt(str: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        val iv = Arrays.copyOf(SECRET_KEY.toByteArray(Charsets.UTF_8), 16)
        cipher.init(Cipher.DECRYPT_MODE, keySpec, IvParameterSpec(iv))
        // ISO-8859-1 maps chars 0–255 one-to-one onto bytes, which recovers the raw ciphertext;
        // doFinal throws when the padding is bad.
        val decoded = cipher.doFinal(str.toByteArray(Charsets.ISO_8859_1))
        return decoded.toString(Charsets.UTF_8)
    }
}
