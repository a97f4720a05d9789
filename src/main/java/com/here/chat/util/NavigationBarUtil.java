package com.here.chat.util;

import android.content.Context;
import android.content.res.Resources;

import java.lang.reflect.Method;

public final class NavigationBarUtil {
    static final String KEY_HW_MAINKEYS = "qemu.hw.mainkeys";

    /**
     * Check if the device has a navigation bar; the system property
     * qemu.hw.mainkeys overrides the framework config value
     * @param context the runtime context
     * @return true if the device has a navigation bar, false otherwise
     */
    public static Boolean hasNavigationBar(Context context) {
        boolean hasNavigationBar = true;

        Resources resources = context.getResources();

        // A missing resource yields id 0, treated as no navigation bar from config.
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        boolean showNavigationBar = id > 0 ? resources.getBoolean(id) : false;

        // For non-standard, check system properties
        try {
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method method = systemPropertiesClass.getMethod("get", String.class);
            // Reflection is needed because SystemProperties is not public API; any failure lands
            // in the catch.
            String mainKeys = method.invoke(systemPropertiesClass, KEY_HW_MAINKEYS).toString();
            // "1" forces no bar, "0" keeps the default true, and any other value, including empty,
            // falls back to the config value.
            if (mainKeys.equals("1")) {
                // Hardware keys present
                hasNavigationBar = false;
            } else if (!mainKeys.equals("0")) {
                hasNavigationBar = showNavigationBar;
            }
        } catch (Exception e) {
            e.printStackTrace();
            hasNavigationBar = showNavigationBar;
        }

        return hasNavigationBar;
    }
}
