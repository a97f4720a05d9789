/*
 * Shared success consumer for binding the Huawei token on the server. It only logs a debug line
 * and ignores the contents of the response.
 */
package com.here.chat.logic.manager

import com.here.chat.common.hereapi.bean.ApiResponse
import com.daltavia.utils.DaltaviaLog
import io.reactivex.functions.Consumer

class HuaweiTokenBindSuccessHandler private constructor() : Consumer<ApiResponse<Any>> {

    companion object {

        val instance = HuaweiTokenBindSuccessHandler()

    }

    override fun accept(t: ApiResponse<Any>) {
        DaltaviaLog.debug("IMSDKManager", "bind hua wei token to server success")
    }
}
