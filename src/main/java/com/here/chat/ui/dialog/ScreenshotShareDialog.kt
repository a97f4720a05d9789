/*
 * Previews a screenshot file and lets the user share it. onCreate loads the image from mBitmapPath
 * and records a screenshot event; the close button, the blank area and the back key dismiss with
 * their own stat events. Sharing renders the preview layout to a bitmap, saves it to MediaStore as
 * a JPEG with thumbnails, then opens a chooser with the resulting content URI. A static volatile
 * flag, set by markShown and cleared by dismiss, tells callers through isShow whether one is open.
 */
package com.here.chat.ui.dialog

import android.app.Dialog
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import com.facebook.drawee.view.SimpleDraweeView
import com.here.chat.R
import com.here.chat.logic.manager.InitManager
import com.here.chat.stat.StatConstants
import com.here.chat.stat.StatSdk
import com.here.chat.util.ImageLoader
import com.here.chat.util.ToastUtil
import com.daltavia.utils.DaltaviaLog

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.OutputStream

class ScreenshotShareDialog(context: Context) : Dialog(context, R.style.Theme_Dialog_ShareScreenshot) {

    val tag = "ScreenshotShareDialog"
    /**
     * Must be set before the dialog is shown; onCreate reads it, and an unset lateinit throws
     * there.
     */
    lateinit var mBitmapPath: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_screenshot_share)
        com.zhy.autolayout.utils.AutoUtils.auto(window!!.decorView)
        setCanceledOnTouchOutside(true)

        // Converted to a file URI string because that is the form passed to ImageLoader.
        val imageUri = Uri.fromFile(File(mBitmapPath))
        ImageLoader.loadImage(findViewById<SimpleDraweeView>(R.id.screenshot), imageUri.toString())

        findViewById<TextView>(R.id.btn_close).setOnClickListener(CloseClickListener(this))
        findViewById<Button>(R.id.btn_share).setOnClickListener(ShareClickListener(this))
        findViewById<RelativeLayout>(R.id.screenshot_share_bg).setOnClickListener(BlankAreaClickListener(this))

        // Needs a non-null top activity; its simple class name is sent as the event content.
        val activity = InitManager.getTopActivity()
        val currentActivityClassName = activity!!.javaClass.simpleName
        StatSdk.trackPageEventWithContent(StatConstants.Pages.EMPTY, StatConstants.Empty.SCREEN_SHOT, currentActivityClassName)
    }

    /**
     * Cancel from back or an outside touch also ends here, so every close path clears the shared
     * flag.
     */
    override fun dismiss() {
        isShown = false
        super.dismiss()
    }

    private class CloseClickListener(private val dialog: ScreenshotShareDialog) : View.OnClickListener {

        override fun onClick(v: View) {
            dialog.dismiss()

            StatSdk.trackPageEventWithContent(StatConstants.Pages.SCREEN_SHOT_SHARE, StatConstants.ScreenShotShare.CLOSE, "点击取消按钮")
        }
    }

    private class ShareClickListener(private val dialog: ScreenshotShareDialog) : View.OnClickListener {

        override fun onClick(v: View) {
            // Renders screenshot_layout as currently drawn, so the shared image is the on-screen
            // preview rather than the file at mBitmapPath.
            dialog.findViewById<RelativeLayout>(R.id.screenshot_layout).isDrawingCacheEnabled = true
            dialog.findViewById<RelativeLayout>(R.id.screenshot_layout).buildDrawingCache()
            val bitmap = dialog.findViewById<RelativeLayout>(R.id.screenshot_layout).getDrawingCache(true)

            val values = ContentValues()
            values.put(MediaStore.MediaColumns.TITLE, "screenshot")
            values.put(MediaStore.Images.ImageColumns.DESCRIPTION, "des")
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")

            var screenshotPath: Uri? = null
            // Any failure while inserting or writing leaves screenshotPath null, which leads to
            // the share-failure toast below.
            try {
                screenshotPath = dialog.saveToGallery(values, bitmap)
            } catch (e: Exception) {
                DaltaviaLog.logException(dialog.tag, e)
            }

            if (screenshotPath != null) {
                dialog.shareImage(screenshotPath.toString())
            } else {
                DaltaviaLog.error(dialog.tag, "error: screenshot share, but path is null")
                ToastUtil.postShareFailToast()
            }
            // Tracked whether or not the save succeeded.
            StatSdk.trackPageEventWithContent(StatConstants.Pages.SCREEN_SHOT_SHARE, StatConstants.ScreenShotShare.SHARE, "点击分享给好友")
        }
    }

    private class BlankAreaClickListener(private val dialog: ScreenshotShareDialog) : View.OnClickListener {
        override fun onClick(v: View) {
            dialog.dismiss()

            StatSdk.trackPageEventWithContent(StatConstants.Pages.SCREEN_SHOT_SHARE, StatConstants.ScreenShotShare.CLOSE, "点击空白处")
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()

        StatSdk.trackPageEventWithContent(StatConstants.Pages.SCREEN_SHOT_SHARE, StatConstants.ScreenShotShare.CLOSE, "按下 BACK 键")
    }

    /**
     * Inserts an empty image row, streams the bitmap into it as JPEG at quality 50, then, if
     * MediaStore returns a mini thumbnail for the new id (parsed from the URI's last segment),
     * stores a 50x50 micro thumbnail too. Returns the row's content URI.
     */
    @Throws(IOException::class)
    private fun saveToGallery(values: ContentValues, bitmap: Bitmap): Uri? {
        var url = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        if (bitmap != null) {
            val outStream: OutputStream? = context.contentResolver.openOutputStream(url)
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outStream)
            } finally {
                outStream!!.close()
            }
            val id = ContentUris.parseId(url)
            val miniThumb = MediaStore.Images.Thumbnails.getThumbnail(context.contentResolver, id, MediaStore.Images.Thumbnails.MINI_KIND, null)
            if (miniThumb != null) createThumbnail(context.contentResolver, miniThumb, id)
        } else {
            Log.e(tag, "Failed to create thumbnail, removing original")
            context.contentResolver.delete(url, null, null)
            url = null
        }

        return url
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the dialog's context may not be an Activity; the
     * receiving app reads the image from EXTRA_STREAM.
     */
    private fun shareImage(screenshotPath: String) {
        val uri = Uri.parse(screenshotPath)
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "image/*"
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.screenshot_share_2_friend)))
    }

    companion object {

        /**
         * Shared by all instances; volatile so a write on one thread is seen by isShow on another.
         */
        @Volatile
        private var isShown = false

        val isShow: Boolean
            get() = isShown


        fun markShown() {
            isShown = true
        }

        /**
         * Scales each axis separately to 50 pixels, e.g. a 400x300 source uses factors 0.125 and
         * 0.1667 and yields 50x50, ignoring aspect ratio. Writes it as a MICRO_KIND row linked to
         * contentId and returns it, or null if opening or writing the stream fails.
         */
        private fun createThumbnail(resolver: ContentResolver, source: Bitmap, contentId: Long): Bitmap? {
            val matrix = Matrix()
            matrix.setScale(50f / source.width, 50f / source.height)
            val thumb = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
            val values = ContentValues(4)
            values.put(MediaStore.Images.Thumbnails.KIND, MediaStore.Images.Thumbnails.MICRO_KIND)
            values.put(MediaStore.Images.Thumbnails.IMAGE_ID, contentId.toInt())
            values.put(MediaStore.Images.Thumbnails.HEIGHT, thumb.height)
            values.put(MediaStore.Images.Thumbnails.WIDTH, thumb.width)

            var out: OutputStream? = null
            val url = resolver.insert(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, values)

            try {
                out = resolver.openOutputStream(url!!)
                thumb.compress(Bitmap.CompressFormat.JPEG, 100, out)
                out!!.close()
                return thumb
            } catch (ex: FileNotFoundException) {
                return null
            } catch (ex: IOException) {
                return null
            }

        }
    }
}
