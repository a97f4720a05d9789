package com.here.chat.common.hereapi.bean

import com.google.gson.annotations.SerializedName

/** Current weather of a city: weather code and temperature. */
class WeatherData {
    @SerializedName("current")
    var current: Current? = null

    class Current {
        @SerializedName("weather_code")
        var weatherCode: Int? = null
        @SerializedName("temperature")
        var temperature: Int? = null
    }
}
