package com.tencent.base.util.bits;

public final class FlagUtil {
    public static boolean hasFlag(int flags, int flag) {
        return (flags & flag) == flag;
    }
}
