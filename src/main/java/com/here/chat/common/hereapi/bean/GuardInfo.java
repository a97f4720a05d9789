/*
 * Gson wrapper whose data object holds a name and a phone number.
 */
package com.here.chat.common.hereapi.bean;

import com.google.gson.annotations.SerializedName;

public final class GuardInfo
{
    public final static class GuardInfoDetail
    {
        @SerializedName("name")
        public String name;

        @SerializedName("phone_number")
        public String phoneNumber;
    }

    @SerializedName("data")
    public GuardInfoDetail data;
}
