/*
 * Gson bean for location-update settings: one guard setting with a normal and a low-battery
 * frequency, and a list of key/value entries, one per scene.
 */
package com.here.chat.common.hereapi.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class GuardConfigBean
{
    public static final class GuardConfig
    {
        @SerializedName("location_update_freq")
        public long locationUpdateFreq; // 定位频率

        @SerializedName("location_update_freq_lowbattery")
        public long locationUpdateFreqLowbattery; // 低电量情况下，定位频率
    }

    public static final class SceneConfig
    {
        @SerializedName("key")
        public int key;

        /**
         * Boxed Long, so a missing or null JSON value stays null instead of 0; callers must check
         * it before unboxing.
         */
        @SerializedName("value")
        public Long value;
    }

    /**
     * 护航模式定位配置
     */
    @SerializedName("guard")
    public GuardConfig guard;

    /**
     * 场景定位配置
     */
    @SerializedName("location_request_scene")
    public List<SceneConfig> locationRequestScene;
}
