/*
 * Launches a mini program from the home screen through MiniProgramLauncher, passing a fixed id and
 * a start page path that carries a channel query parameter.
 */
package com.here.chat.ui

import android.view.View
import com.here.chat.logic.miniprogram.MiniProgramLauncher

class MiniProgramClickListener(private val activity : com.here.chat.ui.HomeActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        com.daltavia.utils.DaltaviaLog.debug("HomeActivity", " on click jump mini os")
        MiniProgramLauncher.getInstance().launch(
                activity,
                "YOUR_MINI_PROGRAM_ID",
                "pages/index/index?channel=40011"
                , object : MiniProgramLauncher.MiniProgramCallback {
            override fun onProgress(progress: Int) {

            }

            override fun onFinish() {

            }
        })
    }
}
