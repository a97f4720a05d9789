/*
 * Encodes a string as a QR code bitmap with the surrounding margin cut away. The encoder's square
 * matrix is cropped to the bounding box of its dark modules and copied into a smaller matrix. That
 * matrix is then expanded row by row into black and white pixels, and null is returned when
 * encoding fails.
 */
package com.here.chat.util

import android.graphics.Bitmap

import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix

import java.util.ArrayList

object QrCodeGenerator {
    fun encodeQrCode(str: String, width: Int): Bitmap? {
        val blackColor = 0xff000000.toInt()
        val whiteColor = 0xffffffff.toInt()
        var bitmap: Bitmap? = null
        val matrixWriter = MultiFormatWriter()
        try {
            val matrix = matrixWriter.encode(str, BarcodeFormat.QR_CODE, width, width)
            // crop the code to its enclosing rectangle (left, top, width, height)
            val rectangle = matrix.enclosingRectangle
            val markLeft = rectangle[0]
            val markTop = rectangle[1]
            val markWidth = rectangle[2]
            val markHeight = rectangle[3]
            val markWidthMax = markWidth
            val markHeightMax = markHeight
            // Set bits are copied shifted by (markLeft, markTop). A box of (12, 12, 276, 276) from
            // a 300 px request gives a 276 by 276 bitmap, which is smaller than width.
            val markMatrix = BitMatrix(markWidthMax, markHeightMax)
            markMatrix.clear()
            for (x in 0 until markWidthMax) {
                val yList = ArrayList<Int>()
                for (y in 0 until markHeightMax) {
                    if (matrix.get(markLeft + x, markTop + y)) {
                        yList.add(y)
                    }
                }
                for (value in yList) {
                    markMatrix.set(x, value)
                }
            }
            val newWidth = markMatrix.width
            val newHeight = markMatrix.height
            // Pixels are stored row-major, at index y * newWidth + x, which matches the stride
            // passed to setPixels.
            val pixels = IntArray(newWidth * newHeight)
            for (y in 0 until newHeight) {
                val offset = y * newWidth
                for (x in 0 until newWidth) {
                    pixels[offset + x] = if (markMatrix.get(x, y)) blackColor else whiteColor
                }
            }
            // RGB_565 has no alpha channel, and only opaque black and white are written.
            bitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.RGB_565)
            bitmap!!.setPixels(pixels, 0, newWidth, 0, 0, newWidth, newHeight)
        } catch (e: WriterException) {
            e.printStackTrace()
        } catch (e: IllegalArgumentException) {
            // invalid input: no bitmap
            bitmap = null
        }

        return bitmap
    }
}
