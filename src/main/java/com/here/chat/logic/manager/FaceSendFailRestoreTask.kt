/*
 * Restores IMSDKManager.faceSendFailList from JSON kept in preferences under face_send_fail_flag,
 * decoding it with Gson and FaceSendFailTypeToken.
 */
package com.here.chat.logic.manager

import android.text.TextUtils
import com.here.chat.common.text.PrefUtils
import java.util.concurrent.Callable
import java.util.concurrent.CopyOnWriteArrayList

internal object FaceSendFailRestoreTask : Callable<Unit> {
    override fun call() {
        val json = PrefUtils.getString("face_send_fail_flag", "")
        // With nothing stored, the list keeps its contents. Otherwise it is cleared and refilled,
        // not merged.
        if (!TextUtils.isEmpty(json)) {
            IMSDKManager.faceSendFailList.clear()
            IMSDKManager.faceSendFailList.addAll(IMSDKManager.gson.fromJson<CopyOnWriteArrayList<FaceSendFailBean>>(json, FaceSendFailTypeToken().type))
        }
    }
}
