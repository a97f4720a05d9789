package com.here.chat.logic.miniprogram

import android.app.Activity
import com.daltavia.utils.DaltaviaLog
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * Opens a WeChat mini program page through the WeChat SDK (app id placeholder as in the WeChat login).
 */
class MiniProgramLauncher private constructor() {

    interface MiniProgramCallback {
        fun onProgress(progress: Int)
        fun onFinish()
    }

    companion object {
        private val instance = MiniProgramLauncher()

        @JvmStatic
        fun getInstance() = instance
    }

    fun launch(activity: Activity, miniProgramId: String, path: String, callback: MiniProgramCallback?) {
        val api = WXAPIFactory.createWXAPI(activity.applicationContext, "YOUR_WX_APP_ID")
        val req = WXLaunchMiniProgram.Req()
        req.userName = miniProgramId
        req.path = path
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE
        val sent = api.sendReq(req)
        DaltaviaLog.debug("MiniProgramLauncher", "launch $miniProgramId $path sent=$sent")
        callback?.onProgress(100)
        callback?.onFinish()
    }
}
