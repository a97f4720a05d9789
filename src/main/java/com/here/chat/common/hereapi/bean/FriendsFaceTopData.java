/*
 * Gson wrapper holding a list of FaceTopData entries under the JSON key top3s.
 */
package com.here.chat.common.hereapi.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class FriendsFaceTopData
{
    /**
     * 头像top3数据
     */
    @SerializedName("top3s")
    public List<FaceTopData> top3s;
}
