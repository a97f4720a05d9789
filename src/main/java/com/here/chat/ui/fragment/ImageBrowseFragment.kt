/*
 * Shows one conversation's photos in a swipeable pager with a matching horizontal thumbnail strip,
 * a save button, and controls that hide after a short idle delay. onViewCreated loads the current
 * user's photo rows for conversionId, skipping rows marked deleted, and sorts them. It opens on
 * the row whose timMessageId equals messageId and builds both adapters from that one ordered list,
 * so pager and thumbnail positions line up. Page changes update currentPosition, show the controls
 * again and restart AutoCloseTimer, whose finish hides them. conversionId and messageId must be
 * set before the view is created, because the query reads them there.
 */
package com.here.chat.ui.fragment

import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.greendao.gen.PhotoEntityDao
import com.here.chat.R
import com.here.chat.logic.login.LoginManager
import com.here.chat.logic.manager.ChatItemTypes
import com.here.chat.logic.manager.PhotoManager
import com.here.chat.ui.adapter.ImageBrowsePhotoAdapter
import com.here.chat.ui.adapter.PinchImagePagerAdapter
import com.here.chat.ui.dialog.CommonDialogs
import com.here.chat.util.ToastUtil
import com.here.chat.view.PinchImageView
import com.daltavia.utils.DaltaviaLog
import kotlinx.android.synthetic.main.fragment_image_browse.*

class ImageBrowseFragment : Fragment() {

    companion object {
        private val TAG = ImageBrowseFragment::class.java.simpleName
    }

    private var pagerAdapter: PinchImagePagerAdapter? = null

    private var thumbnailAdapter: ImageBrowsePhotoAdapter? = null

    // Index into the sorted photo list, shared by the pager, the thumbnail strip and the save
    // action.
    private var currentPosition = 0

    /**
     * 会话的ID
     */
    var conversionId: String = ""

    /**
     * 消息的ID
     */
    var messageId: Long = 0

    // Created once and then reused; each start() sets the deadline to delayMillis from that
    // moment.
    private var countDownTimer: AutoCloseTimer? = null

    /**
     * 隐藏保存按钮和底部缩略图列表
     */
    private fun hideControls() {
        // Safe calls let this run after the view's synthetic references are gone, for example when
        // the timer finishes late.
        tv_save_image_photo?.visibility = View.GONE
        small_recyclerView?.visibility = View.GONE
    }

    // 控件自动隐藏的延迟时间 3s
    private val delayMillis = 3000L

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_image_browse, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL
        small_recyclerView.layoutManager = layoutManager

        tv_save_image_photo.setOnClickListener {
            // 保存当前显示的图片
            val loadingDialog = CommonDialogs.showLoadingDialog(activity!!, R.string.save_loading, false)
            // Takes the page view at currentPosition from the pager adapter's imageViews.
            val imageView = pagerAdapter?.imageViews?.get(currentPosition) as PinchImageView
            try {
                // If the shown drawable is not a BitmapDrawable, this cast throws and the catch
                // below reports a load failure instead of a save failure.
                val bitmap = (imageView.drawable as BitmapDrawable).bitmap
                // The file name is the current epoch millis plus ".jpg". Writing runs on the io
                // scheduler, and both callbacks run on the main thread so they can dismiss the
                // dialog and show a toast.
                PhotoManager.saveBitmap(activity!!, bitmap,
                        System.currentTimeMillis().toString() + ".jpg")
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe({
                            loadingDialog.dismiss()
                            ToastUtil.showShort(getString(R.string.toast_save_success))
                        }, { throwable ->
                            DaltaviaLog.logException(TAG, throwable)
                            loadingDialog.dismiss()
                            ToastUtil.showShort(getString(R.string.toast_save_failed))
                        })
            } catch (e: Exception) {
                e.printStackTrace()
                loadingDialog.dismiss()
                ToastUtil.showShort(getString(R.string.toast_load_bitmap_failed))
            }
        }

        // 数据源
        // 查询的时候 筛选出没有删除标示的
        var list = PhotoManager.getPhotoDao()
                .queryBuilder()
                .where(PhotoEntityDao.Properties.conversionId.eq(conversionId))
                .where(PhotoEntityDao.Properties.loginUserId.eq(LoginManager.getUid()))
                .whereOr(PhotoEntityDao.Properties.deleteMark.isNull(), PhotoEntityDao.Properties.deleteMark.notEq(PhotoManager.ALREADY_MARK_DELETE))
                .list()
        // Sorting fixes the page order, so it must come before the position lookup below.
        if (list.size > 1) {
            list.sortWith(PhotoManager.PhotoEntityComparator<com.greendao.photo.PhotoEntity>())
        }
        // 获取当前要展示的数据
        list.filter {
            it.timMessageId == messageId
        }.forEach {
            // If several rows match, the last one wins. If none match, currentPosition keeps its
            // old value, 0 on first load.
            currentPosition = list.indexOf(it)
        }

        val imageList = ArrayList<ChatItemTypes>()
        for (bean in list) {
            val imageBean = ChatItemTypes()
            // Uses the first non-empty source in this order: thumbnail, big, original, local path.
            // An empty string is used if all are empty, so each photo still gets one entry and the
            // indices stay aligned.
            val url: String = when {
                !TextUtils.isEmpty(bean.urlThumbnail) -> bean.urlThumbnail
                !TextUtils.isEmpty(bean.urlBig) -> bean.urlBig
                !TextUtils.isEmpty(bean.urlOriginal) -> bean.urlOriginal
                !TextUtils.isEmpty(bean.localPath) -> bean.localPath
                else -> ""
            }
            imageBean.url = url
            imageList.add(imageBean)
        }

        // Tapping a thumbnail only moves the pager; the page listener then updates the selection.
        thumbnailAdapter = ImageBrowsePhotoAdapter(imageList) { position ->
            viewpager.setCurrentItem(position)
        }
        thumbnailAdapter?.selectedPosition = currentPosition
        small_recyclerView.adapter = thumbnailAdapter
        small_recyclerView.scrollToPosition(currentPosition)

        // Tapping a page cancels the timer and closes the host activity.
        pagerAdapter = PinchImagePagerAdapter(list, activity, View.OnClickListener {
            // 销毁计时器
            countDownTimer?.cancel()
            activity?.finish()
        })

        viewpager.adapter = pagerAdapter
        viewpager.setCurrentItem(currentPosition, false)
        viewpager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Any page change counts as activity: it restarts the 3 s countdown and shows the
                // hidden controls again.
                startCountDown()
                tv_save_image_photo.visibility = View.VISIBLE
                small_recyclerView.visibility = View.VISIBLE
                currentPosition = position
                thumbnailAdapter?.selectedPosition = currentPosition
                // Rebinds the whole strip so both the old and the new selection redraw.
                thumbnailAdapter?.notifyDataSetChanged()
                small_recyclerView.smoothScrollToPosition(currentPosition)
            }
        })
    }

    private fun startCountDown() {
        if (countDownTimer == null) {
            countDownTimer = AutoCloseTimer(delayMillis)
            countDownTimer?.start()
        } else {
            // 重新开始倒计时
            countDownTimer?.start()
        }
    }

    override fun onResume() {
        super.onResume()
        startCountDown()
    }

    override fun onPause() {
        super.onPause()
    }

    // Cancelling stops onFinish from touching views after the fragment is destroyed.
    override fun onDestroy() {
        countDownTimer?.cancel()
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // Ticks come every 1 s but do nothing; only onFinish matters.
    inner class AutoCloseTimer(millisInFuture: Long) : CountDownTimer(millisInFuture, 1000L) {

        override fun onTick(millisUntilFinished: Long) {
        }

        override fun onFinish() {
            // This is false when activity is null, so the controls are hidden only while the host
            // is attached and not finishing.
            if (activity?.isFinishing == false) {
                hideControls()
            }
        }
    }
}
