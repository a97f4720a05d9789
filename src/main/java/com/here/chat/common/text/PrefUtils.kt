package com.here.chat.common.text

import android.content.Context
import android.content.SharedPreferences
import com.here.chat.common.support.StartupGate

/**
 * App-wide preferences (file "here_prefs"). The forms with an id keep a value per account under
 * "<id>_<key>"; an empty id is the plain key.
 */
object PrefUtils {
    private var sp: SharedPreferences? = null

    @JvmStatic
    fun init(context: Context) {
        sp = context.getSharedPreferences("here_prefs", Context.MODE_PRIVATE)
    }

    private fun prefs(): SharedPreferences {
        if (sp == null) {
            init(StartupGate.getInstance().context)
        }
        return sp!!
    }

    private fun scoped(key: String, id: String) = if (id.isEmpty()) key else "${id}_$key"

    @JvmStatic
    fun getBoolean(key: String, defValue: Boolean) = prefs().getBoolean(key, defValue)

    @JvmStatic
    fun getBoolean(key: String, id: String, defValue: Boolean) = getBoolean(scoped(key, id), defValue)

    @JvmStatic
    fun putBoolean(key: String, value: Boolean) = prefs().edit().putBoolean(key, value).apply()

    @JvmStatic
    fun putBoolean(key: String, id: String, value: Boolean) = putBoolean(scoped(key, id), value)

    @JvmStatic
    fun getString(key: String): String = prefs().getString(key, "") ?: ""

    /** Reads the value kept for account [id]; the missing value is "", as is the default of the plain form. */
    @JvmStatic
    fun getString(key: String, id: String): String = getString(scoped(key, id))

    @JvmStatic
    fun putString(key: String, value: String) = prefs().edit().putString(key, value).apply()

    @JvmStatic
    fun putString(key: String, id: String, value: String) = putString(scoped(key, id), value)

    @JvmStatic
    fun getLong(key: String, defValue: Long) = prefs().getLong(key, defValue)

    @JvmStatic
    fun putLong(key: String, value: Long) = prefs().edit().putLong(key, value).apply()

    @JvmStatic
    fun load(key: String): String = getString(key)

    @JvmStatic
    fun save(key: String, value: String) = putString(key, value)
}
