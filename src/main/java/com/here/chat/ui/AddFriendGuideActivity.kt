/*
 * Shows a guide screen with two choices: the invite button opens AddFriendActivity and closes this
 * screen, while the later button and the back key only close it. Each way out records a stat event
 * under the ADD_FRIEND_GUIDE page. Both close events use the same CLOSE event, and their content
 * string tells which of the two ways closed the page. Each listener holds the activity so it can
 * start activities and finish it.
 */
package com.here.chat.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.here.chat.R
import com.here.chat.stat.StatConstants
import com.here.chat.stat.StatSdk
import kotlinx.android.synthetic.main.activity_add_friend_guide.*

/**
 * 添加好友 - 引导页面
 */
class AddFriendGuideActivity : BaseActivity(), BaseActivity.EntranceMarker {
    override fun initContent(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_add_friend_guide)
        setTransparentStatusBar()

        // The listeners are nested classes without access to the outer instance, so each is given
        // the activity it starts from and finishes.
        goto_add_tv.setOnClickListener(InviteClickListener(this))
        wait_tv.setOnClickListener(CloseClickListener(this))
    }

    override fun onBackPressed() {
        // The super call closes the page first, and the event is still recorded afterwards.
        super.onBackPressed()

        StatSdk.trackPageEventWithContent(StatConstants.Pages.ADD_FRIEND_GUIDE, StatConstants.AddFirstFriendGuide.CLOSE,
                "点击 BACK 键") //页面关闭-back键
    }

    /**
     * 点击邀请按钮的注册监听器
     */
    private class InviteClickListener(private val activity: AddFriendGuideActivity) : View.OnClickListener {
        override fun onClick(view: View) {
            val intent = Intent(activity, AddFriendActivity::class.java)
            // Starting the next screen before finishing this one means back from AddFriendActivity
            // skips the guide, which is already gone.
            activity.startActivity(intent)
            StatSdk.trackPageEvent(StatConstants.Pages.ADD_FRIEND_GUIDE, StatConstants.AddFirstFriendGuide.CLICK_INVITE)
            activity.finish() //点击邀请按钮直接关闭页面

        }
    }

    /**
     * 点击稍后再说按钮的注册监听器
     */
    private class CloseClickListener(private val activity: AddFriendGuideActivity) : View.OnClickListener {
        override fun onClick(view: View) {
            // The page is finished first, and the close event is recorded after that.
            activity.finish()

            StatSdk.trackPageEventWithContent(StatConstants.Pages.ADD_FRIEND_GUIDE, StatConstants.AddFirstFriendGuide.CLOSE,
                    "点击 <稍后再说>") //页面关闭-点击<稍后再说>按钮
        }
    }
}
