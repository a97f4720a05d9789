/*
 * Shows each guarded-friend avatar as a circular image. Tapping it opens ProtectFriendMapActivity
 * for that item's uid, records a home-page stat event and, below Android O, overrides the
 * transition. The click listener reaches the adapter's mContext through the private companion
 * helper.
 */
package com.here.chat.ui.adapter

import android.app.Activity
import android.content.Context
import android.os.Build
import android.view.View
import android.view.ViewGroup
import com.chad.library.adapter.base.BaseViewHolder
import com.facebook.drawee.view.SimpleDraweeView
import com.here.chat.R
import com.here.chat.stat.StatConstants
import com.here.chat.stat.StatSdk
import com.here.chat.ui.ProtectFriendMapActivity
import com.here.chat.util.ImageLoader
import com.here.chat.view.AutoBaseQuickAdapter
import com.zhy.autolayout.utils.AutoUtils

/**
 * Every item view goes through getItemView below.
 */
class GuardedAvatarAdapter : AutoBaseQuickAdapter<GuardedAvatarItem, BaseViewHolder>(R.layout.item_guarded_avatar) {

    override fun convert(helper: BaseViewHolder?, avatarItem: GuardedAvatarItem?) {
        val sdvIcon = helper!!.getView<SimpleDraweeView>(R.id.sdv_icon)
        // The icon is always requested at a fixed 110 by 110 size. A null holder or item throws
        // here through !!.
        ImageLoader.loadCircleImageResized(sdvIcon, avatarItem!!.iconUrl,
                110, 110
        )
        // A new listener for this item replaces any earlier one on the recycled row view, so a tap
        // always opens the item currently bound.
        helper.itemView.setOnClickListener(AvatarClickListener(this, avatarItem))
    }

    override fun getItemView(layoutResId: Int, parent: ViewGroup): View {
        val view = this.mLayoutInflater.inflate(layoutResId, parent, false)
        // Scaling is applied once, when the view is freshly inflated, and not on rebinds.
        AutoUtils.auto(view, 3, 1)

        return view
    }

    private class AvatarClickListener internal constructor(private val adapter: GuardedAvatarAdapter, private val item: GuardedAvatarItem) : View.OnClickListener {

        override fun onClick(v: View?) {
            val adapterContext = GuardedAvatarAdapter.getAdapterContext(adapter)
            if (adapterContext != null) {
                // The context is cast to Activity, so an adapter built around any other context
                // throws here on tap.
                ProtectFriendMapActivity.start(GuardedAvatarAdapter.getAdapterContext(adapter) as Activity, item.uid)
                StatSdk.trackPageEvent(StatConstants.Pages.HOME, StatConstants.Home.TO_PROTECT_FRIEND_MAP)
                // The slide-in animation is applied only below API 26. On O and later, no
                // transition override is made.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    (GuardedAvatarAdapter.getAdapterContext(adapter) as Activity).overridePendingTransition(R.anim.slide_in_bottom,
                            R.anim.ac_null)
                }
            }
        }
    }

    companion object {

        private fun getAdapterContext(adapter: GuardedAvatarAdapter): Context? {
            return adapter.mContext
        }
    }
}
