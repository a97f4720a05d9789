/*
 * Gson bean carrying an invite link and an invite code.
 */
package com.here.chat.common.hereapi.bean;

import com.google.gson.annotations.SerializedName;

public final class InviteLinkBean
{
    @SerializedName("invite_link")
    public String inviteLink;
    @SerializedName("invite_code")
    public String inviteCode;
}
