/*
 * Collects a phone number, groups its digits as the user types and validates the number once
 * eleven digits are present. A TextWatcher rebuilds the text with spaces after the third and
 * seventh digits, for example "138 1234 5678". It writes the result back and moves the cursor to
 * where the edit happened. At 13 characters it calls validatePhoneNumber. A valid number opens
 * PhoneVerifyActivity and closes this screen. An invalid one shows a dialog that clears the field
 * and reopens the keyboard when it is dismissed.
 */
package com.here.chat.ui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager

import com.here.chat.R
import com.here.chat.stat.StatConstants
import com.here.chat.stat.StatSdk
import com.here.chat.ui.dialog.CommonDialogs
import kotlinx.android.synthetic.main.activity_phone_reg.*

import java.util.regex.Pattern

class PhoneRegisterActivity : BaseActivity() {

    override fun initContent(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_phone_reg)
        setTransparentStatusBar()
        text_write_phone_des_tv.text = String.format(getString(R.string.write_phone_number_des), "\uD83D\uDC6B")
        phone_number_et.addTextChangedListener(phoneNumberWatcher)
        // An exposure event is sent each time the content is set up.
        StatSdk.trackPageEventWithContent(StatConstants.Pages.PHONE_INPUT, StatConstants.PhoneInput.EXPOSURE, "输入手机号码页面曝光")
    }

    private val phoneNumberWatcher = object : TextWatcher {

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            if (s == null || s.isEmpty()) {
                return
            }
            var numStr: StringBuilder = java.lang.StringBuilder()

            // Spaces are dropped except at indexes 3 and 8 of the incoming text. When the rebuilt
            // text reaches length 4 or 9 without ending in a space, a space is inserted before its
            // last character.
            for (i in 0..s.length - 1) {
                if ((i != 3 && i != 8 && s[i] === ' ')) {
                    continue
                } else {
                    numStr.append(s[i])
                    if ((numStr.length == 4 || numStr.length == 9) && numStr[numStr.length - 1] !== ' ') {
                        numStr.insert(numStr.length - 1, ' ')
                    }
                }
            }
            // When the text was regrouped, the cursor index starts just past the edit. Typing
            // "1381" gives "138 1" with start 3; the character at 3 is a space and before is 0, so
            // the index goes to 5, the end. Deleting the "3" from "138 1234" gives "18 1234",
            // which is rebuilt as "181 234" with start 1 and before 1, so the index becomes 1.
            if (numStr.toString() != s.toString()) {
                var index = start + 1
                if (start < numStr.length && numStr[start] === ' ') {
                    if (before == 0) {
                        index++
                    } else {
                        index--
                    }
                } else {
                    if (before == 1) {
                        index--
                    }
                }
                phone_number_et.setText(numStr.toString())
                // The index is clamped so a deletion at the start or a shortened text cannot put
                // the cursor out of range.
                phone_number_et.setSelection(index.coerceIn(0, numStr.length))
                // setText re-enters this watcher with the rewritten text, which validates it there.
                return
            }

            // Only eleven digits with both separators produce 13 characters.
            if (numStr.length == 13) {
                validatePhoneNumber(this@PhoneRegisterActivity, numStr.toString())
            }
        }

        override fun afterTextChanged(s: Editable) {
        }
    }

    companion object {
        fun validatePhoneNumber(activity: PhoneRegisterActivity, phoneNumber: String) {
            val error = activity.getString(R.string.error_phone_number_invalid)
            // Spaces are removed before matching: the number must be 11 digits, start with 1, and
            // have a second digit from 3 to 9. The intent extra still carries the spaced form.
            if (!Pattern.compile("^1([3456789][0-9])\\d{8}$").matcher(phoneNumber.replace(" ", "")).matches()) {
                if (!TextUtils.isEmpty(error)) {

                    CommonDialogs.showOkDialog(activity, error).setOnDismissListener(DialogInterface.OnDismissListener {
                        // Clearing the field re-enters the watcher, which returns early on empty
                        // text.
                        activity.phone_number_et.setText("")
                        activity.phone_number_et.requestFocus()
                        showKeyboard(activity, activity.phone_number_et)
                    })

                }
            } else {
                StatSdk.trackPageEvent(StatConstants.Pages.PHONE_INPUT, StatConstants.PhoneInput.INPUT_FINISH)
                val intent = Intent(activity, PhoneVerifyActivity::class.java)
                intent.putExtra(PhoneVerifyActivity.phoneNumberKey, phoneNumber)
                activity.startActivity(intent)
                activity.overridePendingTransition(R.anim.ac_slide_right_in, R.anim.ac_slide_left_out)
                activity.finish()
            }
        }

        private fun showKeyboard(activity: PhoneRegisterActivity, view: View) {
            val imm = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            // SHOW_FORCED asks the input method to show the keyboard even without an explicit user
            // request.
            imm.showSoftInput(view, InputMethodManager.SHOW_FORCED)
        }

    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
