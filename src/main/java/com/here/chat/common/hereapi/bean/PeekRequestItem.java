/*
 * Gson bean pairing a uid with a score; the score is kept as a string.
 */
package com.here.chat.common.hereapi.bean;

import com.google.gson.annotations.SerializedName;

public final class PeekRequestItem
{
    @SerializedName("uid")
    public String uid;

    @SerializedName("score")
    public String score;
}
