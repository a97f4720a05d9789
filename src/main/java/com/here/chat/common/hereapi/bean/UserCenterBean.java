/*
 * Gson bean for user statistics: a face section with pv_today and uv_today counts, and a peek
 * section that adds a total and a rank_percent_today value.
 */
package com.here.chat.common.hereapi.bean;

import com.google.gson.annotations.SerializedName;

public class UserCenterBean
{
    @SerializedName("face")
    public FaceStats face;

    @SerializedName("peek")
    public PeekStats peek;

    public static final class FaceStats
    {
        @SerializedName("pv_today")
        public int pvToday;

        @SerializedName("uv_today")
        public int uvToday;
    }

    public static final class PeekStats
    {
        @SerializedName("total")
        public int total;

        @SerializedName("pv_today")
        public int pvToday;

        @SerializedName("uv_today")
        public int uvToday;

        /**
         * A float, so a fractional value in the JSON is kept.
         */
        @SerializedName("rank_percent_today")
        public float rankPercentToday;
    }
}
