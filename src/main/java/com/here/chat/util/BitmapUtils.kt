/*
 * Bitmap helpers that share no state, so each can be called on its own. One draws a bitmap scaled
 * and randomly rotated about a given center, one renders a view onto white, and one writes a
 * bitmap to external storage and returns a URI to it. createNumberBitmap builds a number image
 * from per-digit drawables, and getPeekNumberDrawableRes maps digits 0 to 9 onto a second drawable
 * set, with 0 for anything else.
 */
package com.here.chat.util

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.support.v4.content.FileProvider
import android.view.View

import com.here.chat.R
import com.daltavia.utils.DaltaviaLog

import java.io.File
import java.io.FileOutputStream
import java.util.Random

object BitmapUtils {
    private val TAG = "BitmapHelper"
    /**
     * Centers the scaled bitmap on (pointX, pointY), where length and width are the unscaled
     * bitmap size: with length 100, scale 0.5 and pointX 200, the left edge lands at 175. The
     * random angle of 0 to 359 degrees pivots on the scaled center, and save/restore keeps the
     * translation from affecting later drawing.
     */
    fun drawScaledRotatedBitmap(canvas: Canvas, random: Random, pointX: Float, length: Int, pointY: Float, width: Int, target: Bitmap?, paint: Paint, scale: Float){
        canvas.save()
        val trueX = pointX - (length*scale)/2
        val trueY = pointY - (width*scale)/2
        canvas.translate(trueX, trueY)
        val matrix = Matrix()
        matrix.postScale(scale, scale)
        matrix.postRotate(random.nextInt(360).toFloat(), (length*scale)/2, (width*scale)/2)
        canvas.drawBitmap(target, matrix, paint)
        canvas.restore()
    }

    /**
     * Returns null if any step throws. Above N_MR1 the URI comes from FileProvider, so the
     * authority string must match a provider declared in the manifest; older versions get a plain
     * file URI.
     */
    @SuppressWarnings("all")
    fun saveBitmap(bm:Bitmap, context: Context): Uri? {
        var uri: Uri? = null
        try {
            var path = Environment.getExternalStorageDirectory().absolutePath.toString() +
                    "/tmp/"+System.currentTimeMillis()+".jpg"
            val myCaptureFile = File(path)
            myCaptureFile.delete()
            if (!myCaptureFile.exists()) {
                myCaptureFile.parentFile.mkdirs()
                myCaptureFile.createNewFile()
            }
            val bos = FileOutputStream(myCaptureFile)
            bm.compress(Bitmap.CompressFormat.PNG, 100, bos)
            bos.flush()
            bos.close()
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                uri = FileProvider.getUriForFile(context, "xyz.nordador.fileprovider",
                        myCaptureFile)
            } else {
                uri = Uri.fromFile(myCaptureFile)
            }
        } catch (e:Exception) {
            e.printStackTrace()
        }
        return uri
    }

    /**
     * The view must already have a non-zero size, since createBitmap rejects zero dimensions. A
     * new ARGB_8888 bitmap starts transparent, hence the white fill.
     */
    fun viewToBitmap(v: View): Bitmap	{
        var w = v.width
        var h = v.height
        var bitmap = Bitmap.createBitmap(w,h, Bitmap.Config.ARGB_8888)
        var canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE);
        v.layout(0, 0, w, h);
        v.draw(canvas);
        return bitmap;
    }

    fun createNumberBitmap(number: Int, resources: Resources, isWalk: Boolean): Bitmap? {
        val t=System.currentTimeMillis()
        val numStr = number.toString()
        var  bmp:Bitmap?=null
        var canvas:Canvas?=null
        var currentX=0f
        val paint=Paint()
        var offsetFactor = 16
        val walkWidth = 6
        var digitWidth=0
        var digitHeight=0
        val requireDrawableCount=numStr.length
        for(i in 0 until requireDrawableCount){
            // number must be non-negative, because a minus sign would make Integer.valueOf throw.
            val digit=Integer.valueOf(numStr[i].toString())
            val drawableRes = when(digit){
                0 -> R.drawable.yellow_peek_num_0
                1 -> R.drawable.yellow_peek_num_1
                2 -> R.drawable.yellow_peek_num_2
                3 -> R.drawable.yellow_peek_num_3
                4 -> R.drawable.yellow_peek_num_4
                5 -> R.drawable.yellow_peek_num_5
                6 -> R.drawable.yellow_peek_num_6
                7 -> R.drawable.yellow_peek_num_7
                8 -> R.drawable.yellow_peek_num_8
                9 -> R.drawable.yellow_peek_num_9
                else -> 0
            }
            val num = BitmapFactory.decodeResource(resources, drawableRes)
            if (i==0){
                digitWidth = num.width
                digitHeight = num.height

                // This turns offsetFactor from a percent into pixels, so each digit overlaps the
                // previous one by 16% of the first digit's width; 50 px digits overlap by 8 px.
                offsetFactor = ((digitWidth * offsetFactor) / 100)

                // The percent sign counts as one extra slot, and the size comes from the first
                // digit only. For 42 with 50 px digits and isWalk, the width is 3*50 - 2*8 + 6 =
                // 140; without isWalk it is 2*50 - 8 = 92.
                bmp = Bitmap.createBitmap(
                        digitWidth*(numStr.length+(if (isWalk) 1 else 0))-(numStr.length+(if (isWalk) 1 else 0)-1)*offsetFactor + (if (isWalk) walkWidth else 0),
                        digitHeight,
                        Bitmap.Config.ARGB_8888)
                canvas = Canvas(bmp)
            }
            canvas!!.drawBitmap(num, currentX, 0f, paint)
            currentX += (num.width - offsetFactor)

            if(isWalk){
                if (i == numStr.length - 1) {
                    // gap before the percent sign
                    currentX += walkWidth - 1
                    canvas.drawBitmap(BitmapFactory.decodeResource(resources, R.drawable.yellow_peek_num_percent), currentX, 0f, paint)
                }
            }
        }

        DaltaviaLog.verbose(TAG, "getBitmap cost:${System.currentTimeMillis() - t}")
        return bmp
    }

    fun getPeekNumberDrawableRes(digit:Int): Int {
        return when(digit){
            0 -> R.drawable.peek_num_0
            1 -> R.drawable.peek_num_1
            2 -> R.drawable.peek_num_2
            3 -> R.drawable.peek_num_3
            4 -> R.drawable.peek_num_4
            5 -> R.drawable.peek_num_5
            6 -> R.drawable.peek_num_6
            7 -> R.drawable.peek_num_7
            8 -> R.drawable.peek_num_8
            9 -> R.drawable.peek_num_9
            else -> 0
        }
    }
}
