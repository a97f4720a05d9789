/*
 * Sets the location-share mode for one friend. On open, it marks the friend's current mode,
 * treating an unexpired or zero-expiry disable entry as DISABLE. Tapping an icon sends the chosen
 * mode for the friend's uid through FriendManager.setPrivacy2 on the io scheduler. The hiding icon
 * first opens a PrivacyTimeDialog, and the time picked there is sent with DISABLE. On success
 * onSuccess runs and the dialog closes. On failure a toast appears and the error is reported and
 * logged.
 */
package com.here.chat.ui.dialog

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.here.chat.R
import com.here.chat.common.hereapi.bean.LocationShareState
import com.here.chat.common.hereapi.bean.UserInfo3
import com.here.chat.common.text.CipherKeys
import com.here.chat.logic.manager.FriendManager
import com.here.chat.stat.StatConstants
import com.here.chat.stat.StatSdk
import com.here.chat.ui.PrivacySettingActivity
import com.here.chat.util.ErrorHandler
import com.here.chat.util.ToastUtil
import com.here.chat.view.TimerTextView
import com.daltavia.utils.DaltaviaLog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class PrivacySettingDialog : BaseBottomDialog() {

    /**
     * Must be set before the dialog is shown, because onViewCreated and updatePrivacy dereference
     * it with !!.
     */
    @JvmField
    var friend: UserInfo3? = null
    /**
     * Called on the main thread after a successful update, before the dialog is dismissed.
     */
    @JvmField
    var onSuccess: (() -> Unit)? = null
    override fun getLayoutId(): Int {
        return R.layout.dialog_privacy_setting
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val locationShare = friend!!.privacy
        val expiry = locationShare.disable
        // An expireAt of 0 counts as having no end, so the friend still shows as DISABLE. An
        // expireAt in the past, for example 1000 ms ago, falls through to the else branch.
        if (expiry != null) {
            if (expiry.expireAt > System.currentTimeMillis() || expiry.expireAt == 0L) {
                updateIcons("DISABLE", expiry.expireAt)
            } else {
                // Clears disable on the same privacy object the friend field holds, then shows the
                // friend's plain mode instead.
                locationShare.disable = null
                updateIcons(locationShare.mode, 0L)
            }
        } else {
            updateIcons(locationShare.mode, 0L)
        }


        view!!.findViewById<ImageView>(R.id.privacyIconIv).setOnClickListener {
            // Modes other than DISABLE are always sent with time 0.
            updatePrivacy("ACCURATE", 0L)
            StatSdk.trackPageEventWithContent(StatConstants.Pages.FRIEND_PROFILE, StatConstants.FriendProfile.MODE_UPDATE, getString(R.string.privacy_setting_precise))
        }
        view!!.findViewById<ImageView>(R.id.fuzzyIconIv).setOnClickListener {
            updatePrivacy("FUZZY", 0L)
            StatSdk.trackPageEventWithContent(StatConstants.Pages.FRIEND_PROFILE, StatConstants.FriendProfile.MODE_UPDATE, getString(R.string.privacy_setting_misty))
        }

        view!!.findViewById<ImageView>(R.id.hidingIconIv).setOnClickListener {
            // A new time picker opens through this dialog's fragment manager. This dialog stays
            // open behind it until an update succeeds.
            val privacyTimeDialog = PrivacyTimeDialog()
            privacyTimeDialog.listener = timeSelectListener
            privacyTimeDialog.showSafely(this@PrivacySettingDialog.fragmentManager!!)
            StatSdk.trackPageEventWithContent(StatConstants.Pages.FRIEND_PROFILE, StatConstants.FriendProfile.MODE_UPDATE, getString(R.string.privacy_setting_invisibility))
        }
    }

    /**
     * Created when the object is constructed, so it exists before onViewCreated hands it to the
     * picker. The picked time goes straight to updatePrivacy as the DISABLE expireTime.
     */
    private val timeSelectListener = object : PrivacyTimeDialog.TimeSelectListener2 {
        override fun onTimeSelected(time: Long) {
            DaltaviaLog.debug(PrivacySettingActivity.TAG, "on select time $time")
            updatePrivacy("DISABLE", time)
        }
    }

    /**
     * Sends a one-element list for the current friend's uid. The local named friend shadows the
     * field, so the uid has to be read through this@PrivacySettingDialog.
     */
    private fun updatePrivacy(mode: String, time: Long) {
        val friend = LocationShareState()
        friend.mode = mode
        friend.expireTime = time

        friend.uid = this@PrivacySettingDialog.friend!!.uid

        FriendManager.setPrivacy2(mutableListOf<LocationShareState>(friend))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Any> {
                    onSuccess?.invoke()
                    // A null context means the fragment is no longer attached, so dismiss is
                    // skipped. onSuccess has already run either way.
                    if (context != null) {
                        dismiss()
                    }
                }, Consumer<Throwable> { e ->
                    if (context != null) {
                        // The toast text comes from ErrorHandler, given error_network_problem as
                        // its resource argument. Once the fragment is detached, no toast, report
                        // or log happens.
                        ToastUtil.showShort(ErrorHandler.getErrorMessage(e, requireContext(), R.string.error_network_problem))
                        ErrorHandler.reportException(e)
                        DaltaviaLog.logException(PrivacySettingActivity.TAG, e)
                    }
                })
    }

    private fun updateIcons(mode: String, privacyDate: Long) {
        // Only makes the matching icon and check mark visible and never hides the others. It is
        // called only from onViewCreated. An unknown mode changes nothing.
        when (mode) {
            "DISABLE" -> {
                val imageView = view!!.findViewById<ImageView>(R.id.hidingIconIv)
                imageView.setImageResource(R.drawable.ic_privacy_setting_hiding)
                view!!.findViewById<ImageView>(R.id.select3Iv).visibility = View.VISIBLE
                // A privacyDate of 0 shows no timer. Otherwise the remaining time is formatted: an
                // expiry 90000 ms ahead passes 90000 to formatDuration. The TimerTextView receives
                // the absolute expiry.
                if (privacyDate != 0L) {
                    val text = CipherKeys.formatDuration(privacyDate - System.currentTimeMillis())
                    view!!.findViewById<TimerTextView>(R.id.hidingTimerTv).text = text
                    view!!.findViewById<TimerTextView>(R.id.hidingTimerTv).visibility = View.VISIBLE
                    view!!.findViewById<TimerTextView>(R.id.hidingTimerTv).setExpireTime(privacyDate)
                }
            }

            "ACCURATE" -> {
                val imageView = view!!.findViewById<ImageView>(R.id.privacyIconIv)
                imageView.setImageResource(R.drawable.ic_privacy_setting_accurate)
                view!!.findViewById<ImageView>(R.id.select1Iv).visibility = View.VISIBLE
            }

            "FUZZY" -> {
                val imageView = view!!.findViewById<ImageView>(R.id.fuzzyIconIv)
                imageView.setImageResource(R.drawable.ic_privacy_setting_fuzzy)
                view!!.findViewById<ImageView>(R.id.select2Iv).visibility = View.VISIBLE
            }

        }

    }


}
