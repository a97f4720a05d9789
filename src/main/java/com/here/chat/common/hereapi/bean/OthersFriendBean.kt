/*
 * Holds another user's profile as mapped by Gson and orders lists of such users by nickname.
 * Equality and hashing span all eight stored fields, including the private hdid and sex, which
 * only equals, hashCode and toString read. The companion exposes status codes 0 to 3 as static
 * getters for Java callers.
 */
package com.here.chat.common.hereapi.bean

import android.text.TextUtils
import com.google.gson.annotations.SerializedName
import java.text.Collator
import java.util.Locale

/**
 * 目标用户信息
 */
class OthersFriendBean private constructor(
    @field:SerializedName("hdid")
    private var hdid: String,
    @field:SerializedName("uid")
    var uid: String,
    @field:SerializedName("nick_name")
    var nickName: String,
    @field:SerializedName("head_img_url")
    var headImgUrl: String,
    @field:SerializedName("phone_hash")
    var phoneHash: String,
    var status: Int
) {
    /**
     * Stays -1 unless deserialization supplies "sex".
     */
    @SerializedName("sex")
    private var sex: Int = -1

    @SerializedName("friend_count")
    var friendCount: Int = 0

    class NickNameComparator : Comparator<OthersFriendBean> {

        /**
         * Null beans sort last, then beans with an empty nickname, then the rest in Chinese-locale
         * collation order; for example null, a bean named "" and one named "B" sort as "B", "",
         * null.
         */
        override fun compare(o1: OthersFriendBean?, o2: OthersFriendBean?): Int {
            if (o1 == null && o2 == null) {
                return 0
            } else if (o1 == null) {
                return 1
            } else if (o2 == null) {
                return -1
            }
            val name1 = o1.nickName
            val name2 = o2.nickName
            if (TextUtils.isEmpty(name1) && TextUtils.isEmpty(name2))
                return 0
            else if (TextUtils.isEmpty(name1)) {
                return 1
            } else if (TextUtils.isEmpty(name2)) {
                return -1
            }
            return Collator.getInstance(Locale.CHINESE).compare(name1, name2)

        }
    }

    private constructor() : this("", "", "", "", "", 0)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is OthersFriendBean) return false

        val o = other as OthersFriendBean?
        return hdid == o!!.hdid
                && uid == o.uid
                && nickName == o.nickName
                && sex == o.sex
                && friendCount == o.friendCount
                && headImgUrl == o.headImgUrl
                && phoneHash == o.phoneHash
                && status == o.status

    }

    override fun hashCode(): Int {
        var result = hdid.hashCode()
        result = 31 * result + uid.hashCode()
        result = 31 * result + nickName.hashCode()
        result = 31 * result + sex
        result = 31 * result + friendCount
        result = 31 * result + headImgUrl.hashCode()
        result = 31 * result + phoneHash.hashCode()
        result = 31 * result + status
        return result
    }

    override fun toString(): String {
        return "OthersFriendBean(hdid=$hdid, uid=$uid, nickName=$nickName, sex=$sex, friendCount=$friendCount, headImgUrl=$headImgUrl, phoneHash=$phoneHash, status=$status)"
    }

    /**
     * Each getter returns a fixed code from 0 through 3; the backing values are private and never
     * reassigned in this class.
     */
    companion object {
        @JvmStatic
        fun getStatusZero(): Int {
            return statusZero
        }

        @JvmStatic
        fun getStatusOne(): Int {
            return statusOne
        }

        @JvmStatic
        fun getStatusTwo(): Int {
            return statusTwo
        }

        @JvmStatic
        fun getStatusThree(): Int {
            return statusThree
        }

        private val statusZero = 0
        private var statusOne = 1
        private var statusTwo = 2
        private var statusThree = 3
    }
}
