/*
 * Gson model for a reverse-geocode response: one result holding a formatted address, its
 * components from nation down to street and locality, an adcode and nearby reference places. Each
 * nested class maps one JSON object, and Gson leaves any object that is absent as null.
 */
package com.here.chat.common.hereapi.bean;

import com.google.gson.annotations.SerializedName;

public final class GeocodeResponse
{
    public static final class GeocodeResult
    {
        /** 地址部件 */
        @SerializedName("address_component")
        public AddressComponent addressComponent;

        /** 地址 */
        @SerializedName("address")
        public String address;

        /** 国标码 */
        @SerializedName("ad_info")
        public AdInfo adInfo;

        /**
         * Reference places near the point, each read as a title with a distance.
         */
        @SerializedName("address_reference")
        public AddressReference addressReference;
    }

    public static final class AddressComponent
    {
        /** 国 */
        @SerializedName("nation")
        public String nation;

        /** 省 */
        @SerializedName("province")
        public String province;

        /** 市 */
        @SerializedName("city")
        public String city;

        /** 区 */
        @SerializedName("district")
        public String district;

        /** 街道 */
        @SerializedName("street")
        public String street;

        /** locality */
        @SerializedName("locality")
        public String locality;
    }

    public static final class AddressReference
    {
        /**
         * 乡镇
         */
        @SerializedName("town")
        public Accuracy town;

        /**
         * 商圈
         */
        @SerializedName("landmark_l2")
        public Accuracy landmarkL2;
    }

    /**
     * Holds a place title and the distance read from the _distance key; the leading underscore
     * must stay in the annotation.
     */
    public static final class Accuracy
    {
        @SerializedName("title")
        public String title;

        @SerializedName("_distance")
        public double distance;
    }

    /**
     * The adcode is kept as a string, not a number.
     */
    public static final class AdInfo
    {
        @SerializedName("adcode")
        public String adcode;
    }

    @SerializedName("result")
    public GeocodeResult result;
}
