/*
 * Gson-mapped user record with ids, phone data, names, a location, a friend count, sex and a
 * privacy block, plus a checked flag. The name getters choose between remark and nickname and
 * shorten the result through DisplayNameUtil. equals and hashCode key on uid and phone number, and
 * DisplayNameComparator orders users by the initials of their display names.
 */
package com.here.chat.common.hereapi.bean;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.here.chat.common.text.DisplayNameUtil;
import com.here.chat.common.text.PinyinComparator;

import java.util.Comparator;

/**
 * 用户信息
 */
public final class UserInfo3 {
    @SerializedName("hdid")
    public String hdId;
    @SerializedName("uid")
    public String uid;
    @SerializedName("phone_hash")
    public String phoneHash;
    @SerializedName("phone_number")
    public String phoneNumber;
    @SerializedName("nick_name")
    public String nickName;
    @SerializedName("head_img_url")
    public String headImgUrl;
    @SerializedName("remark")
    public String remark;
    @SerializedName("my_remark")
    public String myRemark;
    @SerializedName("longitude")
    public double longitude;
    @SerializedName("latitude")
    public double latitude;
    @SerializedName("friend_count")
    public int friendCount;
    @SerializedName("sex")
    public int sex;

    @SerializedName("privacy")
    public HidingData privacy;

    public boolean checked = false;

    public String getNickName() {
        return DisplayNameUtil.ellipsize(nickName);
    }

    /**
     * Prefers a non-empty remark, else the nickname, cut by DisplayNameUtil with a limit of 9;
     * unlike getShowName, it does not turn a null nickname into an empty string before the call.
     */
    public String getDisplayName() {
        if (!TextUtils.isEmpty(remark)) {
            return DisplayNameUtil.ellipsizeWithLimit(remark, 9);
        }
        return DisplayNameUtil.ellipsizeWithLimit(nickName, 9);
    }

    /**
     * Identity is uid plus phone number when both are set here, else whichever one is set. Only
     * this object's fields pick the rule, so a.equals(b) can differ from b.equals(a). hashCode
     * uses the uid when set, else the phone number, else the instance identity.
     */
    /** The remark given to this friend, else the nickname, in full. */
    public String getShowName() {
        return !TextUtils.isEmpty(remark) ? remark : (nickName == null ? "" : nickName);
    }

    /**
     * Same choice as getShowName, then shortened by DisplayNameUtil.ellipsize with no fixed limit.
     */
    public String normalizedName() {
        return DisplayNameUtil.ellipsize(getShowName());
    }

    @Override
    public boolean equals(final Object o) {
        if (o == null || !(o instanceof UserInfo3)) {
            return false;
        }
        if (this.uid != null && this.phoneNumber != null) {
            return this.uid.equals(((UserInfo3) o).uid) && this.phoneNumber.equals(
                    ((UserInfo3) o).phoneNumber);
        } else if (this.uid != null) {
            return uid.equals(((UserInfo3) o).uid);
        } else if (this.phoneNumber != null) {
            return this.phoneNumber.equals(((UserInfo3) o).phoneNumber);
        }
        // With neither uid nor phone number set, only the same instance is equal, which matches
        // the identity hash below.
        return this == o;
    }

    @Override
    public int hashCode() {
        // Picks uid first, then phone number, then identity: the same precedence equals uses.
        if (uid != null) {
            return uid.hashCode();
        } else if (phoneNumber != null) {
            return phoneNumber.hashCode();
        }
        return System.identityHashCode(this);
    }

    public final static class DisplayNameComparator implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            final UserInfo3 obj1 = (UserInfo3) o1;
            final UserInfo3 obj2 = (UserInfo3) o2;
            // Null users sort after all others, and two nulls compare equal.
            if (obj1 == null && obj2 == null) {
                return 0;
            } else if (obj1 == null) {
                return 1;
            } else if (obj2 == null) {
                return -1;
            }
            return PinyinComparator.compareInitials(obj1.getDisplayName(), obj2.getDisplayName());
        }
    }
}
