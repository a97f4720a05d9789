/*
 * Keeps registered Module instances in registration order and returns the first one that
 * implements a requested interface; duplicates are kept.
 */
package com.here.chat.common.support

import com.here.chat.common.callback.Module
import com.daltavia.utils.DaltaviaLog

object ModuleRegistry {
    private val TAG = ModuleRegistry::class.java.simpleName

    private val modules: ArrayList<Module> = ArrayList<Module>()

    fun register(module: Module) {
        DaltaviaLog.verbose(TAG, "register module: " + module.toString())
        modules.add(module)
    }

    @JvmStatic
    fun <T : Module> findModule(iface: Class<T>): T? {
        var findOne: T? = null
        // The earliest registered match wins; the result is null when nothing matches.
        for (m in modules) {
            if (iface.isInstance(m)) {
                @Suppress("UNCHECKED_CAST")
                findOne = m as T
                break
            }
        }
        return findOne
    }
}
