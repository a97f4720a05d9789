/*
 * Gson wrapper for a list of FriendLocation entries under the key locations.
 */
package com.here.chat.common.hereapi.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class FriendLocationResp
{
    @SerializedName("locations")
    public List<FriendLocation> locations;
}
