/*
 * Keeps downloaded bytes as files in the app cache directory, each named by the MD5 hex of its
 * URL, so get and put reach the same file.
 */
package com.sollezo.utils.glide

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest

object DiskCache {

    private fun hashKey(url: String): String {
        return try {
            val digest = MessageDigest.getInstance("MD5")
            digest.update(url.toByteArray())
            val messageDigest = digest.digest()
            val hexString = StringBuilder()
            for (aMessageDigest in messageDigest) {
                // Masking with 0xFF turns a signed byte into 0..255, so -1 gives ff rather than
                // ffffffff.
                var h = Integer.toHexString(0xFF and aMessageDigest.toInt())
                while (h.length < 2) h = "0$h"
                hexString.append(h)
            }
            hexString.toString()
        } catch (e: Exception) {
            // Without MD5, the decimal String.hashCode names the file instead.
            url.hashCode().toString()
        }
    }

    fun get(context: Context, url: String): File? {
        val cacheFile = File(context.cacheDir, hashKey(url))
        return if (cacheFile.exists()) cacheFile else null
    }

    fun put(context: Context, url: String, bytes: ByteArray) {
        try {
            val cacheFile = File(context.cacheDir, hashKey(url))
            FileOutputStream(cacheFile).use { it.write(bytes) }
        } catch (e: Exception) {
            // Write failures are only logged, not passed to the caller.
            Log.e("DiskCache", "Error saving to disk cache: ${e.message}")
        }
    }
}
