/*
 * Builds a QqUserInfo by hand from a profile JSONObject, with the open id passed in separately
 * because it is not read from the JSON.
 */
package com.here.chat.logic.login.bean

import java.util.Calendar
import org.json.JSONObject

class QqUserInfo : UserInfo2() {

    companion object {

        fun fromQq(json: JSONObject, openID: String): QqUserInfo {
            val info = QqUserInfo()
            info.openId = openID
            info.nickname = json.optString("nickname")
            info.headImgUrl = json.optString("figureurl_qq_2")
            val sex = json.optString("gender")
            // Only the two recognised gender strings map to 1 or 2; an absent or any other value
            // gives 0.
            info.sex = when (sex) {
                "男" -> 1
                "女" -> 2
                else -> 0
            }
            // optInt yields 0 when "year" is absent or not numeric, so age is then the whole
            // current year.
            info.age = Calendar.getInstance().get(Calendar.YEAR) - json.optInt("year")
            return info
        }
    }
}
