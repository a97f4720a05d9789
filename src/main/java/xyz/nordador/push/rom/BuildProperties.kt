/*
 * Reads the system partition's build.prop into a Properties table once, when the shared instance
 * is first touched, and logs the elapsed time and the loaded contents. Callers then ask whether a
 * key exists through hasProperty. If the read throws, the exception is logged, the table stays
 * empty and isLoadFailed reports true.
 */
package xyz.nordador.push.rom

import android.os.Environment
import com.daltavia.utils.DaltaviaLog
import com.daltavia.utils.Stopwatch
import java.io.File
import java.io.FileInputStream
import java.util.Properties

@Suppress("SpellCheckingInspection")
class BuildProperties private constructor() {
    private val properties = Properties()
    /**
     * Set only during init and never reset, because loading is not retried.
     */
    private var loadFailed = false

    val isLoadFailed get() = loadFailed

    fun hasProperty(key: Any): Boolean = properties.containsKey(key)

    init {
        val sw = Stopwatch()
        sw.restart()
        var input: FileInputStream? = null
        try {
            input = FileInputStream(File(Environment.getRootDirectory(), "build.prop"))
            properties.load(input)
            DaltaviaLog.verbose("BuildProperties", properties.toString())
        } catch (e: Exception) {
            DaltaviaLog.logException("BuildProperties", e)
            loadFailed = true
        } finally {
            input?.close()
        }

        sw.logElapsed("BuildProperties", "BuildProperties init", false)
    }

    companion object {
        val instance = BuildProperties()
    }
}
