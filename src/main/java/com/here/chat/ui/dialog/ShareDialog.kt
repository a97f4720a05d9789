/*
 * Bottom sheet that lists share targets in a three-column grid. A tap either hands share data to
 * ShareManager for a platform or copies a link. The data comes from shareDataObservable, which the
 * host must set before any target is tapped; it is subscribed on the io scheduler and observed on
 * the main thread. For a platform, doShare checks that the platform is installed and shows a
 * loading dialog. ShareConsumer then dismisses the loading dialog and calls shareWebPage or
 * shareImage according to shareMode, while ShareErrorConsumer logs the failure and dismisses it.
 * Public fields such as title and showLinkOption must be set before the view is created.
 */
package com.here.chat.ui.dialog

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.here.chat.R
import com.here.chat.logic.manager.ShareManager
import com.here.chat.logic.share.ShareCallback
import com.here.chat.logic.share.SharePlatform
import com.here.chat.ui.adapter.ShareAdapter
import com.here.chat.ui.adapter.ShareItem
import com.here.chat.util.ClipboardUtil
import com.here.chat.util.ToastUtil
import com.daltavia.utils.DaltaviaLog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.Observable

class ShareDialog : BaseBottomDialog() {

    companion object {
        private const val TAG = "ShareDialog"
        /**
         * These strings are both the labels given to ShareItem and the keys the click handler
         * matches on, so changing one here changes both.
         */
        private const val SHARE_TAG_QQ = "QQ"
        private const val SHARE_TAG_QZONE = "QQ空间"
        private const val SHARE_TAG_WX = "微信"
        private const val SHARE_TAG_WX_TIMELINE = "朋友圈"
        private const val SHARE_TAG_WEI_BO = "微博"
        private const val SHARE_TAG_LINK = "链接"
    }
    
    override fun getLayoutId() = R.layout.share_dialog

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // title is read once, here; assigning it later does not update the view.
        view.findViewById<TextView>(R.id.tv_title).text = title

        val gridLayoutManager = GridLayoutManager(context, 3)
        val adapter = ShareAdapter(R.layout.item_share_dialog)
        view.findViewById<RecyclerView>(R.id.rv_share).layoutManager = gridLayoutManager
        view.findViewById<RecyclerView>(R.id.rv_share).adapter = adapter

        // There are always five platform entries. The link entry is added sixth only when
        // showLinkOption is true, and positions 0 to 2 form the first grid row.
        val list = mutableListOf<ShareItem>().apply {
            add(ShareItem(SHARE_TAG_QQ))
            add(ShareItem(SHARE_TAG_QZONE))
            add(ShareItem(SHARE_TAG_WX))
            add(ShareItem(SHARE_TAG_WX_TIMELINE))
            add(ShareItem(SHARE_TAG_WEI_BO))
            if (showLinkOption) {
                add(ShareItem(SHARE_TAG_LINK))
            }
        }
        adapter.setNewData(list)

        adapter.setOnItemClickListener { adapter1, _, position ->
            when ((adapter1.data[position] as ShareItem).shareType) {
                SHARE_TAG_WX -> {
                    doShare(SharePlatform.WX)
                }
                SHARE_TAG_QQ -> {
                    doShare(SharePlatform.QQ)
                }
                SHARE_TAG_QZONE -> {
                    doShare(SharePlatform.QZONE)
                }
                SHARE_TAG_WX_TIMELINE -> {
                    doShare(SharePlatform.WX_TIMELINE)
                }
                SHARE_TAG_WEI_BO -> {
                    doShare(SharePlatform.WEI_BO)
                }
                SHARE_TAG_LINK -> {
                    // 复制链接
                    subscribeShareData()
                    // The dialog is dismissed right after subscribing. The copy happens later on
                    // the main thread through CopyLinkConsumer, which holds no reference to the
                    // dialog.
                    dismiss()
                }
            }
        }

        // 从第二行开始增加顶部间距
        view.findViewById<RecyclerView>(R.id.rv_share).addItemDecoration(SpacingItemDecoration())
    }

    var showLinkOption = true

    var title: String = ""

    var shareDataObservable: Observable<ShareData>? = null

    /**
     * 3 selects a web-page share and 1 an image share. With any other value, ShareConsumer
     * dismisses the loading dialog and shares nothing.
     */
    var shareMode: Int = 3

    /**
     * Passed unchanged to ShareManager with every share call.
     */
    var statShareScene: ShareManager.StatShareScene = ShareManager.StatShareScene.NONE

    /**
     * Created on the first doShare and reused for later taps.
     */
    private var progressDialog: Dialog? = null

    /**
     * Set to true as soon as a platform share starts, before the data arrives; nothing here sets
     * it back to false.
     */
    var shared: Boolean = false

    /**
     * Declared as an inner class, so each instance is tied to a ShareDialog and must be created
     * through one.
     */
    inner class ShareData(
            var bitmap: Bitmap? = null,
            var title: String = "",
            var message: String = "",
            var url: String = "",
            var content: ShareCallback? = null,
            var imagePath: String = ""
    )

    private class ShareConsumer(private val dialog: ShareDialog, private val platform: SharePlatform) : Consumer<ShareData> {
        override fun accept(shareData: ShareData) {
            // A null context means the dialog has detached by the time the data arrives; the share
            // is then skipped entirely.
            if (dialog.context != null) {
                val progressDialog = dialog.progressDialog!!
                progressDialog.dismiss()
                if (dialog.shareMode == 3) {
                    ShareManager.getInstance().shareWebPage(dialog.context!!, platform, shareData.title, shareData.message,
                            shareData.url, shareData.bitmap, shareData.content, dialog.statShareScene)
                } else if (dialog.shareMode == 1) {
                    ShareManager.getInstance().shareImage(dialog.context!!, platform, shareData.imagePath, shareData.content, dialog.statShareScene)
                }
            }
        }
    }

    private class ShareErrorConsumer(private val dialog: ShareDialog) : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            DaltaviaLog.logException("ShareDialog", throwable)
            if (dialog.context != null) {
                val progressDialog = dialog.progressDialog!!
                progressDialog.dismiss()
            }
        }
    }

    private fun doShare(platform: SharePlatform) {
        // context is cast to Activity, so the dialog must be hosted by an Activity. If the
        // platform is missing, the error text from getShareError is shown and nothing is
        // subscribed.
        if (!ShareManager.getInstance().isPlatformInstalled(platform, context as Activity)) {
            DaltaviaLog.warn(TAG, "doShare ----- $platform not install")
            ShareManager.getInstance().shareErrStringForList(ShareManager.getInstance().getShareError(platform))
            return
        }

        if (progressDialog == null) {
            progressDialog = CommonDialogs.showLoadingDialog(context as Activity, getString(R.string.dlg_text_start_other_app), true)
        }
        // The loading dialog is shown on every tap, and each tap starts a new subscription.
        progressDialog!!.show()
        shared = true
        shareDataObservable!!
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ShareConsumer(this, platform), ShareErrorConsumer(this))
    }

    private fun subscribeShareData() {
        shareDataObservable!!
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(CopyLinkConsumer(), ErrorIgnoreConsumer.instance)
    }

    private class CopyLinkConsumer : Consumer<ShareData> {
        override fun accept(shareData: ShareData) {
            ClipboardUtil.copyText(shareData.url)
            // Reads the string through the app's context, which stays valid after the dialog detaches.
            ToastUtil.showStringRes(R.string.share_dialog_copy_success)
        }
    }

    /**
     * Swallows errors, so a failed link fetch produces no copy and no toast. It holds no state, so
     * one shared instance is enough.
     */
    private class ErrorIgnoreConsumer : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            // ignore
        }

        companion object {
            val instance = ErrorIgnoreConsumer()
        }
    }

    private class SpacingItemDecoration : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // For a view not yet bound to the adapter, getChildAdapterPosition returns -1, so that
            // view gets no extra offset.
            val position = parent?.getChildAdapterPosition(view) ?: 0
            // With three columns, position 3 and above is the second row onward. For example,
            // position 4 gets a top offset of AutoUtils.getPercentHeightSize(60), while position 2
            // gets none.
            if (position >= 3) {
                outRect?.top = com.zhy.autolayout.utils.AutoUtils.getPercentHeightSize(60)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
