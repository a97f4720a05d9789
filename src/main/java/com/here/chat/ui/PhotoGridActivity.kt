/*
 * Shows one photo folder as a three-column grid of thumbnails with checkboxes, lets the user pick
 * up to maxPhotoCount photos, and sends the picked paths as image messages. The folder comes from
 * saved state or the launching intent and is reloaded through PhotoManager. Its ImageInfo.check
 * flags hold the selection, which the adapter, the checkbox listener and the PhotoManager
 * check-change callback all read or write. selectedCount tracks how many are set and drives the
 * send button. Picking another album through AlbumsActivity replaces the folder and resets the
 * count, and a matching result from the preview screen closes this screen.
 */
package com.here.chat.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.here.chat.R
import com.here.chat.logic.manager.IMSDKManager
import com.here.chat.logic.manager.PhotoManager
import com.here.chat.stat.StatConstants
import com.here.chat.stat.StatSdk
import com.here.chat.ui.dialog.CommonDialogs
import com.here.chat.util.ImageLoader
import com.here.chat.util.ScreenUtils
import com.here.chat.util.ToastUtil
import com.daltavia.utils.DaltaviaLog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * 照片网格显示界面
 */
class PhotoGridActivity : BaseActivity() {

    private var folder: PhotoManager.ImageFolder? = null
    /**
     * Side length in pixels of each square cell, computed in initContent before the adapter is
     * attached and applied to every image view in getView.
     */
    private var itemSize: Int = 0
    /**
     * Running number of checked photos, changed only by the two check handlers and set back to
     * zero on an album switch.
     */
    private var selectedCount: Int = 0

    /**
     * True while a send request is running; onBackPressed ignores back presses during that time.
     */
    private var loading = false

    private val checkBoxListener = View.OnClickListener { v: View ->
        val cb = v as CheckBox
        // A click is refused only when it has just checked a box while the limit is already
        // reached. With maxPhotoCount 20, a box turned on at selectedCount 20 is reverted and a
        // toast is shown, while unchecking at 20 falls through and the count drops to 19.
        if (selectedCount >= maxPhotoCount && cb.isChecked) {
            cb.isChecked = !cb.isChecked
            ToastUtil.showShort(getString(R.string.only_support_20_photoes))
        } else {
            // The tag holds the adapter position set in getView, used here as an index into
            // folder.datas.
            val pos = (v as CheckBox).tag as Int
            folder!!.datas!![pos].check = cb.isChecked
            if (cb.isChecked) {
                selectedCount++
            } else {
                selectedCount--
            }
            updateSendButton()
        }
    }

    override fun initContent(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_photo_grid)
        setTransparentStatusBar()
        // Saved state takes precedence, so a recreated activity restores the folder it was
        // showing, including its check flags, rather than the one first passed in.
        if (savedInstanceState != null) {
            folder = savedInstanceState.getSerializable(folderExtraKey) as PhotoManager.ImageFolder?
        } else {
            folder = intent.getSerializableExtra(folderExtraKey) as PhotoManager.ImageFolder?
        }
        // Without a folder nothing can be shown, so the activity closes and the rest of setup is
        // skipped.
        if (folder == null) {
            finish()
            return
        }
        resolveFolderByType()
        // 显示标题
        val titleTv = findViewById<TextView>(R.id.title_tv)
        titleTv.text = folder!!.name
        // 发送按钮
        findViewById<TextView>(R.id.btn_ok).isEnabled = false

        val horizontalSpacing = ScreenUtils.scaleByScreenWidth(this, 15)
        // Three columns share the width left after two gaps; for example, a 1080 px screen with 45
        // px spacing gives (1080 - 90) / 3 = 330 px per cell.
        itemSize = (windowManager.defaultDisplay.width - horizontalSpacing * 2) / 3
        findViewById<GridView>(R.id.grid_view).horizontalSpacing = horizontalSpacing
        findViewById<GridView>(R.id.grid_view).verticalSpacing = horizontalSpacing
        val adapter = PhotoGridAdapter()
        findViewById<GridView>(R.id.grid_view).adapter = adapter
        findViewById<GridView>(R.id.grid_view).setOnItemClickListener { parent, view, position, id ->
            DaltaviaLog.verbose(logTag, "onItemClickListener")
            val intent = Intent(this, PreviewAndChoseActivity::class.java)
            // The whole folder, with its current check flags, is passed so the preview screen can
            // start at the tapped position.
            intent.putExtra(PreviewAndChoseActivity.PHOTO_DATA_KEY, folder)
            intent.putExtra(PreviewAndChoseActivity.PHOTO_INDEX_KEY, position)
            startActivityForResult(intent, previewRequestCode)
        }

        findViewById<ImageView>(R.id.btn_back).setOnClickListener {
            DaltaviaLog.verbose(logTag, "btn_back")
            finish()
        }
        // 相册列表
        findViewById<TextView>(R.id.btn_album).setOnClickListener {
            val intent = Intent(this@PhotoGridActivity, AlbumsActivity::class.java)
            startActivityForResult(intent, albumRequestCode)
        }

        // 数据选择回调
        PhotoManager.setCheckChangeListener { index: Int, check: Boolean ->
            folder!!.datas!![index].check = check
            // Keeps the count in step with checks made outside this grid and redraws the grid so
            // its checkboxes show them.
            if (check) {
                selectedCount++
            } else {
                selectedCount--
            }
            (findViewById<GridView>(R.id.grid_view).adapter as PhotoGridAdapter).notifyDataSetChanged()
            updateSendButton()
        }

        findViewById<TextView>(R.id.btn_ok).setOnClickListener {
            // Collects the paths of checked photos in folder order; a null path is added as an
            // empty string.
            val paths = ArrayList<String>()
            for (ii in folder!!.datas!!) {
                if (ii.check) {
                    paths.add(ii.path ?: "")
                }
            }
            StatSdk.trackPageEventWithContent(StatConstants.Pages.CAMERA, StatConstants.Camera.SEND_PICTURE, "全屏相册&" + paths.size)
            val dlg = CommonDialogs.showLoadingDialog(this@PhotoGridActivity, R.string.dlg_txt_loading, false)
            // Set before the request starts so that back presses are ignored until one of the two
            // callbacks clears it.
            loading = true
            // The send runs on the io scheduler, and both callbacks run on the main thread, where
            // the dialog and the toast are touched.
            IMSDKManager.sendImageMessages(paths)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ newPaths ->
                        DaltaviaLog.debug(logTag, "new image paths = " + newPaths)
                        dlg.dismiss()
                        loading = false
                        finish()
                        // On success the screen closes and the paths returned by sendImageMessages
                        // go to the image callback if one is set. On failure the screen stays open
                        // with the selection kept.
                        IMSDKManager.imageCallback()?.invoke(newPaths)
                    }, { e ->
                        DaltaviaLog.logException(logTag, e)
                        dlg.dismiss()
                        loading = false
                        ToastUtil.showStringRes(R.string.photo_send_failed)
                    })
        }
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        // Stores the folder with its check flags under the same key initContent reads back.
        outState?.putSerializable(folderExtraKey, folder)
        super.onSaveInstanceState(outState)
    }

    /**
     * Replaces folder with the result loaded for its type: the all type loads every photo, and
     * other types call loadFolder with the current folder. The type is read with !!, so a folder
     * without a type throws here.
     */
    private fun resolveFolderByType() {
        val type = folder!!.type!!
        if (PhotoManager.getAllType() == type) {
            folder = PhotoManager.loadAllPhotos(this)
        } else if (PhotoManager.getRecentType() == type) {
            folder = PhotoManager.loadFolder(this, folder)
        } else {
            folder = PhotoManager.loadFolder(this, folder)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // An album result replaces the folder, so the title, the count and the grid are all
        // refreshed for the new one.
        if (requestCode == albumRequestCode && resultCode == resultOk && data != null) {
            // 获取选择的相册对应数据
            folder = data.getSerializableExtra(folderExtraKey) as PhotoManager.ImageFolder?
            resolveFolderByType()
            val titleTv = findViewById<TextView>(R.id.title_tv)
            titleTv.text = folder!!.name
            // 清除之前勾选的数量
            selectedCount = 0
            updateSendButton()
            (findViewById<GridView>(R.id.grid_view).adapter as PhotoGridAdapter).notifyDataSetChanged()
        } else if (requestCode == previewRequestCode && resultCode == resultOk) {
            // A matching result from the preview screen closes this screen as well.
            finish()
        }
    }

    private fun updateSendButton() {
        // For example, three checked photos give an enabled button showing the send label followed
        // by "(3)".
        if (selectedCount > 0) {
            findViewById<TextView>(R.id.btn_ok).isEnabled = true
            findViewById<TextView>(R.id.btn_ok).text = getString(R.string.msg_send) + "(" + selectedCount + ")"
        } else {
            findViewById<TextView>(R.id.btn_ok).isEnabled = false
            findViewById<TextView>(R.id.btn_ok).text = getString(R.string.msg_send)
        }
        DaltaviaLog.verbose(logTag, "count = " + selectedCount)
    }

    override fun onDestroy() {
        super.onDestroy()
        DaltaviaLog.debug(logTag, "onDestroy")
        // Clearing the listener stops PhotoManager from calling back into this destroyed activity
        // and its folder.
        PhotoManager.setCheckChangeListener(null)
    }

    override fun onBackPressed() {
        DaltaviaLog.debug(logTag, "onBackPressed")
        if (!loading) {
            super.onBackPressed()
        }
    }

    /**
     * Reads folder.datas on every call, so notifyDataSetChanged after a folder swap shows the new
     * photos.
     */
    private inner class PhotoGridAdapter : BaseAdapter() {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            val holder: ViewHolder
            // Recycled cells reuse the ViewHolder kept in their tag, and new cells inflate the
            // item layout.
            if (convertView == null) {
                convertView = LayoutInflater.from(baseContext).inflate(R.layout.photo_grid_item, null)
                holder = ViewHolder(convertView.findViewById(R.id.img), convertView.findViewById(xyz.nordador.R.id.checkbox))
                convertView.tag = holder
            } else {
                holder = convertView.tag as ViewHolder
            }
            holder.imageView.layoutParams.height = itemSize
            holder.imageView.layoutParams.width = itemSize
            val info = getImageInfo(position)
            // Thumbnails are requested at 150 by 150 whatever the cell size is.
            ImageLoader.loadImageResized(holder.imageView, info.path, 150, 150)
            holder.checkBox.isChecked = info.check
            // The position tag and the shared listener are set on every bind because a recycled
            // checkbox may have belonged to another position.
            holder.checkBox.tag = position
            holder.checkBox.setOnClickListener(checkBoxListener)
            return convertView!!
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getItem(position: Int): Any {
            return getImageInfo(position)
        }

        override fun getCount(): Int {
            return folder!!.datas!!.size
        }

        // 得到指定位置的图片信息
        private fun getImageInfo(position: Int): PhotoManager.ImageInfo {
            return folder!!.datas?.get(position)!!
        }

        internal inner class ViewHolder(val imageView: SimpleDraweeView, val checkBox: CheckBox)
    }

    companion object {

        const val folderExtraKey = "img_folder"
        const val albumRequestCode = 1
        const val previewRequestCode = 2
        /**
         * onActivityResult compares result codes against this value for both the album and the
         * preview requests.
         */
        const val resultOk = 2
        const val columnCount = 3
        const val maxPhotoCount = 20

        private const val logTag = "PhotoGridActivity"
    }
}
