/*
 * Holds a location fix as a Gson bean whose latitude, longitude, altitude, accuracy, speed,
 * bearing and time map to JSON keys with the same names. fromLocation copies these readings and
 * the provider from an Android Location. The nested Address2 holds place-name strings, which are
 * filled separately and attached through the address field.
 */
package com.here.chat.common.hereapi.bean;

import android.location.Location;

import com.google.gson.annotations.SerializedName;

public class BaseLocation
{
    /**
     * Every field starts as an empty string rather than null, so concatenating or displaying a
     * field never yields null unless a caller assigns one.
     */
    public final static class Address2
    {
        // 国
        public String nation = "";
        // 省
        public String province = "";
        // 城市
        public String city = "";
        // 区县
        public String district = "";
        // 街道
        public String street = "";

        public String building = "";
        // 乡镇
        public String locality = "";
        public String town = "";
        public String cityCode = "";
        public String areaName = "";
        public String landmark = "";
        public String regionCode = "";

        /**
         * Writes nation through town plus cityCode; areaName, landmark and regionCode are left out
         * of the output.
         */
        @Override
        public final String toString()
        {
            return "Address{" + "nation='" + nation + '\'' + ", province='" + province + '\'' + ", city='" + city + '\'' + ", district='" + district
                    + '\'' + ", street='" + street + '\'' + ", building='" + building + '\'' + ", locality='" + locality + '\'' + ", town='" + town
                    + '\'' + ", cityCode='" + cityCode + '\'' + '}';
        }
    }

    /**
     * 纬度
     */
    @SerializedName("latitude")
    public double latitude;

    /**
     * 经度
     */
    @SerializedName("longitude")
    public double longitude;

    /**
     * 海拔高度
     */
    @SerializedName("altitude")
    public double altitude;

    /**
     * 精度
     */
    @SerializedName("accuracy")
    public float accuracy;

    /**
     * 速度
     */
    @SerializedName("speed")
    public float speed;

    /**
     * 方向
     */
    @SerializedName("bearing")
    public double bearing;

    /**
     * 时间戳
     */
    @SerializedName("time")
    public long time;

    /**
     * Has no annotation, so Gson reads and writes it under its Java field name, and the same holds
     * for address.
     */
    public String provider;

    public Address2 address;

    /**
     * Leaves address null. The argument must be non-null, or the first getter call throws
     * NullPointerException. The float bearing is widened to double.
     */
    public static BaseLocation fromLocation(Location location)
    {
        BaseLocation baseLocation = new BaseLocation();
        baseLocation.latitude = location.getLatitude();
        baseLocation.longitude = location.getLongitude();
        baseLocation.altitude = location.getAltitude();
        baseLocation.accuracy = location.getAccuracy();
        baseLocation.speed = location.getSpeed();
        baseLocation.bearing = location.getBearing();
        baseLocation.time = location.getTime();
        baseLocation.provider = location.getProvider();
        return baseLocation;
    }
}
