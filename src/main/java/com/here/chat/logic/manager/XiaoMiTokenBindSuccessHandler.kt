/*
 * Shared success consumer for the Xiaomi token bind on the server. It only logs a debug line and
 * ignores the contents of the response.
 */
package com.here.chat.logic.manager

import com.here.chat.common.hereapi.bean.ApiResponse
import com.daltavia.utils.DaltaviaLog
import io.reactivex.functions.Consumer

class XiaoMiTokenBindSuccessHandler private constructor() : Consumer<ApiResponse<Any>> {

    companion object {

        val instance = XiaoMiTokenBindSuccessHandler()

    }

    override fun accept(t: ApiResponse<Any>) {
        DaltaviaLog.debug("IMSDKManager", "bind xiao mi token to server success")
    }
}
