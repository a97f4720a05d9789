/*
 * Gson bean for a weather reading and the time it was fetched; only the current temperature and
 * condition code are mapped from the nested weather object.
 */
package com.here.chat.common.hereapi.bean;

import com.google.gson.annotations.SerializedName;

public final class CachedWeather
{
    public final static class WeatherInfo
    {
        public final static class CurrentWeather
        {
            @SerializedName("curT")
            public int curT; // 当前气温

            @SerializedName("type")
            public int type; // 当前气象
        }

        // 当前天气
        @SerializedName("current")
        public CurrentWeather current;

    }

    @SerializedName("weather")
    public WeatherInfo weather;

    public long timestamp; // 获取时间戳
}
