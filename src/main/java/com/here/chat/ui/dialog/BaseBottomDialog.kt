/*
 * Shows a dialog fragment full-width at the bottom of the screen. A subclass supplies only a
 * layout id, which is inflated into a new LinearLayout. onCreate sets a title-less style, and
 * onStart sets the window's width, height, gravity and dim. showSafely adds the fragment once
 * under a shared tag and logs any failure.
 */
package com.here.chat.ui.dialog

import android.os.Bundle
import android.support.annotation.LayoutRes
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import com.here.chat.R
import com.daltavia.utils.DaltaviaLog

abstract class BaseBottomDialog : DialogFragment() {

    @LayoutRes
    abstract fun getLayoutId(): Int

    companion object {
        // Tag used when showing the dialog through the fragment manager
        private var tag: String = "base_bottom_dialog"

        /**
         * Dim level behind the window, applied in onStart. 0 leaves the background undimmed and 1
         * fully darkens it, so 0.4 is a partial dim.
         */
        private var dimAmount = 0.4f

        fun getTag(): String {
            return tag
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_BottomDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog!!.setCanceledOnTouchOutside(true)
        val root = LinearLayout(context)

        // With attachToRoot true, inflate returns the LinearLayout wrapper rather than the
        // layout's own top view, so onViewCreated in subclasses receives that wrapper.
        return inflater.inflate(getLayoutId(), root, true)
    }

    override fun onStart() {
        super.onStart()

        val window = dialog!!.window
        val lp = window!!.attributes
        lp.dimAmount = dimAmount
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.gravity = Gravity.BOTTOM
        window.attributes = lp
    }

    fun showSafely(fragmentManager: FragmentManager) {
        // If this instance is already added, nothing happens, so repeated calls do not add the
        // fragment twice.
        if (isAdded) return
        try {
            show(fragmentManager, BaseBottomDialog.tag)
            // Runs the show transaction right away, so isAdded is already true when this returns.
            // Any exception from show or the commit is logged and not rethrown.
            fragmentManager.executePendingTransactions()
        } catch (e: Exception) {
            DaltaviaLog.logException(BaseBottomDialog.tag, e)
        }

    }
}
