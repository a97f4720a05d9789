package com.here.chat.ui.dialog

import android.content.Context
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import com.here.chat.R

/**
 * PlainTextDialog with a text field. With onConfirm set, the yes button hands it the trimmed text
 * and leaves dismissing to it; otherwise the listener hears the buttons as in PlainTextDialog.
 */
open class InputDialog(context: Context) : PlainTextDialog(context) {
    private var text: String? = null
    var onConfirm: ((String, InputDialog) -> Unit)? = null
    var inputEnabled = true
    var slogan: String? = null
        set(value) {
            field = value
            if (value != null) setDescription(value)
        }

    override val layoutId: Int
        get() = R.layout.dialog_input

    val inputText: String
        get() = findViewById<EditText>(R.id.dialog_input_et)?.text?.toString() ?: (text ?: "")

    override fun onContentCreated() {
        val input = findViewById<EditText>(R.id.dialog_input_et)
        input.setText(text)
        input.setSelection(input.text.length)
        input.isEnabled = inputEnabled
        if (onConfirm != null) {
            findViewById<TextView>(R.id.dialog_btn_yes).setOnClickListener { onConfirm?.invoke(inputText.trim(), this) }
        }
    }

    fun setInputText(text: String?) {
        this.text = text
        findViewById<EditText>(R.id.dialog_input_et)?.setText(text)
    }

    fun setInitialText(text: String?) = setInputText(text)

    fun setDefaultValue(text: String) = setInputText(text)

    override fun setTitle(title: CharSequence?) = setTitleText(title?.toString() ?: "")

    fun setOkText(resId: Int) = setYesButtonText(resId)

    fun setCancelText(resId: Int) = setNoButtonText(resId)

    fun enableDimAmount(enable: Boolean) {
        if (enable) window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND) else window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
    }

    fun focusInput() {
        findViewById<EditText>(R.id.dialog_input_et)?.requestFocus()
    }

    fun showKeyboard() {
        focusInput()
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .showSoftInput(findViewById<View>(R.id.dialog_input_et), InputMethodManager.SHOW_IMPLICIT)
    }

    /** Called once the dialog is showing. */
    fun afterShow() = showKeyboard()
}
