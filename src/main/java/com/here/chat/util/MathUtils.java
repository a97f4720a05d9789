/*
 * Linear interpolation: fraction 0 gives start, 1 gives stop, and 0.5 between 10 and 20 gives 15;
 * fractions outside 0 to 1 extrapolate.
 */
package com.here.chat.util;

/**
 * 数学工具类
 */
public final class MathUtils {

    public static float lerp(float fraction, float start, float stop) {
        return (stop - start) * ((fraction - 0.0f) / (1.0f - 0.0f)) + start;
    }
}
