/*
 * General message dialog with a title, an optional description and up to two buttons. Setters only
 * store text; onCreate copies it into the layout, hides the description and any button whose text
 * is empty, and restyles a lone button. Both buttons dismiss when dismissOnClick is true and then
 * report BUTTON_POSITIVE or BUTTON_NEGATIVE through the one listener. Subclasses can supply
 * another layoutId and finish their setup in onContentCreated.
 */
package com.here.chat.ui.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import com.here.chat.R

/**
 * 通用提示对话框
 *
 */
open class PlainTextDialog(mContext: Context) : Dialog(mContext, R.style.Theme_Dialog_NordaDor) {

    /**
     * Read only in onCreate, which runs on first show, so the title, description and button texts
     * must be set before then.
     */
    private var title: String? = null
    private var desc: String? = null
    @JvmField
    var yesButtonText: String? = null
    @JvmField
    var noButtonText: String? = null
    val mContext: Context = mContext
    var listener: ((dialog: DialogInterface, which: Int) -> Unit)? = null
    /**
     * When false the buttons only notify the listener and the dialog stays open until something
     * calls dismiss.
     */
    var dismissOnClick = true


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any layout supplied through layoutId must hold the ids looked up below, since each
        // lookup is used without a null check.
        setContentView(layoutId)
        com.zhy.autolayout.utils.AutoUtils.auto(window!!.decorView)
        setCanceledOnTouchOutside(false)

        if (TextUtils.isEmpty(desc)) {
            findViewById<TextView>(R.id.dialog_desc).setVisibility(View.GONE)
        } else {
            findViewById<TextView>(R.id.dialog_desc).text = desc
            findViewById<TextView>(R.id.dialog_desc).setVisibility(View.VISIBLE)
        }
        findViewById<TextView>(R.id.dialog_title).text = title
        var isShowYes = false
        if (!TextUtils.isEmpty(yesButtonText)) {
            findViewById<TextView>(R.id.dialog_btn_yes).text = yesButtonText
            findViewById<TextView>(R.id.dialog_btn_yes).setVisibility(View.VISIBLE)
            isShowYes = true
        } else {
            findViewById<TextView>(R.id.dialog_btn_yes).setVisibility(View.GONE)
        }
        var isShowNo = false
        if (!TextUtils.isEmpty(noButtonText)) {
            findViewById<TextView>(R.id.dialog_btn_no).text = noButtonText
            findViewById<TextView>(R.id.dialog_btn_no).setVisibility(View.VISIBLE)
            isShowNo = true
        } else {
            findViewById<TextView>(R.id.dialog_btn_no).setVisibility(View.GONE)
        }
        // With only the yes button shown it gets the single-button background and
        // view_line_divider is hidden; a lone no button gets the same background.
        if (isShowYes && !isShowNo) {
            findViewById<TextView>(R.id.dialog_btn_yes).setBackgroundResource(R.drawable.selector_bg_dialog_bottom_btn)
            findViewById<View>(R.id.view_line_divider).setVisibility(View.GONE)
        }
        if (isShowNo && !isShowYes) {
            findViewById<TextView>(R.id.dialog_btn_no).setBackgroundResource(R.drawable.selector_bg_dialog_bottom_btn)
        }

        findViewById<TextView>(R.id.dialog_btn_yes).setOnClickListener(PositiveClickListener(this))
        findViewById<TextView>(R.id.dialog_btn_no).setOnClickListener(NegativeClickListener(this))
        onContentCreated()
    }

    open fun onContentCreated() {}

    open val layoutId: Int
        get() = R.layout.dialog_plaintext

    fun setTitleText(title: String) {
        this.title = title
    }

    /**
     * Overrides Dialog.setTitle without calling super, so the window title is untouched and the
     * text goes to the layout's own title view.
     */
    override fun setTitle(titleRes: Int) {
        this.title = mContext.getString(titleRes)
    }

    fun setDescription(desc: String) {
        this.desc = desc
    }

    fun setYesButtonText(btnText: String) {
        this.yesButtonText = btnText
    }

    fun setYesButtonText(resId: Int) {
        this.yesButtonText = mContext.getString(resId)
    }

    fun setNoButtonText(resId: Int) {
        this.noButtonText = mContext.getString(resId)
    }

    /**
     * Works on the live views, so it is usable only after onCreate; disabling clears clickability
     * and colors the text with btn_enable.
     */
    fun setYesButtonEnabled(enable: Boolean) {
        if (!enable) {
            findViewById<TextView>(R.id.dialog_btn_yes).isClickable = false
            findViewById<TextView>(R.id.dialog_btn_yes).setTextColor(mContext.resources.getColor(R.color.btn_enable))
        } else {
            findViewById<TextView>(R.id.dialog_btn_yes).isClickable = true
            findViewById<TextView>(R.id.dialog_btn_yes).setTextColor(mContext.resources.getColor(R.color.dialog_text_color_highlight))
        }
    }

    private class PositiveClickListener(private val dialog: PlainTextDialog) : View.OnClickListener {

        /**
         * Dismisses before notifying, so the listener runs with the dialog already closing.
         */
        override fun onClick(v: View) {
            if (dialog.dismissOnClick) {
                dialog.dismiss()
            }
            if (dialog.listener != null) {
                dialog.listener!!.invoke(dialog, DialogInterface.BUTTON_POSITIVE)
            }
        }
    }

    private class NegativeClickListener(private val dialog: PlainTextDialog) : View.OnClickListener {

        override fun onClick(v: View) {
            if (dialog.dismissOnClick) {
                dialog.dismiss()
            }
            if (dialog.listener != null) {
                dialog.listener!!.invoke(dialog, DialogInterface.BUTTON_NEGATIVE)
            }
        }
    }

}
