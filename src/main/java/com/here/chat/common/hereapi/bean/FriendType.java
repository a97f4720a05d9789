/*
 * Enum whose only constant, CONTACT, carries the type string "contact".
 */
package com.here.chat.common.hereapi.bean;

public enum FriendType
{
    CONTACT("contact");

    FriendType(String type)
    {
        this.typeName = type;
    }

    public String typeName;
}
