/*
 * Gson bean for a friend's scene: uid, remark, intro and desc strings, plus an int sceneType read
 * from the camel-case key sceneType.
 */
package com.here.chat.common.hereapi.bean;

import com.google.gson.annotations.SerializedName;

public final class SceneBean
{
    /**
     * 朋友uid
     */
    @SerializedName("uid")
    public String uid;

    /**
     * remark
     */
    @SerializedName("remark")
    public String remark;

    /**
     * intro
     */
    @SerializedName("intro")
    public String intro;

    /**
     * desc
     */
    @SerializedName("desc")
    public String desc;

    /**
     * sceneType
     */
    @SerializedName("sceneType")
    public int sceneType;
}
