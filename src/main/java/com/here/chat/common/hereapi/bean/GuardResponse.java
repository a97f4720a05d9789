/*
 * Holds a Gson-mapped reply with two lists: the people under the guard key and the entries under
 * the guarded key. fromGuarded turns one guarded entry into a GuardStartResult by copying its url,
 * type, creation time and remaining seconds, so callers can handle it as that type.
 */
package com.here.chat.common.hereapi.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class GuardResponse {
    @SerializedName("guard")
    public List<Guard> guards;

    @SerializedName("guarded")
    public List<Guarded> guardedBy;

    /**
     * Copies four fields one to one; data must be non-null, since its fields are read directly.
     */
    public static GuardStartResult fromGuarded(Guarded data) {
        GuardStartResult result = new GuardStartResult();
        result.createdAt = data.createdAt;
        result.remainingSeconds = data.remainingSeconds;
        result.type = data.type;
        result.url = data.url;

        return result;
    }


    public static final class Guard {
        @SerializedName("uid")
        public String uid;

        @SerializedName("nick_name")
        public String nickName;

        @SerializedName("head_image_url")
        public String headImageUrl;

        @Override
        public String toString() {
            return "Guard{" +
                    "head_img_url='" + headImageUrl + '\'' +
                    ", nick_name='" + nickName + '\'' +
                    ", uid='" + uid + '\'' +
                    '}';
        }
    }

    public final static class Guarded {
        @SerializedName("url")
        public String url;

        @SerializedName("type")
        public String type;

        @SerializedName("created_at")
        public long createdAt;

        /**
         * Whole seconds left, as sent by the server; stays 0 when the key is absent, as Gson
         * leaves unset primitives at their default.
         */
        @SerializedName("remaining_seconds")
        public int remainingSeconds;

        @Override
        public String toString() {
            return "Guarded{" +
                    "created_at=" + createdAt +
                    ", remaining_seconds=" + remainingSeconds +
                    ", type='" + type + '\'' +
                    ", url='" + url + '\'' +
                    '}';
        }
    }
}
