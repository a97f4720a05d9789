/*
 * Gson bean wrapping an observe object whose weather code and degree are both kept as strings.
 */
package com.here.chat.common.hereapi.bean;

import com.google.gson.annotations.SerializedName;

public final class ObserveBean
{
    @SerializedName("observe")
    public WeatherInfo observe;

    public static final class WeatherInfo
    {
        @SerializedName("weather_code")
        public String weatherCode;
        @SerializedName("degree")
        public String degree;
    }
}
