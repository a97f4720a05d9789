/*
 * Shows a popup offering to accept a pending friend request, then walks the user through accepting
 * it, optionally setting a remark name, and reaching a success state. The popup data comes from
 * ProactivePopupManager.currentPopup when the view is created and is held in msgData for every
 * later step. Accepting calls FriendManager.confirmAddFriend; a recommended name from the contacts
 * or the intro text then leads either to a remark dialog or straight to showAddSuccess. The flags
 * friendAdded and remarkName carry state between these steps and decide how closing and the
 * success text behave.
 */
package com.here.chat.ui.fragment

import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.facebook.drawee.view.SimpleDraweeView
import com.here.chat.R
import com.here.chat.common.hereapi.bean.ApiResponse
import com.here.chat.common.hereapi.bean.FriendRemarkBean
import com.here.chat.common.hereapi.bean.UserInfo3 as FriendsItemBean
import com.here.chat.common.text.DisplayNameUtil
import com.here.chat.logic.manager.ContactsManager
import com.here.chat.logic.manager.FriendManager
import com.here.chat.logic.manager.ProactivePopupManager
import com.here.chat.logic.manager.ProactivePopupManager.PopupMessage
import com.here.chat.stat.StatConstants
import com.here.chat.stat.StatSdk
import com.here.chat.ui.HomeActivity
import com.here.chat.ui.ProactivePopupActivity
import com.here.chat.ui.dialog.InputDialog
import com.here.chat.ui.dialog.PlainTextDialog
import com.here.chat.util.ErrorHandler
import com.here.chat.util.ImageLoader
import com.here.chat.util.ToastUtil
import com.daltavia.utils.DaltaviaLog

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.regex.Pattern

/**
 * 加好友弹层
 */
class AddFriendPopupFragment : DialogFragment() {

    companion object {
        /**
         * Tag used for every debug and exception log in this popup.
         */
        private val LOG_TAG = AddFriendPopupFragment::class.java.simpleName
    }

    lateinit var msgData: PopupMessage
    lateinit var mainView: View
    /**
     * Becomes true only in showAddSuccess; onCloseClicked reads it to skip the "are you sure"
     * dialog once the friend is added.
     */
    private var friendAdded = false
    /**
     * Stays empty unless the remark update succeeds; showAddSuccess then shows this instead of
     * msgData.name.
     */
    private var remarkName = ""

    /**
     * Runs after onCreateView in the fragment lifecycle, so msgData is already initialised when
     * friendUid is read here.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        FriendManager.addRequestAndRecommendUid(msgData.friendUid)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        mainView = inflater?.inflate(R.layout.fragment_add_friend_notification, container, false)!!
        // Reads the shared current popup at view creation; a null currentPopup throws here instead
        // of showing an empty popup.
        msgData = ProactivePopupManager.currentPopup!!
        return mainView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainView.findViewById<TextView>(R.id.requestNameTv).text = DisplayNameUtil.ellipsize(msgData.name)

        mainView.findViewById<TextView>(R.id.mainDescTv).text = String.format(
                getString(R.string.add_friend_notifiction), "")
        // When the intro is empty the subhead shows desc, or "" if that is null; otherwise it
        // shows the formatted intro in the intro colour.
        val blockInfo = msgData.friendInfo!!.content
        if (TextUtils.isEmpty(blockInfo?.intro)) {
            mainView.findViewById<TextView>(R.id.subheadDescTv).text = blockInfo?.desc ?: ""
        } else {
            mainView.findViewById<TextView>(R.id.subheadDescTv).text = getString(
                    R.string.add_friend_popup_intro, blockInfo?.intro ?: ""
            )
            mainView.findViewById<TextView>(R.id.subheadDescTv).setTextColor(
                    context!!.resources.getColor(R.color.add_friend_intro_tv))
        }
        ImageLoader.loadCircleImageResized(mainView.findViewById<SimpleDraweeView>(R.id.friendHeadIconSdv),
                msgData.headImgUrl,
                resources.getDimension(R.dimen.notification_friend_icon).toInt(),
                resources.getDimension(R.dimen.notification_friend_icon).toInt())

        // Accepting hands over to showLoading, which sends the request and drives every later
        // state.
        mainView.findViewById<TextView>(R.id.positiveActionTv).setOnClickListener {
            DaltaviaLog.debug(LOG_TAG, "pass add friend ")
            showLoading()
            StatSdk.trackPageEvent(StatConstants.Pages.ADD_FRIEND_NOTE, StatConstants.AddFriendNote.ACCEPT)
        }

        // Puts the loader, close icon and close handler into their idle state before any request.
        resetIdleViews()
    }

    /**
     * Switches to a busy state: hides accept, disables the close icon and swaps in a no-op close
     * listener so the popup cannot be dismissed mid-request.
     */
    private fun showLoading() {
        mainView.findViewById<TextView>(R.id.positiveActionTv).visibility = View.INVISIBLE
        mainView.findViewById<ImageView>(R.id.negativeActionIv).setImageResource(R.drawable.ic_close_disable)
        val rotation = AnimationUtils.loadAnimation(context, R.anim.rotate_progress_bar)
        mainView.findViewById<ImageView>(R.id.loadingIv).visibility = View.VISIBLE
        rotation.repeatCount = Animation.INFINITE
        rotation.interpolator = LinearInterpolator()
        mainView.findViewById<ImageView>(R.id.loadingIv).startAnimation(rotation)
        mainView.findViewById<ImageView>(R.id.negativeActionIv).setOnClickListener(EmptyClickListener)

        // The network call runs on the IO scheduler; both callbacks run on the main thread because
        // they touch views.
        FriendManager.confirmAddFriend(msgData.friendUid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<ApiResponse<FriendsItemBean>> {
                    // A null context means the fragment is detached, so no view or dialog work is
                    // attempted.
                    if (context == null) return@Consumer
                    resetToIdle()
                    val recommendName = getRecommendRemarkName()
                    // getRecommendRemarkName returns "" when neither the contacts nor the intro
                    // give a name, which skips the remark dialog.
                    if (TextUtils.isEmpty(recommendName)) {
                        DaltaviaLog.debug(LOG_TAG, "addFriend do not need show Remark Edit")
                        showAddSuccess()
                    } else {
                        showRemarkEdit(recommendName!!)
                    }
                }, Consumer<Throwable> {
                    ErrorHandler.reportException(it)
                    // On failure the idle state comes back so the user can retry accept or close;
                    // friendAdded stays false.
                    resetToIdle()
                    val defMsg = context?.getString(R.string.error_confirm_add_friend) ?: ""
                    context?.let { it1 ->
                        ToastUtil.showShort(ErrorHandler.getErrorMessageOrDefault(it, it1, defMsg))
                    }
                })

    }

    /**
     * Pre-fills the recommended name; each button eventually calls showAddSuccess, directly or via
     * updateRemarkName.
     */
    private fun showRemarkEdit(recommendRemarkName: String) {
        val dialog = InputDialog(context!!)
        dialog.setTitle(getString(R.string.dialog_add_friend_remark_name))
        dialog.setYesButtonText(R.string.confirm)
        dialog.setNoButtonText(R.string.cancel)
        dialog.setInputText(recommendRemarkName)

        dialog.listener = { _, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    val inputContent = dialog.inputText.trim()
                    // The trimmed input is cut to 32 bytes, so input that is only whitespace
                    // becomes empty here.
                    val remark: String = DisplayNameUtil.truncateToBytes(inputContent, 32)
                    DaltaviaLog.debug(LOG_TAG, "remark =" + remark)

                    // An empty remark skips the server update and is reported as cleared.
                    if (TextUtils.isEmpty(remark)) {
                        showAddSuccess()
                        reportRemarkStat(recommendRemarkName, remark)
                    } else {
                        reportRemarkStat(recommendRemarkName, remark)
                        updateRemarkName(remark)
                    }
                }
                DialogInterface.BUTTON_NEGATIVE -> {
                    StatSdk.trackPageEvent(StatConstants.Pages.CONFIRM_FRIEND_REMARK_NAME,
                            StatConstants.ConfirmFriendRemarkName.CLOSE)
                    showAddSuccess()
                }
            }
        }
        dialog.show()
    }

    /**
     * Shared no-op listener installed while loading so taps on close do nothing.
     */
    private object EmptyClickListener : View.OnClickListener {
        override fun onClick(v: View?) = Unit
    }

    /**
     * Restores the idle state; the close handler it installs routes through onCloseClicked and
     * then logs the close tap.
     */
    private fun resetIdleViews() {
        mainView.findViewById<ImageView>(R.id.loadingIv).clearAnimation()
        mainView.findViewById<ImageView>(R.id.negativeActionIv).setImageResource(R.drawable.ic_close_chat)
        mainView.findViewById<ImageView>(R.id.loadingIv).visibility = View.GONE
        mainView.findViewById<TextView>(R.id.positiveActionTv).visibility = View.VISIBLE
        mainView.findViewById<ImageView>(R.id.negativeActionIv).setOnClickListener {
            onCloseClicked()
            StatSdk.trackPageEventWithContent(StatConstants.Pages.ADD_FRIEND_NOTE,
                    StatConstants.AddFriendNote.CLOSE,
                    getString(R.string.click_close_btn))
        }
    }

    /**
     * Before the friend is added, closing asks for confirmation: the positive "think again" button
     * only logs and keeps the popup, the negative "confirm" button finishes the host activity.
     * After adding, it finishes at once.
     */
    private fun onCloseClicked() {
        if (!friendAdded) {
            val dialog = PlainTextDialog(context!!)
            dialog.setTitleText(String.format(getString(R.string.dialog_not_want_to_look_location),
                    msgData.name))
            dialog.yesButtonText = dialog.context.getString(R.string.think_again)
            dialog.noButtonText = dialog.context.getString(R.string.confirm)

            dialog.listener = { _, which ->
                if (DialogInterface.BUTTON_POSITIVE == which) {
                    StatSdk.trackPageEventWithContent(StatConstants.Pages.ADD_FRIEND_NOTE,
                            StatConstants.AddFriendNote.CLOSE, getString(R.string.think_again))
                }
                if (DialogInterface.BUTTON_NEGATIVE == which) {
                    StatSdk.trackPageEventWithContent(StatConstants.Pages.ADD_FRIEND_NOTE,
                            StatConstants.AddFriendNote.CLOSE, getString(R.string.click_confirm))
                    activity!!.finish()
                }
            }
            dialog.show()
        } else {
            activity!!.finish()
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the rotation so the infinite animation does not keep running past destruction.
        mainView.findViewById<ImageView>(R.id.loadingIv).clearAnimation()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Sets friendAdded first so a later close skips the confirmation; then it turns the header
     * into the success layout and repurposes the accept button as "go to chat".
     */
    private fun showAddSuccess() {
        friendAdded = true
        mainView.findViewById<TextView>(R.id.requestNameTv).visibility = View.GONE
        mainView.findViewById<ImageView>(R.id.friendIconBgIv).visibility = View.GONE
        mainView.findViewById<RelativeLayout>(R.id.headBg).setBackgroundResource(R.drawable.bg_add_friend_success)
        mainView.findViewById<SimpleDraweeView>(R.id.friendHeadIconSdv).visibility = View.GONE
        mainView.findViewById<TextView>(R.id.subheadDescTv).visibility = View.INVISIBLE
        // Uses the saved remark when present, else the requester's name, both shortened by
        // DisplayNameUtil.ellipsize.
        mainView.findViewById<TextView>(R.id.mainDescTv).text = String.format(
                getString(R.string.add_receive_to_friend),
                if (TextUtils.isEmpty(remarkName)) DisplayNameUtil.ellipsize(msgData.name) else DisplayNameUtil.ellipsize(remarkName))
        mainView.findViewById<TextView>(R.id.positiveActionTv).visibility = View.VISIBLE
        mainView.findViewById<TextView>(R.id.positiveActionTv).text =
                getString(R.string.go_to_chat)
        mainView.findViewById<TextView>(R.id.positiveActionTv).setOnClickListener {
            // Opens HomeActivity with index 0 and the friend's uid, and TYPE_KEY set to 1.
            val intent = HomeActivity.Launcher.createIntent(context!!, 0, msgData.friendUid)
            intent.putExtra(ProactivePopupActivity.TYPE_KEY, 1)
            context!!.startActivity(intent)
        }
    }

    /**
     * 从手机通讯录和用户自我介绍中获取，推荐的好友昵称
     */
    private fun getRecommendRemarkName(): String? {
        // Contacts are matched by the requester's phone hash; a hit wins over anything parsed from
        // the intro.
        val name: String? = ContactsManager.lookupContactName(msgData.phoneHash)
        var recommend = name
        if (TextUtils.isEmpty(name)) {
            //未存本地通讯录，尝试从自我介绍获取
            val pattern = Pattern.compile("(?i)(?:我是|\\b(?:i'm|i am))\\s*(.+) ”")
            // Parses the subhead as onViewCreated set it, that is the formatted intro or desc, not
            // the raw intro field.
            val matcher = pattern.matcher(mainView.findViewById<TextView>(R.id.subheadDescTv).text)
            if (matcher.find()) {
                recommend = matcher.group(1).toString()
            } else {
                DaltaviaLog.debug(LOG_TAG, "getRecommendRemarkName not find")
                // With no contact name and no match this returns "", never null.
                return name ?: ""
            }
        }
        return recommend ?: ""

    }

    /**
     * Sorts the outcome into one of three labels. An empty remark gives "清空". A remark different
     * from the recommendation gives "修改", and an equal one keeps "保留". For example, with "Kai"
     * recommended: "Kai" gives 保留, "Kai2" gives 修改 and "" gives 清空. Comparison is after trim and
     * truncation, so a recommendation over 32 bytes that is kept unchanged still counts as
     * modified.
     */
    private fun reportRemarkStat(recommendName: String?, remark: String?) {
        var type: String = "保留"
        if (!TextUtils.isEmpty(remark)) {
            if (recommendName != remark) {
                type = "修改"
            }
        } else {
            type = "清空"
        }
        StatSdk.trackPageEventWithContent(StatConstants.Pages.CONFIRM_FRIEND_REMARK_NAME,
                StatConstants.ConfirmFriendRemarkName.SUBMIT_APPLICATIONS,
                type)

    }

    /**
     * 更新好友备注名
     * @param remark 新备注名
     */
    private fun updateRemarkName(remark: String) {
        // The bean pairs the new remark with the requester's uid for the server update.
        val remarkBean = FriendRemarkBean()
        remarkBean.remark = remark
        remarkBean.uid = msgData.friendUid
        FriendManager.updateFriendRemark2(remarkBean)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Boolean> {
                    DaltaviaLog.debug(LOG_TAG, "showRemarkNameEdit updateFriendRemark success " + remarkBean.remark)
                    // Stored before showAddSuccess so the success text shows the new remark.
                    remarkName = remarkBean.remark
                    if (context != null) {
                        showAddSuccess()
                    }
                    // The local remark update runs even when the fragment is detached.
                    FriendManager.updateRemark(remarkBean.uid, remarkBean.remark)

                }, Consumer<Throwable> { throwable ->
                    DaltaviaLog.logException(LOG_TAG, throwable)
                    // The friend is already added at this point, so the success state is still
                    // shown, followed by a toast with the error or a network-problem default.
                    if (context != null) {
                        showAddSuccess()
                        ToastUtil.showShort(ErrorHandler.getErrorMessage(
                                throwable, context!!, R.string.error_network_problem))
                    }
                })
    }

    /**
     * Same effect as resetIdleViews; used by both confirmAddFriend callbacks.
     */
    private fun resetToIdle() {
        resetIdleViews()
    }
}
