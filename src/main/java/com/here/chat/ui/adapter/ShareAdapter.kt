/*
 * Binds ShareItem rows by mapping the share type's display text to an icon drawable and showing
 * that text as the label.
 */
package com.here.chat.ui.adapter

import com.chad.library.adapter.base.BaseViewHolder
import com.here.chat.R
import com.here.chat.view.AutoBaseQuickAdapter

class ShareAdapter(layoutResId: Int) : AutoBaseQuickAdapter<ShareItem, BaseViewHolder>(layoutResId) {
    override fun convert(helper: BaseViewHolder?, item: ShareItem?) {
        // The base adapter's Java signature allows nulls, and these !! assertions throw if one
        // arrives.
        val shareItem: ShareItem = item!!
        var icSrc = 0

        // Matching is exact on the displayed share-type text, so any other spelling leaves icSrc
        // at 0.
        when (shareItem.shareType) {
            "微信" -> icSrc = R.drawable.ic_share_wx
            "朋友圈" -> icSrc = R.drawable.ic_share_wx_timeline
            "微博" -> icSrc = R.drawable.ic_share_wei_bo
            "QQ" -> icSrc = R.drawable.ic_share_qq
            "QQ空间" -> icSrc = R.drawable.ic_share_qzone
            "链接" -> icSrc = R.drawable.ic_share_line
        }

        // Unknown share types leave the icon untouched
        if (icSrc != 0) {
            helper!!.setImageResource(R.id.shareIcIv, icSrc)
        }
        helper!!.setText(R.id.shareNameTv, shareItem.shareType)
    }
}
