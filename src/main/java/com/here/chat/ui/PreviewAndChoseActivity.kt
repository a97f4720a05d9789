/*
 * Shows a folder's photos full size in a swipeable pager, lets the user tick or untick each one,
 * and sends the ticked set or the photo on screen. previewList backs the pager, and
 * SmallPreviewAdapter is a horizontal thumbnail strip holding only ticked items. currentIndex
 * links the two: page changes update it and move the strip highlight, and checkbox taps add or
 * remove the current photo from the strip and refresh the send label count. initContent must run
 * first, because it sets previewList and adapter, which every listener reads. While the upload
 * runs, the sending flag makes back presses do nothing.
 */
package com.here.chat.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.facebook.drawee.view.SimpleDraweeView
import com.here.chat.R
import com.here.chat.logic.manager.IMSDKManager
import com.here.chat.logic.manager.PhotoManager
import com.here.chat.stat.StatConstants
import com.here.chat.stat.StatSdk
import com.here.chat.ui.dialog.CommonDialogs
import com.here.chat.ui.view.PhotoViewPager
import com.here.chat.util.ImageLoader
import com.here.chat.util.ToastUtil
import com.here.chat.view.AutoBaseQuickAdapter
import com.here.chat.view.PinchImageView
import com.daltavia.utils.DaltaviaLog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.Serializable

class PreviewAndChoseActivity : BaseActivity() {

    /**
     * The launch keys are shared by start, initContent and onSaveInstanceState. The nested
     * listener classes reach the activity's private state only through these helpers.
     */
    companion object {
        val TAG = "PreviewAndChoseActivity"
        val PHOTO_DATA_KEY = "photo_data"
        val PHOTO_INDEX_KEY = "photo_index"
        private val FROM_MINI_KEY = "from_mini"
        private fun getTag(): String = TAG
        private fun getPhotoDataKey(): String = PHOTO_DATA_KEY
        private fun getPhotoIndexKey(): String = PHOTO_INDEX_KEY
        private fun getFromMiniKey(): String = FROM_MINI_KEY

        private fun getPreviewList(activity: PreviewAndChoseActivity): java.util.ArrayList<PhotoManager.ImageInfo> {
            return activity.previewList
        }

        private fun setSending(activity: PreviewAndChoseActivity, sending: Boolean) {
            activity.sending = sending
        }

        private fun setCurrentIndex(activity: PreviewAndChoseActivity, index: Int) {
            activity.currentIndex = index;
        }

        private fun getCurrentIndex(activity: PreviewAndChoseActivity): Int {
            return activity.currentIndex
        }

        private fun getAdapter(activity: PreviewAndChoseActivity): SmallPreviewAdapter {
            return activity.adapter
        }

        private fun refreshSendButton(activity: PreviewAndChoseActivity) {
            activity.updateSendButton()
        }

        /**
         * Packs the folder as a Serializable extra together with the start page, and always sets
         * the FROM_MINI_KEY flag to true; launches that omit the flag read false. The flag later
         * selects the album label sent to stats.
         */
        fun start(context: Context, imageFolder: PhotoManager.ImageFolder, index: Int) {
            val intent = Intent(context, PreviewAndChoseActivity::class.java)
            intent.putExtra(getPhotoDataKey(), imageFolder as Serializable)
            intent.putExtra(getPhotoIndexKey(), index)
            intent.putExtra(getFromMiniKey(), true)
            context.startActivity(intent)
        }
    }

    /**
     * Holds every photo of the folder in pager order, so a pager position, currentIndex and an
     * index into this list all mean the same photo.
     */
    private lateinit var previewList: java.util.ArrayList<PhotoManager.ImageInfo>

    /**
     * Updated by PageChangeListener; the checkbox, send and strip-highlight code read it to find
     * the photo on screen.
     */
    private var currentIndex = 0
    private var imageFolder: PhotoManager.ImageFolder? = null
    /**
     * True from a send tap until the upload succeeds or fails.
     */
    private var sending = false
    /**
     * The strip holds only ticked photos, in the order they were ticked, because addData appends
     * to the end.
     */
    private lateinit var adapter: SmallPreviewAdapter

    class BackClickListener(val activity: PreviewAndChoseActivity) : View.OnClickListener {

        override fun onClick(v: View) {
            activity.finish();
        }
    }

    /**
     * Runs after the CheckBox has toggled itself, so isChecked already holds the new state.
     */
    class CheckBoxClickListener(val activity: PreviewAndChoseActivity) : View.OnClickListener {
        override fun onClick(v: View) {

            DaltaviaLog.verbose(getTag(), "checkbox = ${activity.findViewById<CheckBox>(R.id.checkbox).isChecked}")
            val count = getAdapter(activity).itemCount

            // If the strip already has maxPhotoCount items and the user just ticked, the tick is
            // reverted and a toast is shown. Unticking is still allowed at the limit.
            if ((count >= PhotoGridActivity.maxPhotoCount) && activity.findViewById<CheckBox>(R.id.checkbox).isChecked) {
                activity.findViewById<CheckBox>(R.id.checkbox).isChecked = !activity.findViewById<CheckBox>(R.id.checkbox).isChecked
                ToastUtil.showShort(activity.getString(R.string.only_support_20_photoes))
            } else {
                // Stores the new state on the shared ImageInfo so that onPageSelected can restore
                // the checkbox when this page is shown again.
                getPreviewList(activity)[getCurrentIndex(activity)].check = activity.findViewById<CheckBox>(R.id.checkbox).isChecked

                if (!activity.findViewById<CheckBox>(R.id.checkbox).isChecked) {
                    //移除
                    val index = getAdapter(activity).data.withIndex()
                            .indexOfFirst { it -> it.value.path == getPreviewList(activity)[getCurrentIndex(activity)].path }
                    getAdapter(activity).remove(index)
                } else {
                    // Appends the thumbnail to the end of the strip and then scrolls there so it
                    // is visible.
                    getAdapter(activity).addData(getPreviewList(activity)[getCurrentIndex(activity)])
                    activity.findViewById<RecyclerView>(R.id.small_recyclerView).scrollToPosition(getAdapter(activity).data.indexOf(getPreviewList(activity)[getCurrentIndex(activity)]))
                }
                activity.findViewById<RecyclerView>(R.id.small_recyclerView).visibility = if (getAdapter(activity).itemCount <= 0) View.GONE else View.VISIBLE
                refreshSendButton(activity)
                // Also records the state in PhotoManager, keyed by the pager index.
                PhotoManager.setCheckedStatus(getCurrentIndex(activity), activity.findViewById<CheckBox>(R.id.checkbox).isChecked)
            }
        }
    }

    class SendClickListener(val activity: PreviewAndChoseActivity) : View.OnClickListener {
        override fun onClick(v: View?) {

            DaltaviaLog.debug(getTag(), "btn_ok    On Click Listener")

            //发送消息并确定关闭当前ACTIVITY

            val intent = activity.intent

            val sendFromMini = intent.getBooleanExtra(getFromMiniKey(), false)

            val paths = mutableListOf<String>()
            // If any photos are ticked, sends every strip path in strip order; if none are, sends
            // only the photo on screen. A null path is sent as an empty string.
            if (getAdapter(activity).itemCount > 0) {
                for (i in getAdapter(activity).data) {
                    val path = i.path ?: ""
                    paths.add(path)
                }
            } else {
                val path = getPreviewList(activity)[getCurrentIndex(activity)].path ?: ""
                paths.add(path)
            }

            // The event content is the album-source label, an "&" and the path count, so three
            // paths give the label followed by "&3".
            StatSdk.trackPageEventWithContent(
                    StatConstants.Pages.CAMERA,
                    StatConstants.Camera.SEND_PICTURE,
                    (if (sendFromMini) "迷你相册" else "全屏相册") + "&" + paths.size
            )
            // The dialog is shown and sending is set before the upload starts, so back presses are
            // ignored until a result arrives.
            val dialog = CommonDialogs.showLoadingDialog(activity, "", false)
            setSending(activity, true)
            // The upload runs on the io scheduler and results are handled on the main thread. On
            // success the activity finishes with resultOk and then passes the returned paths to
            // the registered callback, if there is one. On failure the screen stays open and a
            // toast is shown.
            IMSDKManager.sendPhotoPaths(paths)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ t: List<String> ->
                        DaltaviaLog.debug(getTag(), "new image paths = $t")
                        dialog.dismiss()
                        setSending(activity, false)
                        activity.setResult(PhotoGridActivity.resultOk);
                        activity.finish()
                        IMSDKManager.getImagePathsCallback()?.invoke(t)
                    }, {
                        DaltaviaLog.logException(getTag(), it)
                        dialog.dismiss()
                        setSending(activity, false)
                        ToastUtil.showStringRes(R.string.photo_send_failed)
                    })
        }
    }

    /**
     * When three photos are ticked, the label is the msg_send text followed by "(3)"; with an
     * empty strip, the plain text is shown.
     */
    private fun updateSendButton() {
        val count = adapter.itemCount
        if (count > 0) {
            findViewById<TextView>(R.id.btn_ok).text = "${getString(R.string.msg_send)}($count)"
        } else {
            findViewById<TextView>(R.id.btn_ok).text = "${getString(R.string.msg_send)}"
        }

        DaltaviaLog.verbose(getTag(), "count = $count")

    }

    /**
     * Creates one PinchImageView per page only when the pager asks for it. pinchViews maps each
     * position to its view until destroyItem removes it.
     */
    class ImagePagerAdapter(private val imageUrls: MutableList<PhotoManager.ImageInfo>, private val activity: Activity) : PagerAdapter() {

        private val pinchViews = mutableMapOf<Int, PinchImageView>()

        private var onItemClickListener: View.OnClickListener? = null

        /**
         * Loads each page in two steps. The small bitmap from instantiateItem is shown first, then
         * onResult starts a 480x640 load of the same path that replaces it. The larger load starts
         * even when the small result is null.
         */
        class PreviewImageCallback(private val pagerAdapter: ImagePagerAdapter,
                                   private val view: com.here.chat.view.PinchImageView,
                                   private val path: String?) : ImageLoader.BitmapCallback<Bitmap> {

            override fun onResult(result: Bitmap?) {
                result?.run {
                    DaltaviaLog.verbose(TAG, "preview_bitmap : $width" + "x" + height)

                    view.setImageBitmap(result)
                }

                val app = pagerAdapter.activity.applicationContext
                ImageLoader.loadBitmap(app, path, 480, 640, BigImageCallback())
            }

            inner class BigImageCallback : ImageLoader.BitmapCallback<Bitmap> {
                override fun onResult(result: Bitmap?) {
                    result?.run {
                        DaltaviaLog.verbose(TAG, "big_bitmap : $width" + "x" + height)

                        view.setImageBitmap(result)
                    }
                }
            }
        }

        override fun getCount(): Int {
            return imageUrls.size
        }

        /**
         * instantiateItem returns the page view itself as the key object, so an identity check is
         * enough.
         */
        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val imagePath = imageUrls[position].path

            DaltaviaLog.info(TAG, "instantiateItem :  iconUrl = $imagePath")
            val view = PinchImageView(activity.applicationContext)
            pinchViews[position] = view

            // Starts with a 100x100 load; PreviewImageCallback takes over from there.
            ImageLoader.loadBitmap(activity.applicationContext, imagePath, 100, 100, PreviewImageCallback(this, view, imagePath))

            container.addView(view as View)
            view.setOnClickListener(onItemClickListener)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
            pinchViews.remove(position)
        }
    }

    class PageChangeListener(val activity: PreviewAndChoseActivity) : ViewPager.SimpleOnPageChangeListener() {

        /**
         * currentIndex is set before any strip rows are redrawn, because convert compares each row
         * against the photo at currentIndex.
         */
        override fun onPageSelected(position: Int) {

            DaltaviaLog.verbose(getTag(), "onPageSelected")

            setCurrentIndex(activity,  position)

            // The title is one-based: position 2 of 10 photos shows "3/10".
            activity.findViewById<TextView>(R.id.title_tv).text = "${getCurrentIndex(activity) + 1}/${getPreviewList(activity).size}"
            activity.findViewById<CheckBox>(R.id.checkbox).isChecked = getPreviewList(activity)[position].check

            val mAdapter = getAdapter(activity)
            val info = getPreviewList(activity)[position]
            val lastHighlightedInfo = mAdapter.highlightedInfo
            // Redraws the previously highlighted row so that convert hides its border now that it
            // no longer matches.
            lastHighlightedInfo?.run {
                mAdapter.notifyItemChanged(mAdapter.data.indexOf(lastHighlightedInfo))
            }

            val index = mAdapter.data.indexOf(info)
            // Only a ticked photo has a strip row. An unticked page clears highlightedInfo, and
            // then no row is highlighted.
            if (index >= 0) {
                mAdapter.notifyItemChanged(index)
                activity.findViewById<RecyclerView>(R.id.small_recyclerView).scrollToPosition(index)
                mAdapter.highlightedInfo = info
            } else {
                mAdapter.highlightedInfo = null
            }
        }
    }

    /**
     * Declared as an inner class so its bindings and click handler can reach the activity's views
     * and current page.
     */
    inner class SmallPreviewAdapter : AutoBaseQuickAdapter<PhotoManager.ImageInfo, BaseViewHolder>(R.layout.item_image_preview_small) {
        private val photoClickListener = object : View.OnClickListener {
            override fun onClick(view: View) {
                DaltaviaLog.verbose(getTag(), "onPhotoClickListener")
                // The tag is the ImageInfo set in convert. Tapping a thumbnail jumps the pager to
                // that photo's position in previewList, which in turn triggers onPageSelected.
                val info = view.tag as PhotoManager.ImageInfo
                //预览
                this@PreviewAndChoseActivity.findViewById<PhotoViewPager>(R.id.viewpager).currentItem = getPreviewList(this@PreviewAndChoseActivity).indexOf(info)
            }
        }

        var highlightedInfo: PhotoManager.ImageInfo? = null

        override fun convert(helper: BaseViewHolder, item: PhotoManager.ImageInfo) {

            // The border shows only when the row's path equals the current photo's path, compared
            // case-sensitively; an empty or null path never highlights. Binding a matching row
            // also updates highlightedInfo as a side effect.
            val visible = !TextUtils.isEmpty(item.path) && item.path.equals(getPreviewList(this@PreviewAndChoseActivity)[getCurrentIndex(this@PreviewAndChoseActivity)].path, false)
            if (visible){
                highlightedInfo = item
            }

            DaltaviaLog.verbose(getTag(), "visible = $visible")
            helper.setVisible(R.id.shape_border_checked, visible)

            helper.getView<View>(R.id.shape_border_checked).tag = item.path

            val pictureView = helper.getView<View>(R.id.picture)

            val drawee = pictureView as SimpleDraweeView

            // Thumbnails are loaded at 50x50.
            ImageLoader.loadImageResized(drawee, item.path, 50, 50)
            drawee.setOnClickListener(photoClickListener)
            drawee.setTag(item)
        }

    }

    override fun initContent(savedInstanceState: Bundle?) {

        DaltaviaLog.verbose(getTag(), "onCreate2")
        // 全屏显示
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_preview_and_chose)
        setTransparentStatusBar();
        // After the process is recreated, the saved values are copied back into the intent so that
        // the code below reads a single source.
        if (savedInstanceState != null) {
            // 防止进程被杀死之后重新启动
            intent.putExtra(PHOTO_DATA_KEY, savedInstanceState.getSerializable(PHOTO_DATA_KEY))
            intent.putExtra(PHOTO_INDEX_KEY, savedInstanceState.getInt(PHOTO_INDEX_KEY))
            intent.putExtra(FROM_MINI_KEY, savedInstanceState.getBoolean(FROM_MINI_KEY))
        }
        // 提取数据
        currentIndex = intent.getIntExtra(PHOTO_INDEX_KEY, 0)
        imageFolder = intent.getSerializableExtra(PHOTO_DATA_KEY) as PhotoManager.ImageFolder
        val itemList = imageFolder?.datas
        // The !! throws if the folder has no data list.
        previewList = itemList!!

        // An out-of-range index or an empty list returns early, before adapter is set and before
        // any listener is attached.
        if (currentIndex >= previewList.size) {
            DaltaviaLog.verbose(TAG, "index >= previewList.size" + " or previewList.size = 0")
            return
        }

        if (previewList.size == 0) {
            DaltaviaLog.verbose(TAG, "index >= previewList.size" + " or previewList.size = 0")
            return
        }

        findViewById<CheckBox>(R.id.checkbox).isChecked = previewList[currentIndex].check
        findViewById<TextView>(R.id.title_tv).text = "${currentIndex + 1}" + "/" + "${previewList.size}"

        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.HORIZONTAL

        findViewById<RecyclerView>(R.id.small_recyclerView).layoutManager = linearLayoutManager

        //设置适配器
        adapter = SmallPreviewAdapter()
        //设置数据
        adapter.addData(previewList.filter { it.check })
        findViewById<RecyclerView>(R.id.small_recyclerView).visibility = if (adapter.itemCount > 0) View.VISIBLE else View.GONE

        //设置适配器
        findViewById<RecyclerView>(R.id.small_recyclerView).adapter = adapter

        updateSendButton()

        findViewById<PhotoViewPager>(R.id.viewpager).adapter = ImagePagerAdapter(previewList, this)
        // PageChangeListener is attached only after the initial page is selected, so the first
        // page's title and checkbox are set earlier in this method.
        findViewById<PhotoViewPager>(R.id.viewpager).setCurrentItem(currentIndex, false)
        findViewById<PhotoViewPager>(R.id.viewpager).addOnPageChangeListener(PageChangeListener(this))
        findViewById<CheckBox>(R.id.checkbox).setOnClickListener(CheckBoxClickListener(this))
        findViewById<TextView>(R.id.btn_ok).setOnClickListener(SendClickListener(this))
        findViewById<ImageView>(R.id.btn_back).setOnClickListener(BackClickListener(this))
    }

    override fun onBackPressed() {
        DaltaviaLog.verbose(getTag(), "onBackPressed")
        // While an upload is in flight, back is swallowed so the result handler still finds the
        // dialog and the activity alive.
        if(sending){
            return
        }
        super.onBackPressed()

    }

    override fun onSaveInstanceState(outState: Bundle?) {

        // Saves the folder plus the launch index and source flag from the intent, and initContent
        // copies them back on restore.
        outState?.putSerializable(PHOTO_DATA_KEY, imageFolder)
        outState?.putInt(PHOTO_INDEX_KEY, intent.getIntExtra(PHOTO_INDEX_KEY, 0))
        outState?.putBoolean(FROM_MINI_KEY, intent.getBooleanExtra(FROM_MINI_KEY, false))

        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        super.onDestroy()
        DaltaviaLog.verbose(getTag(), "onDestroy")
    }
}
