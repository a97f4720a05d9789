/*
 * Gson wrapper for a list of ContactBean under the key contacts.
 */
package com.here.chat.common.hereapi.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class ContactsBean
{
    @SerializedName("contacts")
    public List<ContactBean> contacts;
}
