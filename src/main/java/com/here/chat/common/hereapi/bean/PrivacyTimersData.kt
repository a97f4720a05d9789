/*
 * Gson wrapper for the privacy_timers list; the list stays null when the key is absent.
 */
package com.here.chat.common.hereapi.bean

import com.google.gson.annotations.SerializedName

class PrivacyTimersData {
    @SerializedName("privacy_timers")
    var privacyTimers:ArrayList<TimingHideBean>?=null
}
