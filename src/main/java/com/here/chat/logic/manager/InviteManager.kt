/*
 * Detects friend invite codes copied to the clipboard or scanned from a QR code, looks up the
 * inviting user through the API and shows an add-friend dialog on the top activity.
 * createInitObservable registers foregroundListener on an IO thread, then checks the clipboard
 * once the stream ends. After that, each return to the foreground by a logged-in user checks it
 * again. Clipboard text must be WH, then 12 alphanumerics, then one uppercase letter. On a
 * successful lookup the clipboard is cleared, and showAddFriendDialog turns away self-invites and
 * existing friends. createInviteLink builds outgoing links in the same WH form.
 */
package com.here.chat.logic.manager

import android.content.ClipboardManager
import android.content.Context
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import com.here.chat.R
import com.here.chat.common.hereapi.ApiService
import com.here.chat.common.hereapi.bean.ApiResponse
import com.here.chat.common.hereapi.bean.UserInfo3
import com.here.chat.common.support.ApiClient2
import com.here.chat.common.support.StartupGate
import com.here.chat.logic.login.LoginManager
import com.here.chat.stat.StatConstants
import com.here.chat.stat.StatSdk
import com.here.chat.ui.dialog.SearchFriendResultDialog
import com.here.chat.util.ErrorHandler
import com.here.chat.util.ToastUtil
import com.daltavia.utils.DaltaviaLog
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.net.URLEncoder
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

object InviteManager {

    private val tag: String = InviteManager::class.java.simpleName
    private val shareScheme = "nordador"
    private val shareDomain = "xyz.nordador"
    private val invitePath = "invite"
    private val codeParam = "code"

    private var pendingShare = ""

    /**
     * Each typeName is the single letter appended after the invite code in a link, and
     * parseShareCodeType reads it back as the code's last character.
     */
    enum class ShareCodeType(var typeName: String) {
        NONE(""),
        ADD("A"),
        LOCATION("L"),
        QR("Q"),
        EMOJI("E"),
        PEEK("G"),
        PROTECT("P")
    }

    /**
     * The current user's own uid and existing friends get a toast and a stat event and stop here.
     * Otherwise the type is recorded, and the dialog is shown only when the top activity is live
     * and is an AppCompatActivity, so that supportFragmentManager exists.
     */
    fun showAddFriendDialog(user: UserInfo3, type: ShareCodeType, sourceType: Int) {
        val context = StartupGate.getInstance().context
        if (user.uid == LoginManager.getUid()) {
            ToastUtil.showLong(context.getString(R.string.invite_can_add_self_friend))
            StatSdk.trackPageEventWithContent(StatConstants.Pages.ADD_FRIEND_BY_SHARE_CODE, StatConstants.AddFriendByShareCode.CHECKED_SHARE_CODE, "异常: 不可添加")
            return
        } else if (FriendManager.isFriend(user.uid)) {
            ToastUtil.showLong(context.getString(R.string.invite_had_been_friends, user.nickName))
            StatSdk.trackPageEventWithContent(StatConstants.Pages.ADD_FRIEND_BY_SHARE_CODE, StatConstants.AddFriendByShareCode.CHECKED_SHARE_CODE, "异常: 不可添加")
            return
        }
        StatSdk.trackPageEventWithContent(StatConstants.Pages.ADD_FRIEND_BY_SHARE_CODE, StatConstants.AddFriendByShareCode.CHECKED_SHARE_CODE, "邀请码类型 (${type.typeName})")

        val ac = InitManager.getTopActivity()
        if (ac!= null && !ac.isFinishing){
            (ac as? AppCompatActivity)?.apply {
                val dialog = SearchFriendResultDialog()
                dialog.setFriendInfo(user.nickName, user.headImgUrl, user.uid, sourceType, user.phoneHash, type)
                dialog.show(supportFragmentManager, "invite_add_fiend")
            }
        } else {
            DaltaviaLog.debug(tag, "top activity is null or is finishing not popup")
        }
    }


    fun checkClipboardText(text: String, cmb: ClipboardManager) {
        handleInviteCode(text, cmb)
    }

    /**
     * A true flag checks the clipboard, but only while a user is logged in. A false flag is
     * ignored.
     */
    val foregroundListener: (isForeground: Boolean) -> Unit = {
        if (it) {
            if (LoginManager.isLoggedIn()) {
                checkClipboardOnStart()
            }
        }
    }

    /**
     * Nothing runs until the caller subscribes. The callable runs on an IO thread, and doFinally
     * runs after the stream ends, so the first clipboard check always follows listener
     * registration.
     */
    fun createInitObservable(): Observable<Any> {
        return Observable.fromCallable(InitCallable)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(InitFinally)
    }



    /**
     * The code is URL-encoded and then wrapped as /WH + code + type letter. For example,
     * inviteCode ab12CD34ef56 with QR gives inviteLink + "/WHab12CD34ef56Q". A null data field
     * throws inside flatMap and reaches the subscriber as an error.
     */
    fun createInviteLink(type: InviteManager.ShareCodeType): Observable<String> {
        return ApiClient2.createService(ApiService::class.java)
                .getInviteLink()
                .flatMap {
                    val inviteCodeParam = URLEncoder.encode(it.data!!.inviteCode, "UTF-8")
                    val strParam = "/WH${inviteCodeParam}${type.typeName}"
                    val inviteUrl = "${it.data!!.inviteLink}${strParam}"
                    DaltaviaLog.verbose(tag, "inviteUrl = " + inviteUrl)
                    Observable.just(inviteUrl)
                }
    }

    fun getInviteTitle(name: String, context: Context): String {
        return context.getString(R.string.invite_friend_title, name)
    }

    fun getInviteSubhead(context: Context): String {
        return context.getString(R.string.invite_friend_subhead)
    }




    /**
     * InviteInfoMapper unwraps the response data into a one-item stream.
     */
    private fun fetchFriendInfo(inviteCode: String): Observable<UserInfo3> {
        return ApiClient2.createService(ApiService::class.java)
                .getInviteUserInfo(inviteCode)
                .flatMap(InviteInfoMapper)
    }


    private fun handleInviteCode(code: String, cmb: ClipboardManager) {
        // Group 1 captures the 12-character code sent to the server, and the trailing uppercase
        // letter selects the ShareCodeType. For example, WHab12CD34ef56A looks up ab12CD34ef56 as
        // ADD. The anchors reject any surrounding text, so a pasted full link does not match.
        val codePattern = Pattern.compile("^WH([0-9A-Za-z]{12})[A-Z]\$")
        val matcher = codePattern.matcher(code)
        if (!matcher.find()) {
            DaltaviaLog.debug(tag, "not need show")
            return
        }
        fetchFriendInfo(matcher.group(1).toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Clearing the clipboard stops the same code from reopening the dialog on the
                    // next foreground check.
                    cmb.text = ""
                    showAddFriendDialog(it, parseShareCodeType(code), 2)
                }, LogErrorConsumer)
    }

    /**
     * Unlike the clipboard path, the whole scanned code is sent unchanged and the clipboard is
     * left alone. Failures show a toast instead of only being logged. Source type 3 marks this
     * scan path, and 2 marks the clipboard path.
     */
    fun handleScanCode(code: String) {
        fetchFriendInfo(code)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    StatSdk.trackPageEvent(StatConstants.Pages.SCAN_QR_PAGE, StatConstants.ScanQR.GET_INVITE_CODE)
                    showAddFriendDialog(it, InviteManager.parseShareCodeType(code), 3)
                }, ErrorToastConsumer)
    }

    private object InitCallable : Callable<Any> {
        override fun call(): Any {
            DaltaviaLog.debug(tag, "init Thread = " + Thread.currentThread())
            InitManager.addBackgroundListener(foregroundListener)
            return Any()
        }
    }

    private object InitFinally : Action {
        override fun run() {
            DaltaviaLog.debug(tag, "init doFinally Thread = " + Thread.currentThread())
            checkClipboardOnStart()
        }
    }

    private object InviteInfoMapper : Function<ApiResponse<UserInfo3>, Observable<UserInfo3>> {
        override fun apply(it: ApiResponse<UserInfo3>): Observable<UserInfo3> {
            return Observable.just(it.data)
        }
    }



    /**
     * This is the second attempt scheduled by checkClipboardOnStart when the clipboard held blank
     * text. It never reschedules, so each check gets at most one retry.
     */
    private object DelayedClipboardCheck : Consumer<Long> {
        override fun accept(t: Long?) {
            // 延时2s后再检查一次
            val cmb = StartupGate.getInstance().context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            if (cmb.text == null) {
                return
            }
            val content = cmb.text.toString().trim()
            DaltaviaLog.debug(tag, "doTaskForAMoment = $content")
            if (!TextUtils.isEmpty(content)) {
                checkClipboardText(content, cmb)
            }
        }
    }

    private object LogErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable?) {
            DaltaviaLog.logException(tag, t)
        }
    }

    private object ErrorToastConsumer: Consumer<Throwable> {
        override fun accept(it: Throwable?) {
            DaltaviaLog.logException(tag, it)
            val context = StartupGate.getInstance().context
            val msg = context.getString(R.string.error_network_problem)
            // Falls back to the generic network-problem text when ErrorHandler has no more
            // specific message.
            ToastUtil.showShort(ErrorHandler.getErrorMessageOrDefault(it!!, context, msg))
        }
    }

    fun registerForegroundListener() {
        InitManager.removeBackgroundListener(foregroundListener)
    }

    /**
     * Null clipboard content ends the check. Blank content schedules a single recheck after 2000
     * ms on the main thread. Any other trimmed text goes straight to handleInviteCode.
     */
    fun checkClipboardOnStart() {
        val cmb = StartupGate.getInstance().context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        if (cmb.text == null) {
            DaltaviaLog.debug(tag, "cmb.text == null")
            return
        }
        val shareUrl = cmb.text.toString().trim()
        DaltaviaLog.debug(tag, "showAddFriendDialogByShareIfNeed  = $shareUrl")
        if (TextUtils.isEmpty(shareUrl)) {
            // 延时2s后再检查一次
            Observable.timer(2000, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(DelayedClipboardCheck)
        } else {
            handleInviteCode(shareUrl, cmb)
        }
    }

    /**
     * 根据邀请码的最后一个字符解析分享码类型
     *
     * @param code 邀请码
     */
    fun parseShareCodeType(code: String): ShareCodeType {
        DaltaviaLog.debug(tag, "getShareCodeType code = " + code)
        // Only ADD, LOCATION and QR are matched, so any other final character, such as E, yields
        // NONE. Callers pass the whole WH code, so WHab12CD34ef56L gives LOCATION.
        return when {
            code.last().toString() == ShareCodeType.ADD.typeName -> ShareCodeType.ADD
            code.last().toString() == ShareCodeType.LOCATION.typeName -> ShareCodeType.LOCATION
            code.last().toString() == ShareCodeType.QR.typeName -> ShareCodeType.QR
            else -> ShareCodeType.NONE
        }
    }
}
