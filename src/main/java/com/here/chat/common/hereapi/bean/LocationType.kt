/*
 * Grades that FriendLocation.getLocationType assigns; INVALID means not locatable.
 */
package com.here.chat.common.hereapi.bean

enum class LocationType {
    ACCURATE, ROUGH, LAG, INVALID;
}
