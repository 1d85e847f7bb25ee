/*
 * Encrypts and decrypts strings with AES in CBC mode using a fixed key and IV, and adds hex
 * conversion helpers. One Cipher is built at construction and re-initialised on every encrypt or
 * decrypt call. Because the cipher does no padding, encrypt first space-pads the text to a
 * multiple of 16 bytes. decrypt takes a hex string, converts it with hexToBytes and trims trailing
 * zero bytes from the result.
 */
package com.sollezo.repo

import java.security.NoSuchAlgorithmException
import javax.crypto.Cipher
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class AsyncCipher {
    private val iv: String = "897qwertfdas346g"
    private val ivspec: IvParameterSpec

    private val skey: String = "YOUR_AES_KEY_16B"
    private val keyspec: SecretKeySpec

    /**
     * Stays null if the transformation is unavailable; encrypt and decrypt then throw "Cipher is
     * null".
     */
    private var cipher: Cipher? = null

    init {
        ivspec = IvParameterSpec(iv.toByteArray())
        keyspec = SecretKeySpec(skey.toByteArray(), "AES")
        try {
            cipher = Cipher.getInstance("AES/CBC/NoPadding")
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: NoSuchPaddingException) {
            e.printStackTrace()
        }
    }

    private fun padString(source: String): String {
        val paddingChar = ' '
        val size = 16
        val x = source.toByteArray().size % size
        // Always adds at least one space: a 5-byte text gets 11, and a 16-byte text gets a whole
        // extra block of 16.
        val padLength = size - x

        var sourceV = source
        for (i in 0..<padLength) {
            sourceV += paddingChar
        }

        return sourceV
    }

    fun bytesToHex(data: ByteArray?): String? {
        if (data == null) {
            return null
        } else {
            val len = data.size
            var str = ""
            for (i in 0..<len) {
                // Masking with 0xFF turns the signed byte into a value from 0 to 255, and the
                // leading zero keeps two digits, so byte 10 becomes 0a.
                if ((data[i].toInt() and 0xFF) < 16) str = str + "0" + Integer.toHexString(
                    data[i].toInt() and 0xFF
                )
                else str = str + Integer.toHexString(data[i].toInt() and 0xFF)
            }
            return str
        }
    }

    fun hexToBytes(str: String?): ByteArray? {
        if (str == null) {
            return null
        } else if (str.length < 2) {
            return null
        } else {
            // An odd-length string loses its last character, and a string of fewer than two
            // characters returns null.
            val len = str.length / 2
            val buffer = ByteArray(len)
            for (i in 0..<len) {
                buffer[i] = str.substring(i * 2, i * 2 + 2).toInt(16).toByte()
            }
            return buffer
        }
    }

    @Throws(Exception::class)
    fun encrypt(text: String?): ByteArray {
        if (text == null || text.isEmpty()) {
            throw IllegalArgumentException("Empty string")
        }

        var encrypted = ByteArray(0)

        try {
            cipher?.init(Cipher.ENCRYPT_MODE, keyspec, ivspec)
            encrypted = cipher?.doFinal(padString(text).toByteArray()) ?: throw Exception("Cipher is null")
        } catch (e: Exception) {
            // Any failure is rethrown as a plain Exception with its message prefixed, so the
            // original exception type is lost.
            throw Exception("[encrypt] " + e.message)
        }

        return encrypted
    }

    @Throws(Exception::class)
    fun decrypt(code: String?): ByteArray {
        if (code == null || code.isEmpty()) {
            throw IllegalArgumentException("Empty string")
        }

        var decrypted = ByteArray(0)

        try {
            cipher?.init(Cipher.DECRYPT_MODE, keyspec, ivspec)

            decrypted = cipher?.doFinal(hexToBytes(code)) ?: throw Exception("Cipher is null")

            if (decrypted.size > 0) {
                var trim = 0
                // Counts zero bytes back from the end and stops at the first non-zero byte; for
                // example, five data bytes followed by three zeros leave five bytes.
                for (i in decrypted.indices.reversed()) if (decrypted[i].toInt() == 0) trim++ else break

                if (trim > 0) {
                    val newArray = ByteArray(decrypted.size - trim)
                    System.arraycopy(decrypted, 0, newArray, 0, decrypted.size - trim)
                    decrypted = newArray
                }
            }
        } catch (e: Exception) {
            throw Exception("[decrypt] " + e.message)
        }

        return decrypted
    }
}
