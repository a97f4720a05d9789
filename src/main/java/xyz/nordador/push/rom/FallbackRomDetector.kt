package xyz.nordador.push.rom

import android.os.Build

/**
 * Tells the vendor from the device's brand and maker when build.prop could not be read.
 */
object FallbackRomDetector {
    @JvmStatic
    fun isHuawei(): Boolean = matches("huawei") || matches("honor")

    @JvmStatic
    fun isXiaomi(): Boolean = matches("xiaomi") || matches("redmi")

    private fun matches(name: String): Boolean =
            Build.MANUFACTURER.equals(name, ignoreCase = true) || Build.BRAND.equals(name, ignoreCase = true)
}
