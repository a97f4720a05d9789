/*
 * Shows another user's profile from the uid passed in the launch intent. initContent reads the
 * extras, pushes a SkipTrack entry, and asks loadFriendInfo for the locally stored friend record.
 * If the friend is found, it fills the header and either shows a reduced robot layout or builds
 * the full page: remark editing, a popup menu (privacy settings, delete, tip-off) and the friend's
 * own friend list, loaded on an IO thread and shown on the main thread. The fields friendUid,
 * friend and remark are set up front and read by every later handler. The face-top listener is
 * registered in initContent and removed in onDestroy.
 */
package com.here.chat.ui

import com.here.chat.logic.manager.getConversationExt
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.here.chat.R
import com.here.chat.common.hereapi.bean.FriendRemarkBean
import com.here.chat.common.hereapi.bean.UserFlagBean as TipOffBean
import com.here.chat.common.hereapi.bean.UserInfo3
import com.here.chat.common.text.DisplayNameUtil
import com.here.chat.common.view.CircleLoadingView
import com.here.chat.logic.manager.FaceManager
import com.here.chat.logic.manager.FriendManager
import com.here.chat.logic.manager.IMSDKManager
import com.here.chat.logic.manager.PeekManager
import com.here.chat.logic.manager.RobotManager
import com.here.chat.logic.manager.SkipTrack
import com.here.chat.logic.manager.SkipTrackManager
import com.here.chat.stat.StatConstants
import com.here.chat.stat.StatSdk
import com.here.chat.ui.adapter.OthersFriendsAdapter
import com.here.chat.ui.dialog.CommonDialogs
import com.here.chat.ui.dialog.InputDialog
import com.here.chat.ui.dialog.PlainTextDialog2
import com.here.chat.ui.dialog.PrivacySettingDialog
import com.here.chat.ui.dialog.TipOffReasonDialog
import com.here.chat.util.ImageLoader
import com.here.chat.util.ScreenUtils
import com.daltavia.utils.DaltaviaLog
import com.tencent.imsdk.TIMConversationType
import com.tencent.imsdk.TIMManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class FriendProfileActivity : BaseActivity(), BaseActivity.EntranceMarker {
    override fun initContent(bundle: Bundle?) {
        setContentView(R.layout.activity_friend_profile)
        setTransparentStatusBar()

        // Every handler below reads friendUid, so it must be assigned before anything else runs.
        friendUid = intent.getStringExtra(KEY_FRIEND_UID)
        // This key matches the literal that start() writes for isFromSkipTrackManager.
        val isSkipActivity = intent.getBooleanExtra("key_is_from_skip_track_manager", false)
        isFromHome = intent.getBooleanExtra(keyIsFromHome, false)

        // A page that SkipTrackManager reopens is not pushed onto the track stack again. Every
        // other entry adds one SkipTrack for this uid.
        if (!isSkipActivity) {
            SkipTrackManager.push(SkipTrack(FriendProfileActivity::class.java, friendUid))
        }

        // The close icon depends on the launch source only; the click behaviour is the same in
        // both cases (see exitPage).
        findViewById<ImageView>(R.id.closeIv).setImageResource(if (isFromHome) {
            R.drawable.ic_close_chat
        } else {
            R.drawable.ic_add_friend_back
        })

        // With no uid, the page finishes right away. Nothing below runs, including listener
        // registration and the peek call.
        if (TextUtils.isEmpty(friendUid)) {
            DaltaviaLog.error(TAG, "friend id is empty ??!!!")
            finish()
        } else {
            // loadFriendInfo returns true when the friend is missing, so this block runs only for
            // friends found locally. The close and chat buttons are wired inside it either way.
            if (!loadFriendInfo()) {
                // A found friend whose uid is a robot gets a static description card. The menu,
                // counts, list, loader and remark controls are all hidden.
                if (RobotManager.isRobotUid(friendUid)) {
                    findViewById<ImageView>(R.id.friend_profile_menu).visibility = View.GONE
                    findViewById<TextView>(R.id.friendsCountTv).visibility = View.GONE
                    findViewById<TextView>(R.id.commonFriendCountTv).visibility = View.GONE
                    findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                    findViewById<View>(R.id.loading_layout).visibility = View.GONE
                    findViewById<RelativeLayout>(R.id.robotDesLayout).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.robotDesc).apply {
                        text = getString(R.string.robot_profile_desc, "\uD83D\uDC47\uD83D\uDC47\uD83D\uDC47")
                    }
                    findViewById<ImageView>(R.id.editor_remark).visibility = View.GONE
                    findViewById<TextView>(R.id.remarkTv).visibility = View.GONE
                } else {
                    // remark holds the last confirmed remark. isSameRemark compares against it,
                    // and updateRemark rolls back to it when the server rejects a change.
                    remark = friend!!.remark ?: ""
                    updateNickName(friend!!.remark)

                    // Both counts start at 0. setCommonFriendCountText(0) hides the common-friend
                    // text, and nothing in this file calls it again with another value.
                    setFriendCountText(0)
                    setCommonFriendCountText(0)

                    // The popup is built once per activity instance and reused on every menu tap.
                    if (this.popupWindow == null) {
                        this.popupWindow = PopupWindow(this).apply {
                            height = ViewGroup.LayoutParams.WRAP_CONTENT
                            width = ScreenUtils.scaleByScreenWidth(this@FriendProfileActivity, 320)
                            val popupMenuView = LayoutInflater.from(this@FriendProfileActivity).inflate(R.layout.friend_profile_menu, null) as View
                            contentView = popupMenuView
                            isOutsideTouchable = true
                            isFocusable = true

                            setBackgroundDrawable(ColorDrawable(android.R.color.transparent))
                            // Dismissing the popup, whether by outside touch, a menu item or the
                            // toggle, restores full window alpha. This undoes the 0.5 dim set in
                            // showPopupMenu.
                            setOnDismissListener {
                                setWindowAlpha(1f)
                            }

                            update()

                            this@FriendProfileActivity.privacyIcon = contentView.findViewById(R.id.icon_pop_menu_privacy_settings)

                            // Each menu item closes the popup before opening its dialog, so the
                            // two never overlap.
                            popupMenuView.findViewById<RelativeLayout>(R.id.menu_privacy_settings).setOnClickListener {
                                popupWindow?.dismiss()
                                showPrivacySetting()
                                StatSdk.trackPageEventWithContent(StatConstants.Pages.FRIEND_PROFILE, StatConstants.FriendProfile.MENU, getString(R.string.label_menu_privacy_settings))
                            }

                            popupMenuView.findViewById<RelativeLayout>(R.id.menu_delete).setOnClickListener {
                                popupWindow?.dismiss()
                                showConfirmDeleteDialog()
                                StatSdk.trackPageEventWithContent(StatConstants.Pages.FRIEND_PROFILE, StatConstants.FriendProfile.MENU, getString(R.string.label_menu_delete_friend))
                            }

                            popupMenuView.findViewById<RelativeLayout>(R.id.menu_tip_off).setOnClickListener {
                                popupWindow?.dismiss()
                                showConfirmDialog()
                                StatSdk.trackPageEventWithContent(StatConstants.Pages.FRIEND_PROFILE, StatConstants.FriendProfile.MENU, getString(R.string.label_menu_tip_off))
                            }
                        }
                    }

                    updatePrivacyIcon(friend!!)

                    // The first tap opens the menu and swaps this listener for a toggle. Later
                    // taps dismiss the popup if it is showing, or show it otherwise. The menu stat
                    // event is sent only from this first listener.
                    findViewById<ImageView>(R.id.friend_profile_menu).setOnClickListener {
                        showPopupMenu(it)
                        findViewById<ImageView>(R.id.friend_profile_menu).setOnClickListener {
                            if (this.popupWindow != null && this.popupWindow!!.isShowing) {
                                this.popupWindow!!.dismiss()
                                setWindowAlpha(1.0f)
                            } else {
                                showPopupMenu(it)
                            }
                        }
                        StatSdk.trackPageEventWithContent(StatConstants.Pages.FRIEND_PROFILE, StatConstants.FriendProfile.MENU, getString(R.string.label_menu))
                    }

                    // The edit icon and the remark text open the same remark dialog.
                    findViewById<ImageView>(R.id.editor_remark).setOnClickListener {
                        showUpdateRemarkDialog()
                        StatSdk.trackPageEventWithContent(StatConstants.Pages.FRIEND_PROFILE, StatConstants.FriendProfile.REMARK, getString(R.string.label_edit_remark))
                    }

                    findViewById<TextView>(R.id.remarkTv).setOnClickListener {
                        showUpdateRemarkDialog()
                        StatSdk.trackPageEventWithContent(StatConstants.Pages.FRIEND_PROFILE, StatConstants.FriendProfile.REMARK, getString(R.string.label_edit_remark))
                    }

                    findViewById<TextView>(R.id.nickNameTv).setOnClickListener {
                        StatSdk.trackPageEventWithContent(StatConstants.Pages.FRIEND_PROFILE, StatConstants.FriendProfile.NICKNAME, null)
                    }

                    findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
                    friendsAdapter = OthersFriendsAdapter(this)
                    // The adapter gets the friend's real nickname, never the remark.
                    friendsAdapter!!.affiliationFriendName = friend?.nickName ?: ""
                    findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(object : RecyclerView.ItemDecoration() {})
                    val footerView = layoutInflater.inflate(R.layout.foot_empty, FrameLayout(this), false)
                    com.zhy.autolayout.utils.AutoUtils.auto(footerView)
                    friendsAdapter!!.addFooterView(footerView)
                    findViewById<RecyclerView>(R.id.recyclerView).adapter = friendsAdapter

                    // While the list loads, both count texts are hidden and the spinner runs.
                    // showContent reverses this, except for the common-friend text.
                    findViewById<TextView>(R.id.friendsCountTv).visibility = View.GONE
                    findViewById<TextView>(R.id.commonFriendCountTv).visibility = View.GONE
                    findViewById<View>(R.id.loading_layout).visibility = View.VISIBLE
                    findViewById<CircleLoadingView>(R.id.loading_iv).start()

                    // Only it.first, the friend list, is used. A non-empty list fills the adapter
                    // and the count, e.g. 12 entries give the count text for 12. An empty list
                    // leaves the count at 0. Success and error both call showContent, so the
                    // spinner always stops.
                    FriendManager.getOthersFriends2(friendUid)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({
                                        if (it.first.size > 0) {
                                            friendsAdapter!!.setNewData(it.first)
                                            setFriendCountText(it.first.size)
                                        }
                                        showContent()
                                    }
                            ) {
                                DaltaviaLog.error(TAG, "...........fail to get friends")
                                showContent()
                            }

                    initFaceTop()
                }
            }
            startTime = System.currentTimeMillis()
            // Registered for every page with a non-empty uid, found or not. The same instance is
            // removed in onDestroy.
            FaceManager.addFaceTopListener(faceTopListener)

            PeekManager.peekFriend(friendUid)
        }
    }

    private fun initFaceTop() {
        DaltaviaLog.verbose(TAG, "initFaceTop")
        // Each of the three slot values goes to setTopIcon, which hides any slot whose value is
        // not positive. For example, (R.drawable.x, 0, 0) shows topOne only.
        FaceManager.getFaceTopSlots(friendUid).apply {
            setTopIcon(findViewById(R.id.topOne), first)
            setTopIcon(findViewById(R.id.topTwo), second)
            setTopIcon(findViewById(R.id.topThree), third)
        }
    }

    fun setWindowAlpha(alpha: Float) {
        // The modified attributes must be assigned back to the window for the new alpha to take
        // effect.
        val lp = window.attributes
        lp.alpha = alpha
        window.attributes = lp
    }

    // Returns true when the friend is not found locally.
    private fun loadFriendInfo(): Boolean {
        // The close and go-to-chat listeners are set before the lookup, so both work even when the
        // friend is not stored locally.
        findViewById<ImageView>(R.id.closeIv).setOnClickListener {
            exitPage()
            StatSdk.trackPageEventWithContent(StatConstants.Pages.FRIEND_PROFILE, StatConstants.FriendProfile.CLOSE, getString(R.string.click_close_btn))
        }

        findViewById<TextView>(R.id.gotoChatTv).setOnClickListener {
            HomeActivity.LAUNCHER.start(this, 1, friendUid)
            StatSdk.trackPageEvent(StatConstants.Pages.FRIEND_PROFILE, StatConstants.FriendProfile.TO_CHAT)
            PeekManager.peekFriend(this.friendUid)
        }

        // The result stays in the friend field. Many handlers later use friend!!, and they are
        // only wired when this lookup succeeds.
        friend = FriendManager.getFriendBean(friendUid)

        if (friend == null) {
            return true
        }
        findViewById<SimpleDraweeView>(R.id.headIcSdv).apply {
            ImageLoader.loadCircleImageResized(this,
                    friend!!.headImgUrl,
                    resources.getDimension(R.dimen.friend_profile_head_ic_size).toInt(),
                    resources.getDimension(R.dimen.friend_profile_head_ic_size).toInt())
        }
        findViewById<TextView>(R.id.nickNameTv).apply {
            // At most MAX_SHOW_NICKNAME_LENGTH (9) characters go through ellipsizeWithLimit.
            // updateNickName may replace this with the remark later.
            text = DisplayNameUtil.ellipsizeWithLimit(friend!!.nickName, MAX_SHOW_NICKNAME_LENGTH)
        }
        // A friend without an hdId has the id line hidden, not shown blank.
        if (TextUtils.isEmpty(friend!!.hdId)) {
            findViewById<TextView>(R.id.idTv).apply {
                visibility = View.GONE
            }
        } else {
            findViewById<TextView>(R.id.idTv).apply {
                visibility = View.VISIBLE
                text = getString(R.string.text_hdid, friend!!.hdId)
            }
        }
        return false
    }

    override fun onBackPressed() {
        exitPage()
        StatSdk.trackPageEventWithContent(StatConstants.Pages.FRIEND_PROFILE, StatConstants.FriendProfile.CLOSE, getString(R.string.click_back_btn))
    }

    private fun exitPage() {
        // The top track entry is popped. If one is returned, the page navigates to it. Every
        // branch ends in finish(), which also plays the slide-out animation.
        val skipTrack = SkipTrackManager.pop()
        if (skipTrack != null) {
            SkipTrackManager.navigateToSkipTrack(this, skipTrack)
        } else if (isFromHome) {
            SkipTrackManager.pop()
        }
        finish()
    }

    private fun broadcastDeleteFriend(affiliatedFriendUid: String) {
        // Receivers listening for deleteFriendAction get the deleted uid under KEY_FRIEND_UID.
        val intent = Intent().apply {
            action = deleteFriendAction
            putExtra(KEY_FRIEND_UID, affiliatedFriendUid)
        }
        sendBroadcast(intent)
    }

    private fun showPrivacySetting() {
        // A new dialog is built on each open. After a successful change it redraws the menu's
        // privacy icon from the friend record.
        PrivacySettingDialog().let {
            it.onSuccess = {
                updatePrivacyIcon(friend!!)
            }
            it.friend = friend
            it.showSafely(supportFragmentManager)
        }
    }

    private fun showPopupMenu(anchor: View) {
        popupWindow?.apply {
            showAsDropDown(anchor)
        }

        // When the popup is missing, only a log line is written, but the window is still dimmed
        // below.
        if (this.popupWindow == null) {
            DaltaviaLog.verbose(TAG, "popupWindow is null")
        }

        setWindowAlpha(0.5f)
    }

    private fun updateNickName(newRemake: String?) {
        // An empty or null remark shows the nickname as the title. remarkTv becomes an "add
        // remark" prompt and the edit icon is hidden. A non-empty remark becomes the title, with
        // the nickname moved into remarkTv and the edit icon shown.
        if (TextUtils.isEmpty(newRemake)) {
            findViewById<TextView>(R.id.nickNameTv).apply {
                text = DisplayNameUtil.ellipsizeWithLimit(friend!!.nickName, MAX_SHOW_NICKNAME_LENGTH)
            }
            findViewById<TextView>(R.id.remarkTv).apply {
                text = getString(R.string.add_remark)
            }

            findViewById<ImageView>(R.id.editor_remark).apply {
                visibility = View.GONE
            }

            findViewById<TextView>(R.id.remarkTv).apply {
                setTextColor(Color.parseColor("#FF00A8FF"))
            }
        } else {
            findViewById<TextView>(R.id.nickNameTv).apply {
                text = DisplayNameUtil.ellipsizeWithLimit(newRemake, MAX_SHOW_NICKNAME_LENGTH)
            }
            findViewById<TextView>(R.id.remarkTv).apply {
                text = getString(R.string.friend_profile_nick_name, DisplayNameUtil.ellipsizeWithLimit(friend!!.nickName, MAX_SHOW_NICKNAME_LENGTH))
            }

            findViewById<ImageView>(R.id.editor_remark).apply {
                visibility = View.VISIBLE
            }

            findViewById<TextView>(R.id.remarkTv).apply {
                setTextColor(Color.parseColor("#62000000"))
            }
        }
    }

    private fun updatePrivacyIcon(friend: UserInfo3) {
        val privacy = friend.privacy
        // A disable entry hides the friend when expireAt is in the future or equals 0, and the
        // hiding icon wins over any mode. An expired entry is cleared from the friend's privacy,
        // and the icon then follows the mode. For example, expireAt = now − 1000 with mode "FUZZY"
        // shows the fuzzy icon.
        val hidingInfo = privacy.disable
        if (hidingInfo != null) {
            if (hidingInfo.expireAt > System.currentTimeMillis() || hidingInfo.expireAt == 0L) {
                privacyIcon!!.setImageResource(R.drawable.pop_menu_privacy_settings_hiding)
                return
            } else {
                privacy.disable = null
            }
        }

        // Any mode other than these two leaves the icon unchanged.
        if (privacy.mode == "ACCURATE") {
            privacyIcon!!.setImageResource(R.drawable.pop_menu_privacy_settings_accurate)
        } else if (privacy.mode == "FUZZY") {
            privacyIcon!!.setImageResource(R.drawable.pop_menu_privacy_settings_fuzzy)
        }
    }

    private fun setTopIcon(icon: ImageView, rid: Int) {
        // The icon is hidden first, so a refresh that drops a slot to 0 also removes the icon
        // shown before.
        icon.visibility = View.GONE
        if (rid > 0) {
            icon.setImageResource(rid)
            icon.visibility = View.VISIBLE
        }
    }

    private fun setFriendCountText(count: Int) {
        findViewById<TextView>(R.id.friendsCountTv).apply {
            text = getString(R.string.friend_profile_friend_count, count)
        }
    }

    private fun setCommonFriendCountText(count: Int) {
        // Zero hides the view entirely instead of printing a zero count.
        if (count == 0) {
            findViewById<TextView>(R.id.commonFriendCountTv).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.commonFriendCountTv).apply {
                visibility = View.VISIBLE
                text = getString(R.string.friend_profile_common_friend_count, count)
            }
        }
    }

    private fun showContent() {
        // The common-friend text is left as is here; only the friend count and the list are
        // revealed.
        findViewById<TextView>(R.id.friendsCountTv).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE

        findViewById<CircleLoadingView>(R.id.loading_iv).stop()
        findViewById<View>(R.id.loading_layout).visibility = View.GONE
    }

    private fun showUpdateRemarkDialog() {
        InputDialog(this).apply {
            // Unchanged remarks are ignored. Any real change is saved with a remote sync and
            // counted in stats. The dialog closes in both cases.
            onConfirm = { newRemark, _ ->
                if (!isSameRemark(newRemark)) {
                    updateRemark(newRemark, true)
                    reportRemarkStat(newRemark)
                }

                dismiss()
            }
            // The dialog opens with the friend record's stored remark, not the cached remark
            // field.
            setInitialText(friend!!.remark)
            setTitle(R.string.add_remark_title)
            setOkText(R.string.confirm)
            setCancelText(R.string.cancel)
            show()
            // The keyboard is requested after show(), once the dialog is on screen.
            showKeyboard()
        }
    }

    private fun isSameRemark(newRemark: String?): Boolean {
        // Null and "" count as equal. Otherwise the cached remark must be non-empty and equal: ""
        // vs "b" gives false, "a" vs "a" gives true.
        return if (TextUtils.isEmpty(remark) && TextUtils.isEmpty(newRemark)) {
            true
        } else {
            !TextUtils.isEmpty(remark) && remark == newRemark
        }
    }

    private fun reportRemarkStat(newRemake: String?) {
        // The three labels mean adding (the old remark was empty), clearing (the new one is empty)
        // and changing. This runs before the server answers, so remark still holds the old value.
        if (TextUtils.isEmpty(remark)) {
            StatSdk.trackPageEventWithContent(StatConstants.Pages.FRIEND_PROFILE, StatConstants.FriendProfile.UPDATE_REMARK, "添加备注")
        } else {
            if (TextUtils.isEmpty(newRemake)) {
                StatSdk.trackPageEventWithContent(StatConstants.Pages.FRIEND_PROFILE, StatConstants.FriendProfile.UPDATE_REMARK, "清除备注")
            } else {
                StatSdk.trackPageEventWithContent(StatConstants.Pages.FRIEND_PROFILE, StatConstants.FriendProfile.UPDATE_REMARK, "修改备注")
            }
        }
    }

    private fun updateRemark(newRemark: String, isNeedSyncRemote: Boolean) {
        // The update is optimistic. The local store and the title change before the server
        // replies.
        FriendManager.updateRemark(friendUid, newRemark)
        updateNickName(newRemark)
        if (isNeedSyncRemote) {
            FriendManager.updateFriendRemark2(FriendRemarkBean().apply {
                remark = newRemark
                uid = friendUid
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // On a false reply or an error, the page reverts to the last confirmed
                        // remark with isNeedSyncRemote = false, so the revert does not call the
                        // server again. Example: remark "Al", new "Bob" rejected, title goes back
                        // to "Al". The cache moves to newRemark only on success.
                        if (!it) {
                            updateRemark(remark, false)
                            BaseToast(this@FriendProfileActivity).apply {
                                setContentView(R.layout.toast_alert, "服务器错误，修改失败")
                                show()
                            }
                        } else {
                            remark = newRemark
                        }

                    }, {
                        updateRemark(remark, false)
                        BaseToast(this@FriendProfileActivity).apply {
                            setContentView(R.layout.toast_alert, "服务器错误，修改失败")
                            show()
                        }
                    })
        }
    }

    private fun showConfirmDeleteDialog() {
        // The dialog is built once. Its title and listener are set again on each show, so the
        // title uses whatever name nickNameTv shows now (remark or nickname).
        if (deleteDialog == null) {
            deleteDialog = PlainTextDialog2().apply {
                setOkText(this@FriendProfileActivity.getString(R.string.confirm_delete))
                setDesc(this@FriendProfileActivity.getString(R.string.confirm_delete_desc))
                setCancelText(this@FriendProfileActivity.getString(R.string.cancel))
                highlightButtons = true
            }
        }
        deleteDialog!!.setTitle(String.format(getString(R.string.confirm_delete_friend), findViewById<TextView>(R.id.nickNameTv).text))
        deleteDialog!!.setListener { _, which ->
            if (which == DialogInterface.BUTTON_POSITIVE) deleteFriend(friendUid)
        }
        deleteDialog!!.showSafely(supportFragmentManager)
    }

    private fun deleteFriend(friendUid: String) {
        DaltaviaLog.verbose(TAG, "delete friend : $friendUid")

        // The loading dialog is dismissed in both outcomes. An error only closes it and leaves the
        // page open.
        val dialog = CommonDialogs.showLoadingDialog(this@FriendProfileActivity, R.string.deleting, true)

        FriendManager.deleteFriend(friendUid)!!
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    dialog.dismiss()

                    // The local friend is removed only after the server confirms the delete. The
                    // page then broadcasts the uid and closes without popping the track stack.
                    FriendManager.removeFriend(friendUid, false)

                    // show success toast
                    BaseToast(this@FriendProfileActivity).apply {
                        setContentView(R.layout.toast_done, "删除成功")
                        show()
                    }

                    broadcastDeleteFriend(friendUid)
                    finish()

                }, {
                    dialog.dismiss()
                })
    }

    private fun showConfirmDialog() {
        // The tip-off confirmation is built once, and its listener is fixed at creation.
        // Confirming opens the reason picker.
        if (tipOffDialog == null) {
            tipOffDialog = PlainTextDialog2().apply {
                setTitle(this@FriendProfileActivity.getString(R.string.tip_off_dialog_title))
                setOkText(this@FriendProfileActivity.getString(R.string.confirm))
                setCancelText(this@FriendProfileActivity.getString(R.string.cancel))
                setListener { _, which ->
                    if (which == DialogInterface.BUTTON_POSITIVE) showPrivacyDialog()
                }
            }
        }

        tipOffDialog!!.showSafely(supportFragmentManager)
    }

    private fun showPrivacyDialog() {
        if (privacyDialog == null) {
            privacyDialog = TipOffReasonDialog().apply {
                // The chosen reason index becomes tipOffType, which tipOffFriend sends as the
                // report type. Each pick resets the title to the plain nickname, shows a progress
                // toast and starts collecting the chat.
                reasonCallback = { pos ->
                    tipOffType = pos
                    tipOffType?.apply {
                        findViewById<TextView>(R.id.nickNameTv).apply {
                            text = DisplayNameUtil.ellipsizeWithLimit(friend!!.nickName, MAX_SHOW_NICKNAME_LENGTH)
                        }
                        BaseToast(this@FriendProfileActivity).apply {
                            setContentView(R.layout.toast_info, "正在获取聊天内容，请稍后…")
                            show()
                        }
                        prepareContentAndThenTipOff()
                    }

                    privacyDialog!!.dismiss()
                }
            }
        }

        privacyDialog!!.showSafely(supportFragmentManager)
    }

    private fun prepareContentAndThenTipOff() {
        // The report content comes from the local one-to-one conversation with this friend.
        val friConv = TIMManager.getInstance().getConversation(TIMConversationType.C2C, friendUid)

        com.here.chat.logic.manager.IMSDKManager.getLocalMessages(friConv.getConversationExt(), 20, null, { messages, _, _ ->
            val tipOffContent = TipOffContent()
            messages.forEach {
                tipOffContent.appendMessage(it)
            }

            // close() runs after every message is appended and before toString(), which produces
            // the text sent with the report.
            tipOffContent.close()

            tipOffFriend(tipOffContent.toString())
        }, { _, _, _ ->
            tipOffType = 0
            DaltaviaLog.error(TAG, "fetch msg exception")
        }, true)
    }

    private fun tipOffFriend(chatContent: String?) {
        DaltaviaLog.debug(TAG, "tipOffFriend: type=$tipOffType")

        // Each report carries the uid, the chosen type, the current time and the collected chat
        // text. A success gets no feedback, while a failure is logged and shown as a toast.
        TipOffBean().apply {
            uid = friendUid
            type = tipOffType
            flagTime = System.currentTimeMillis()
            content = chatContent
            FriendManager.tipOffFriend(this)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                    }, {
                        DaltaviaLog.error(TAG, ".........fail to tip off: $tipOffType")

                        BaseToast(this@FriendProfileActivity).apply {
                            setContentView(R.layout.toast_fail, "未知错误，举报失败")
                            show()
                        }
                    })
        }
    }

    override fun finish() {
        // The same exit animation runs for every finish path, including after a delete and in
        // exitPage.
        super.finish()
        overridePendingTransition(R.anim.ac_null, R.anim.ac_slide_right_out)
    }

    /**
     * Created lazily in initContent for friends found locally who are not robots. It stays null
     * otherwise.
     */
    private var popupWindow: PopupWindow? = null
    private var privacyIcon: ImageView? = null

    private var friendUid: String = ""
    /**
     * The last remark known to match the server (or the stored one at open). It is used for
     * comparisons and rollbacks.
     */
    private var remark: String = ""

    private var friendsAdapter: OthersFriendsAdapter? = null
    private var friend: UserInfo3? = null

    private var privacyDialog: TipOffReasonDialog? = null
    private var tipOffDialog: PlainTextDialog2? = null
    private var deleteDialog: PlainTextDialog2? = null
    private var isFromHome: Boolean = false

    /**
     * -1 until a reason is picked, and reset to 0 when collecting messages fails.
     */
    private var tipOffType: Int = -1
    private var startTime: Long = -1L

    /**
     * Refreshes the top slots only for updates about this friend. It is a field so the same
     * instance can be removed in onDestroy.
     */
    private val faceTopListener: (String) -> Unit = { uid ->
        DaltaviaLog.verbose(TAG, "OnFaceTopUpdateListener")
        if (!TextUtils.isEmpty(uid) && uid == friendUid) {
            initFaceTop()
        }
    }

    companion object {
        val TAG = FriendProfileActivity::class.java.simpleName!!
        var KEY_FRIEND_UID = "key_friend_uid"
        var deleteFriendAction = "com.here.chat.ACTION_DELETE_FRIEND"
        var keyIsFromHome = "key_is_from_home"

        private val MAX_SHOW_NICKNAME_LENGTH = 9

        /**
         * Writes the three extras that initContent reads. Both flags default to false.
         */
        fun start(uid: String, content: Context, isFromSkipTrackManager: Boolean = false, isFromHome: Boolean = false) {
            val intent = Intent(content, FriendProfileActivity::class.java).apply {
                putExtra(KEY_FRIEND_UID, uid)
                putExtra("key_is_from_skip_track_manager", isFromSkipTrackManager)
                putExtra(keyIsFromHome, isFromHome)
            }
            content.startActivity(intent)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters the listener added in initContent, so FaceManager stops calling back into a
        // destroyed activity.
        FaceManager.removeFaceTopListener(faceTopListener)
    }
}
