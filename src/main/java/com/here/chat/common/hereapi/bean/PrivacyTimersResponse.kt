/*
 * Same shape as PrivacyTimersData: a nullable TimingHideBean list read from privacy_timers.
 */
package com.here.chat.common.hereapi.bean

import com.google.gson.annotations.SerializedName

class PrivacyTimersResponse{
    @SerializedName("privacy_timers")
    var privacyTimers:ArrayList<TimingHideBean>?=null
}
