package com.here.chat.ui.dialog

import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.FragmentManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.here.chat.R
import com.here.chat.common.hereapi.ApiService
import com.here.chat.common.hereapi.bean.AddFriendReq
import com.here.chat.common.support.ApiClient2
import com.here.chat.logic.login.LoginManager
import com.here.chat.util.ErrorHandler
import com.here.chat.util.ToastUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Bottom dialog that sends a friend request (POST relation/add) with an editable intro text, and
 * records how the user was found (source and its label). Callers name its setter and success
 * listener in several ways; each listener hears the success.
 */
class AddFriendDialog : BaseBottomDialog() {
    private var nickName: String? = null
    private var uid: String? = null
    private var source = 0
    private var sourceLabel: String? = null
    private var phoneHash: String? = null
    var addSuccessListener: ((String) -> Unit)? = null
    var applySuccessListener: (() -> Unit)? = null
    var onApplied: (() -> Unit)? = null
    var callback: (() -> Unit)? = null
    var onSuccess: (() -> Unit)? = null
    var dismissListener: (() -> Unit)? = null

    override fun getLayoutId(): Int = R.layout.dialog_add_friend

    fun setData(nickName: String?, uid: String?, source: Int, sourceLabel: String?, phoneHash: String?) {
        this.nickName = nickName
        this.uid = uid
        this.source = source
        this.sourceLabel = sourceLabel
        this.phoneHash = phoneHash
    }

    fun setFriendInfo(nickName: String?, uid: String?, source: Int, sourceLabel: String?, phoneHash: String?) =
            setData(nickName, uid, source, sourceLabel, phoneHash)

    fun setInfo(nickName: String?, uid: String?, source: Int, sourceLabel: String?, phoneHash: String?) =
            setData(nickName, uid, source, sourceLabel, phoneHash)

    fun show(fragmentManager: FragmentManager) = showSafely(fragmentManager)

    fun showDialog(fragmentManager: FragmentManager) = showSafely(fragmentManager)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.add_friend_name_tv).text = nickName
        val introEt = view.findViewById<EditText>(R.id.add_friend_intro_et)
        introEt.setText(LoginManager.getNickName())
        view.findViewById<View>(R.id.add_friend_cancel_tv).setOnClickListener { dismiss() }
        view.findViewById<View>(R.id.add_friend_send_tv).setOnClickListener { send(it, introEt.text.toString().trim()) }
    }

    private fun send(button: View, intro: String) {
        button.isEnabled = false
        val req = AddFriendReq()
        req.uid = uid!!
        req.type = source
        req.desc = sourceLabel ?: ""
        req.intro = intro
        ApiClient2.createService(ApiService::class.java).addFriend(req)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    addSuccessListener?.invoke(intro)
                    applySuccessListener?.invoke()
                    onApplied?.invoke()
                    callback?.invoke()
                    onSuccess?.invoke()
                    if (isAdded) dismiss()
                }, { e ->
                    button.isEnabled = true
                    ToastUtil.showShort(ErrorHandler.getErrorMessage(e, button.context, R.string.error_network_problem))
                })
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        dismissListener?.invoke()
    }
}
