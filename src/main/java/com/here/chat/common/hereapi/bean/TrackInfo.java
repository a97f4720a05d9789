/*
 * Gson-mapped track: a list of points plus remaining seconds, type, phone number and battery, with
 * a helper that turns the remaining seconds into an absolute expiry time.
 */
package com.here.chat.common.hereapi.bean;

import com.google.gson.annotations.SerializedName;
import com.here.chat.common.support.ApiClient2;

import java.util.List;

public final class TrackInfo {
    @SerializedName("path")
    public List<TrackPoint> path;

    @SerializedName("remaining_seconds")
    public int remainingSeconds;

    @SerializedName("type")
    public String type;

    @SerializedName("phone_number")
    public String phoneNumber;

    @SerializedName("battery")
    public int battery;

    public static final class TrackPoint {
        @SerializedName("longitude")
        public Float longitude;

        @SerializedName("latitude")
        public Float latitude;

        @SerializedName("time")
        public long time;
    }

    /**
     * Adds remainingSeconds × 1000 to ApiClient2.getServerTime(); for example, 90 remaining
     * seconds gives server time plus 90000.
     */
    public Long getExpireTime(){
        return ApiClient2.getServerTime() + remainingSeconds * 1000;
    }
}
