package com.tencent.base.util;

public final class LogUtil {
    /** Log levels and scene flags are bit masks: a value passes when its bit is set in the mask. */
    public static final class LevelChecker {
        public static boolean isEnabled(int mask, int bit) {
            return (mask & bit) != 0;
        }

        public static boolean isLoggable(int mask, int level) {
            return (mask & level) != 0;
        }
    }
}
