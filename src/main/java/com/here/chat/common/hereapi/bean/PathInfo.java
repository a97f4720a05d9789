/*
 * Gson-mapped list of path points; longitude, latitude and time are boxed, so each stays null when
 * its key is absent.
 */
package com.here.chat.common.hereapi.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class PathInfo {
    @SerializedName("path")
    public List<PathPoint> path;

    public final static class PathPoint {
        @SerializedName("longitude")
        public Float longitude;

        @SerializedName("latitude")
        public Float latitude;

        @SerializedName("time")
        public Long time;
    }
}
