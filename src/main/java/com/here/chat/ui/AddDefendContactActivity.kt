package com.here.chat.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import android.view.View
import android.widget.EditText
import com.here.chat.R
import com.here.chat.logic.manager.GuardManager
import com.here.chat.logic.manager.GuardManager.GuardType
import com.here.chat.util.ErrorHandler
import com.here.chat.util.ToastUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Sets the guard's emergency contact (typed, or picked from the phone book with the contacts
 * permission, request code 4). Started from the guard start screen with a guard type and
 * duration, it starts that guard once the contact is saved.
 */
class AddDefendContactActivity : BaseActivity(), BaseActivity.EntranceMarker {
    override fun initContent(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_add_defend_contact)
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        GuardManager.getEmergencyContactInfo()?.data?.let {
            findViewById<EditText>(R.id.contact_name_et).setText(it.name)
            findViewById<EditText>(R.id.contact_phone_et).setText(it.phoneNumber)
        }
        findViewById<View>(R.id.pick_contact_tv).setOnClickListener { ContactPermissionHelper.requestContactPermission(this) }
        findViewById<View>(R.id.save_contact_tv).setOnClickListener { save() }
    }

    fun onContactsPermissionGranted() {
        startActivityForResult(Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), PICK_CONTACT)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        ContactPermissionHelper.handleContactPermissionResult(this, requestCode, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode != PICK_CONTACT || resultCode != Activity.RESULT_OK || uri == null) return
        contentResolver.query(uri, arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER), null, null, null)?.use {
            if (it.moveToFirst()) {
                findViewById<EditText>(R.id.contact_name_et).setText(it.getString(0))
                findViewById<EditText>(R.id.contact_phone_et).setText(it.getString(1)?.replace(" ", ""))
            }
        }
    }

    private fun save() {
        val name = findViewById<EditText>(R.id.contact_name_et).text.toString().trim()
        val phone = findViewById<EditText>(R.id.contact_phone_et).text.toString().trim()
        if (name.isEmpty() || phone.isEmpty()) {
            ToastUtil.showStringRes(R.string.status_cust_emergency_contact_error)
            return
        }
        val type = intent.getStringExtra(KEY_GUARD_TYPE)
        val duration = intent.getIntExtra(KEY_DURATION, 0)
        GuardManager.saveEmergencyContact(name, phone)
                .flatMap { GuardManager.startGuardMode2(GuardType.valueOf(type ?: return@flatMap io.reactivex.Observable.just(Any())), duration) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (type != null) {
                        startActivity(Intent(this, DefendMapActivity::class.java).putExtra("key_is_start", true))
                    }
                    finish()
                }, { ToastUtil.showShort(ErrorHandler.getErrorMessage(it, this, R.string.error_network_problem)) })
    }

    companion object {
        private const val PICK_CONTACT = 1
        private const val KEY_GUARD_TYPE = "key_guard_type"
        private const val KEY_DURATION = "key_duration"

        @JvmStatic
        fun start(activity: Activity, guardTypeName: String, durationSeconds: Int) {
            activity.startActivity(Intent(activity, AddDefendContactActivity::class.java)
                    .putExtra(KEY_GUARD_TYPE, guardTypeName).putExtra(KEY_DURATION, durationSeconds))
        }

        @JvmStatic
        fun onContactsPermissionDenied() {
            ToastUtil.showStringRes(R.string.can_not_import_contacts_desc)
        }
    }
}
