package com.here.chat.common.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/** Image file helpers: format sniffing, decoding and saving. */
object ImageUtils {
    /** "JPEG", "PNG", "GIF", "WEBP", "BMP" from the file's first bytes, else "UNKNOWN". */
    @JvmStatic
    fun getImageFormat(path: String): String {
        val head = ByteArray(12)
        val n = try {
            File(path).inputStream().use { it.read(head) }
        } catch (e: IOException) {
            -1
        }
        if (n < 4) return "UNKNOWN"
        val b = head.map { it.toInt() and 0xff }
        return when {
            b[0] == 0xff && b[1] == 0xd8 -> "JPEG"
            b[0] == 0x89 && b[1] == 'P'.code && b[2] == 'N'.code && b[3] == 'G'.code -> "PNG"
            b[0] == 'G'.code && b[1] == 'I'.code && b[2] == 'F'.code -> "GIF"
            b[0] == 'B'.code && b[1] == 'M'.code -> "BMP"
            n >= 12 && String(head, 0, 4) == "RIFF" && String(head, 8, 4) == "WEBP" -> "WEBP"
            else -> "UNKNOWN"
        }
    }

    @JvmStatic
    fun decodeBitmap(path: String): Bitmap = BitmapFactory.decodeFile(path) ?: throw IOException("cannot decode $path")

    /** Writes the bitmap to path (folders made as needed) at quality 100. */
    @JvmStatic
    @Throws(IOException::class)
    fun saveBitmap(bitmap: Bitmap?, path: String, format: Bitmap.CompressFormat) {
        if (bitmap == null) throw IOException("no bitmap for $path")
        val file = File(path)
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(format, 100, it) }
    }
}
