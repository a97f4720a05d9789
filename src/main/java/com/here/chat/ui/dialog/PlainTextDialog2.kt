/*
 * Shows a bottom text dialog. Its title, description, button labels and click callback are stored
 * by setters and applied only in onViewCreated, so they must be set before the dialog is shown. An
 * empty text hides its view. When exactly one button remains, it gets the single-button bottom
 * background. Either button dismisses the dialog and then reports BUTTON_POSITIVE or
 * BUTTON_NEGATIVE to the listener.
 */
package com.here.chat.ui.dialog

import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.here.chat.R
import com.zhy.autolayout.utils.AutoUtils

class PlainTextDialog2 : BaseBottomDialog() {

    /**
     * When true, the yes button gets the normal color list and the no button the highlight color
     * list, replacing the layout's text colors.
     */
    @JvmField
    var highlightButtons: Boolean = false

    private var title: String? = null
    private var desc: String? = null
    private var okText: String? = null
    private var cancelText: String? = null

    private var listener: ((DialogInterface, Int) -> Unit)? = null

    override fun getLayoutId(): Int {
        return R.layout.dialog_fragment_plaintext
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val window = dialog!!.window!!
        AutoUtils.auto(window.decorView)
        var showYes = true
        var showNo = true
        // TextUtils.isEmpty is true for both null and "", so a description that was never set
        // hides the view.
        if (TextUtils.isEmpty(desc)) {
            (view!!.findViewById<View>(R.id.dialog_desc) as TextView).visibility = View.GONE
        } else {
            (view!!.findViewById<View>(R.id.dialog_desc) as TextView).text = desc
            (view!!.findViewById<View>(R.id.dialog_desc) as TextView).visibility = View.VISIBLE
        }
        (view!!.findViewById<View>(R.id.dialog_title) as TextView).text = title

        // The same null-or-empty check decides each button, and the flags it leaves drive the
        // single-button styling below.
        if (!TextUtils.isEmpty(okText)) {
            (view!!.findViewById<View>(R.id.dialog_btn_yes) as TextView).text = okText
            (view!!.findViewById<View>(R.id.dialog_btn_yes) as TextView).visibility = View.VISIBLE
        } else {
            showYes = false
            (view!!.findViewById<View>(R.id.dialog_btn_yes) as TextView).visibility = View.GONE
        }
        if (!TextUtils.isEmpty(cancelText)) {
            (view!!.findViewById<View>(R.id.dialog_btn_no) as TextView).text = cancelText
            (view!!.findViewById<View>(R.id.dialog_btn_no) as TextView).visibility = View.VISIBLE
        } else {
            showNo = false
            (view!!.findViewById<View>(R.id.dialog_btn_no) as TextView).visibility = View.GONE
        }

        // Only the yes button is visible: it takes the single-button background, and
        // view_line_divider is hidden.
        if (showYes && !showNo) {
            (view!!.findViewById<View>(R.id.dialog_btn_yes) as TextView).setBackgroundResource(R.drawable.selector_bg_dialog_bottom_btn)
            view!!.findViewById<View>(R.id.view_line_divider).visibility = View.GONE
        }
        // Only the no button is visible: it gets the same background, but the divider's visibility
        // is left unchanged.
        if (showNo && !showYes) {
            (view!!.findViewById<View>(R.id.dialog_btn_no) as TextView).setBackgroundResource(R.drawable.selector_bg_dialog_bottom_btn)
        }
        if (highlightButtons) {
            (view!!.findViewById<View>(R.id.dialog_btn_yes) as TextView).setTextColor(resources.getColorStateList(R.color.dialog_text_color_normal))
            (view!!.findViewById<View>(R.id.dialog_btn_no) as TextView).setTextColor(resources.getColorStateList(R.color.dialog_text_color_highlight))
        }
        (view!!.findViewById<View>(R.id.dialog_btn_yes) as TextView).setOnClickListener {
            // dismiss is called first, then the listener, if set, receives the fragment's Dialog
            // and the button constant.
            dismiss()
            listener?.invoke(dialog!!, DialogInterface.BUTTON_POSITIVE)
        }
        (view!!.findViewById<View>(R.id.dialog_btn_no) as TextView).setOnClickListener {
            dismiss()
            listener?.invoke(dialog!!, DialogInterface.BUTTON_NEGATIVE)
        }
    }

    fun setTitle(title: String) {
        this.title = title
    }

    fun setDesc(desc: String) {
        this.desc = desc
    }

    fun setOkText(btnText: String) {
        okText = btnText
    }

    fun setCancelText(text: String) {
        cancelText = text
    }

    fun setListener(listener: (DialogInterface, Int) -> Unit) {
        this.listener = listener
    }

}
