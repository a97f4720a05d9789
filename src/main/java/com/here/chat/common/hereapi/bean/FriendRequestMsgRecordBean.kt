/*
 * Friend-request message record built from a UserInfo3 and a message type.
 */
package com.here.chat.common.hereapi.bean

data class FriendRequestMsgRecordBean(
    var friendUid: String,
    var headUrl: String,
    var msgTime: Long,
    private var sex: Int,
    var friendCount: Int,
    var msgType: Int,
    var name: String
) {
    companion object {
        /**
         * Stamps msgTime with the current wall-clock milliseconds at call time; every other field
         * is copied from the friend.
         */
        fun fromFriend(friend: UserInfo3, msgType: Int):FriendRequestMsgRecordBean {
            return FriendRequestMsgRecordBean(
                friend.uid, friend.headImgUrl,
                System.currentTimeMillis(), friend.sex,
                friend.friendCount, msgType, friend.nickName
            )
        }
    }
}
