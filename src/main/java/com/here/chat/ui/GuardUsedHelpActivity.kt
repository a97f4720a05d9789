/*
 * Shows a static help screen under a transparent status bar; tapping the close icon finishes the
 * activity.
 */
package com.here.chat.ui

import android.os.Bundle
import com.here.chat.R
import kotlinx.android.synthetic.main.activity_guard_used_help.*

class GuardUsedHelpActivity : BaseActivity(), BaseActivity.EntranceMarker {

    override fun initContent(bundle: Bundle?) {
        setContentView(R.layout.activity_guard_used_help)
        setTransparentStatusBar()

        close_iv.setOnClickListener {
            finish()
        }
    }
}
