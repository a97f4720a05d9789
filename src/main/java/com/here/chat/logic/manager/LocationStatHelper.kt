/*
 * Gathers three kinds of location statistics in memory, mirrors each to its own JSON file in the
 * app cache directory, and later reports them to StatSdk as chunked text events. Fresh entries sit
 * in a map keyed by id and are guarded by the helper's own monitor, as is the background list.
 * Step entries are guarded by their list's monitor and are read lazily from disk on first use.
 * reportAllStatData runs on the io scheduler and, for each kind, reports either the in-memory
 * entries or, when memory is empty, the saved file. It then rewrites the file from memory so
 * nothing is sent twice.
 */
package com.here.chat.logic.manager

import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.here.chat.common.stat.BackgroundLocateEvent
import com.here.chat.common.stat.LocationFreshEvent
import com.here.chat.common.stat.LocationStepEvent
import com.here.chat.common.support.StartupGate
import com.here.chat.logic.manager.ConfigManager.LocScene
import com.here.chat.stat.StatSdk
import com.daltavia.utils.FileUtils
import com.daltavia.utils.DaltaviaLog
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.io.File

class LocationStatHelper {

    companion object {
        private val TAG = "LocationStatHelper"
        /**
         * Cache file name for fresh entries, resolved against the cache directory by
         * buildCacheFile.
         */
        private val RELEASE_FRESH_STAT_PATH = "t_f_l.txt"
        private val RELEASE_BACKGROUND_STAT_PATH = "t_b_l_s.txt"
        private val RELEASE_STEP_STAT_PATH = "t_l_s.txt"
        // Entries are joined with ';' and reported once the text grows past this length
        private val MAX_LOG_LENGTH = 8000

        /**
         * Swaps the map out under the lock so reporting runs without holding it. Entries added
         * after the swap wait for the next report.
         */
        private fun uploadFreshData(helper: LocationStatHelper) {
            val allDatas = HashMap<String, FreshLocationStatData>()
            synchronized(helper) {
                allDatas.putAll(helper.freshStatDatas)
                helper.freshStatDatas.clear()
                helper.freshDataChanged = true
            }

            // The map was just cleared and marked changed, so the cache file is rewritten with an
            // empty list; a later load then finds nothing to report twice.
            helper.saveFreshDataIfChanged()

            var log = ""
            var i = 0
            // Entries are appended with ';' until the text exceeds MAX_LOG_LENGTH or the last
            // entry is reached; then the entry is appended without ';' and the text is sent. The
            // check runs before appending, so one chunk can pass 8000 characters by one entry. For
            // entries a, b, c that stay short, the log goes "a;", "a;b;", and then "a;b;c" is
            // sent.
            for (item in allDatas.values) {
                if (i == allDatas.size - 1 || log.length > MAX_LOG_LENGTH) {
                    log += item.toStatString()
                    DaltaviaLog.verbose(TAG, "Fresh = $log")
                    reportLog(log)
                    log = ""
                } else {
                    log += item.toStatString() + ";"
                }
                i++
            }
        }

        private fun uploadBackgroundData(helper: LocationStatHelper) {
            val all = ArrayList<LocateStatusStatData>()
            synchronized(helper) {
                all.addAll(helper.backgroundStatDatas)
                helper.backgroundStatDatas.clear()
            }

            // This saves the fresh cache; the background file is then rewritten from the drained
            // list, so the entries just taken are not kept on disk.
            helper.saveFreshDataIfChanged()
            // Serializes whatever the list holds at this moment, which includes anything added
            // after the drain above.
            val saved = synchronized(helper) { helper.gson.toJson(helper.backgroundStatDatas) }
            FileUtils.writeFile(saved, buildCacheFile(RELEASE_BACKGROUND_STAT_PATH))

            uploadBackgroundList(all)
        }

        /**
         * Loading must come before the drain so entries saved by an earlier process are reported
         * too. The mapping runs inside its own io subscription, separate from the caller's.
         */
        private fun uploadStepData(helper: LocationStatHelper) {
            helper.loadStepDataObservable()
                    .map { _ ->
                        var log = ""
                        var locateStepStats = ArrayList<LocateStepStatData>()
                        synchronized(helper.stepStatDataList) {
                            locateStepStats.addAll(helper.stepStatDataList)
                            helper.stepStatDataList.clear()
                        }

                        // Persists the now-empty list, so the drained entries are removed from
                        // disk before they are reported.
                        saveStepData(helper)

                        var i = 0
                        for (item in locateStepStats) {
                            if (i == locateStepStats.size - 1 || log.length > MAX_LOG_LENGTH) {
                                log += item.toStatString()
                                DaltaviaLog.verbose(TAG, "step = $log")
                                if (!TextUtils.isEmpty(log)) {
                                    val event = LocationStepEvent()
                                    event.description = log
                                    StatSdk.trackEvent(event)
                                }
                                log = ""
                            } else {
                                log += item.toStatString() + ";"
                            }
                            i++
                        }
                    }
                    .subscribeOn(Schedulers.io())
                    .subscribe({ DaltaviaLog.debug(TAG, "stat step location success") },
                            { throwable -> DaltaviaLog.logException(TAG, throwable) })
        }

        /**
         * Reports the saved fresh entries straight from the file and never puts them in memory.
         * Setting freshDataChanged forces the following save to overwrite the file with the
         * current map.
         */
        private fun loadFreshData(helper: LocationStatHelper) {
            val file = buildCacheFile(RELEASE_FRESH_STAT_PATH)
            if (!file.exists()) {
                DaltaviaLog.debug(TAG, file.toString() + " --fresh not exists")
                return
            }

            val s = FileUtils.readFile(file)
            if (TextUtils.isEmpty(s)) {
                DaltaviaLog.debug(TAG, "fresh file data is empty")
                return
            }

            // Gson builds the list through the TypeToken's generic type, so the elements come out
            // as FreshLocationStatData and not as maps.
            val list = helper.gson.fromJson<List<FreshLocationStatData>>(s, object : TypeToken<List<FreshLocationStatData>>() {

            }.type)

            var log = ""
            var i = 0
            for (item in list) {
                if (i == list.size - 1 || log.length > MAX_LOG_LENGTH) {
                    log += item.toStatString()
                    DaltaviaLog.verbose(TAG, "Fresh = $log")
                    reportLog(log)
                    log = ""
                } else {
                    log += item.toStatString() + ";"
                }
                i++
            }
            synchronized(helper) { helper.freshDataChanged = true }
            helper.saveFreshDataIfChanged()
        }

        /**
         * Reports the saved background entries. The file is then overwritten from the in-memory
         * list, which was empty when reportAllStatData chose this path.
         */
        private fun loadBackgroundData(helper: LocationStatHelper) {
            val file = buildCacheFile(RELEASE_BACKGROUND_STAT_PATH)
            if (!file.exists()) {
                DaltaviaLog.debug(TAG, file.toString() + " --Background not exists")
                return
            }
            val s = FileUtils.readFile(file)
            if (TextUtils.isEmpty(s)) {
                DaltaviaLog.debug(TAG, "Background file data is empty")
                return
            }

            val list = helper.gson.fromJson<List<LocateStatusStatData>>(s, object : TypeToken<List<LocateStatusStatData>>() {

            }.type)
            uploadBackgroundList(list)
            val saved = synchronized(helper) { helper.gson.toJson(helper.backgroundStatDatas) }
            FileUtils.writeFile(saved, file)
        }

        private fun isFreshDataEmpty(helper: LocationStatHelper): Boolean {
            synchronized(helper) {
                return helper.freshStatDatas.isEmpty()
            }
        }

        private fun isBackgroundDataEmpty(helper: LocationStatHelper): Boolean {
            synchronized(helper) {
                return helper.backgroundStatDatas.isEmpty()
            }
        }

        /**
         * Only logs and returns false when lagTime exceeds four days in milliseconds (345,600,000)
         * and scene is not 1. It never removes or changes the entry.
         */
        private fun isFreshDataValid(data: FreshLocationStatData): Boolean {
            if (data.lagTime > 4 * 24 * 60 * 60 * 1000 && data.scene != 1) {
                DaltaviaLog.error(TAG, "has too long time, id = " + data.id + " ,time = " + data.lagTime + " , scene = " + data.scene)
                return false
            }
            return true
        }

        /**
         * Uses the same chunking as the fresh report but emits BackgroundLocateEvent, and skips a
         * chunk when its text is empty.
         */
        private fun uploadBackgroundList(list: List<LocateStatusStatData>) {
            var log = ""
            var i = 0
            for (item in list) {
                if (i == list.size - 1 || log.length > MAX_LOG_LENGTH) {
                    log += item.toStatString()
                    DaltaviaLog.verbose(TAG, "background = $log")
                    if (!TextUtils.isEmpty(log)) {
                        val event = BackgroundLocateEvent()
                        event.description = log
                        StatSdk.trackEvent(event)
                    }
                    log = ""
                } else {
                    log += item.toStatString() + ";"
                }
                i++
            }
        }

        /**
         * An empty or null text produces no event.
         */
        private fun reportLog(log: String?) {
            if (!TextUtils.isEmpty(log)) {
                val event = LocationFreshEvent()
                event.description = log
                StatSdk.trackEvent(event)
            }
        }

        /**
         * Resolves the name under the cache directory of the context held by StartupGate, so that
         * context must already be set.
         */
        private fun buildCacheFile(name: String): File {
            val path = StartupGate.getInstance().context.cacheDir.toString() + File.separator + name
            DaltaviaLog.debug(TAG, "path $path")
            return File(path)
        }

        /**
         * The JSON is built under the list's lock, but the file is written after the lock is
         * released.
         */
        private fun saveStepData(helper: LocationStatHelper) {
            val s: String?
            synchronized(helper.stepStatDataList) {
                s = helper.gson.toJson(helper.stepStatDataList)
            }
            val file = buildCacheFile(RELEASE_STEP_STAT_PATH)
            DaltaviaLog.verbose(TAG, "save step stat data = $s")
            FileUtils.writeFile(s, file)
        }
    }

    /**
     * Holds one entry per id, keeping the best scene and the smallest lag seen for it. Guarded by
     * the helper's monitor.
     */
    private val freshStatDatas = HashMap<String, FreshLocationStatData>()
    private val backgroundStatDatas = ArrayList<LocateStatusStatData>()
    /**
     * Guarded by its own monitor and not by the helper's, so the step paths never block the fresh
     * or background ones.
     */
    private val stepStatDataList = ArrayList<LocateStepStatData>()
    private val gson = Gson()
    /**
     * Set on the first load attempt even when the file is missing or empty, so the disk is read at
     * most once per instance.
     */
    private var dataLoaded = false

    /**
     * Dirty flag for the fresh map; saveFreshDataIfChanged clears it when it schedules a write.
     */
    private var freshDataChanged = false

    @Synchronized
    fun addFreshData(id: String, scene: LocScene?, lagTime: Long) {
        @Suppress("NAME_SHADOWING")
        var lagTime = lagTime
        // A negative lag such as -1 or -5 is stored as 0.
        if (lagTime <= -1) {
            lagTime = 0
        }

        if (RobotManager.isRobotUid(id)) {
            return
        }

        // For a known id, the scene may be improved whether or not the lag changes. The lag is
        // replaced only when the new value is strictly smaller: with a stored 5000, a new 3000 is
        // kept and a new 5000 or 7000 is dropped.
        if (freshStatDatas.containsKey(id)) {
            val data = freshStatDatas[id]

            scene?.let { updateFreshScene(data!!, it) }// 如果场景更改，更新场景

            if (lagTime < 0 || lagTime >= data!!.lagTime) {
                return
            }
            DaltaviaLog.debug(TAG, "addFreshLocationStatData: update lag time , id = $id , old time = ${data.lagTime} , new time = $lagTime")
            data.lagTime = lagTime
            isFreshDataValid(freshStatDatas[id]!!)
            freshDataChanged = true
        } else {
            // Without a scene a new entry cannot be created, because the entry stores the scene's
            // type.
            if (scene != null) {
                DaltaviaLog.debug(TAG, "addFreshLocationStatData: add a new fresh stat data , id = $id , scene = $scene , lagTime = $lagTime")
                val statData = FreshLocationStatData(id, scene.type, lagTime)

                freshStatDatas[id] = statData
                isFreshDataValid(freshStatDatas[id]!!)
                freshDataChanged = true
            } else {
                DaltaviaLog.debug(TAG, "addFreshLocationStatData: scene is null , can not add a new data")
            }
        }
    }

    /**
     * Called from addFreshData while the same monitor is already held; Kotlin's synchronized on
     * the same object re-enters.
     */
    @Synchronized
    private fun updateFreshScene(statData: FreshLocationStatData, scene: LocScene) {
        // A stored type that LocScene.fromType cannot map leaves the entry unchanged.
        val sceneByType = LocScene.fromType(statData.scene)
        if (sceneByType == null) {
            DaltaviaLog.error(TAG, "addFreshLocationStatData: sceneByType = null ?? statData scene = " + statData.scene + " ")
            return
        }

        // Example: stored tolerateTime 60000 with type 3 and new tolerateTime 60000 with type 2
        // gives a replacement. A new tolerateTime of 90000 never does.
        if (scene.tolerateTime < sceneByType.tolerateTime || scene.tolerateTime == sceneByType.tolerateTime && scene.type < sceneByType.type) {
            // 场景时效变短，或者场景时效不变，场景等级提高
            DaltaviaLog.debug(TAG, "addFreshLocationStatData: update fresh stat data, " + "id = " + statData.id + " , org type = " + sceneByType.type + " ,new type = " + scene.type)
            statData.scene = scene.type

            isFreshDataValid(freshStatDatas[statData.id]!!)
            freshDataChanged = true
        }
    }

    /**
     * Each call rewrites the whole background file on the io scheduler. The JSON is taken under
     * the lock when the task runs, so it holds every entry present at that time.
     */
    @Synchronized
    fun addBackgroundData(data: LocateStatusStatData) {
        DaltaviaLog.debug(TAG, "add Background Location Stat Data ,duration = " + data.duration)
        backgroundStatDatas.add(data)

        Observable.fromCallable {
            val s = synchronized(this@LocationStatHelper) {
                gson.toJson(backgroundStatDatas)
            }
            val file = buildCacheFile(RELEASE_BACKGROUND_STAT_PATH)
            DaltaviaLog.verbose(TAG, "save background stat data = $s")
            FileUtils.writeFile(s, file)
        }.subscribeOn(Schedulers.io()).subscribe({ DaltaviaLog.debug(TAG, "save background location success") }) { throwable -> DaltaviaLog.logException(TAG, throwable) }
    }

    /**
     * Does nothing while InitManager reports the app as just started. Otherwise the saved entries
     * are loaded first, so appending and saving does not overwrite them with a partial list.
     */
    fun addStepData(statData: LocateStepStatData) {
        if (!InitManager.isJustStarted()) {
            loadStepDataObservable()
                    .map { _ ->
                        synchronized(stepStatDataList) {
                            stepStatDataList.add(statData)
                        }
                        saveStepData(this)
                    }
                    .subscribeOn(Schedulers.io())
                    .subscribe({ DaltaviaLog.debug(TAG, "save step location success") },
                            { throwable -> DaltaviaLog.logException(TAG, throwable) })
        }
    }

    /**
     * Reporting only happens while the app is in the foreground. In-memory data, when present,
     * takes priority; the disk file is read only when memory is empty.
     */
    fun reportAllStatData() {
        // When the app is not in the foreground nothing is reported and all data stays in memory
        // and on disk.
        if (InitManager.isForeground()) {
            Observable.fromCallable {
                // With empty memory the disk file is reported and then rewritten from memory, so
                // saved entries are sent once.
                if (isFreshDataEmpty(this)) {
                    DaltaviaLog.debug(TAG, "fresh cache is empty, stat local data")
                    loadFreshData(this)
                } else {
                    DaltaviaLog.debug(TAG, "fresh has cache , stat cache data")
                    uploadFreshData(this)
                }

                if (isBackgroundDataEmpty(this)) {
                    DaltaviaLog.debug(TAG, "background cache is empty, stat local data")
                    loadBackgroundData(this)
                } else {
                    DaltaviaLog.debug(TAG, "background cache , stat cache data")
                    uploadBackgroundData(this)
                }

                // Runs on every report; step data has no memory-or-disk choice because its disk
                // entries are loaded into memory before the drain.
                uploadStepData(this)
            }.subscribeOn(Schedulers.io()).subscribe({ DaltaviaLog.debug(TAG, "stat success") },
                    { throwable -> DaltaviaLog.logException(TAG, throwable) })
        }
    }

    /**
     * Returns at once when nothing changed. Otherwise it clears the flag and schedules an async
     * write, which serializes the map as it is when the task runs and not as it was at this call.
     */
    @Synchronized
    fun saveFreshDataIfChanged() {
        if (!freshDataChanged) {
            DaltaviaLog.debug(TAG, "Fresh data not change , do not need save data")
            return
        }
        freshDataChanged = false

        Observable.fromCallable {
            val s = synchronized(this@LocationStatHelper) {
                gson.toJson(freshStatDatas.values)
            }
            val file = buildCacheFile(RELEASE_FRESH_STAT_PATH)
            DaltaviaLog.verbose(TAG, "save fresh stat data = $s")
            FileUtils.writeFile(s, file)
        }.subscribeOn(Schedulers.io()).subscribe({ DaltaviaLog.debug(TAG, "save fresh location success") }) { throwable -> DaltaviaLog.logException(TAG, throwable) }
    }

    private fun loadStepDataObservable(): Observable<Unit> {
        // The file is read only when the returned Observable is subscribed, on the subscriber's
        // scheduler. The lock makes two first-time callers load the file only once.
        return Observable.just(1).map {
            synchronized(stepStatDataList) {
                if (!dataLoaded) {
                    val file = buildCacheFile(RELEASE_STEP_STAT_PATH)
                    if (file.exists()) {
                        val s = FileUtils.readFile(file)
                        if (!TextUtils.isEmpty(s)) {
                            val list = gson.fromJson<List<LocateStepStatData>>(s, object : TypeToken<List<LocateStepStatData>>() {

                            }.type)
                            stepStatDataList.addAll(list)
                        }
                    }
                }
                dataLoaded = true
            }
        }
    }

    /**
     * The short SerializedName keys define the cached JSON; renaming them would stop older cache
     * files from loading. Gson can use the private no-arg constructor when it builds an instance.
     */
    data class FreshLocationStatData(@SerializedName("i") var id: String,
                                     @SerializedName("s") var scene: Int,
                                     @SerializedName("t") var lagTime: Long) {
        private constructor() : this("", -1, -1)

        /**
         * For id "u1", scene 2 and lag 3000, this gives "i::u1|s::2|t::3000".
         */
        fun toStatString(): String {
            return "i::$id|s::$scene|t::$lagTime"
        }
    }

    /**
     * Defaults of -1 and 0 let the class be built with no arguments. type is private and is seen
     * only through the JSON and toStatString.
     */
    data class LocateStatusStatData(@SerializedName("s") var startTime: Long = -1,
                                    @SerializedName("d") var duration: Long = -1,
                                    @SerializedName("t") private var type: Long = 0) {

        fun toStatString(): String {
            return "s::$startTime|d::$duration|t::$type"
        }
    }

    /**
     * Its text puts the step last, so step 2, start 100 and duration 50 give "s::100|d::50|st::2".
     */
    data class LocateStepStatData(@SerializedName("st") var step: Int = 1,
                                  @SerializedName("s") var startTime: Long = -1,
                                  @SerializedName("d") var duration: Long = -1) {

        fun toStatString(): String {
            return "s::$startTime|d::$duration|st::$step"
        }
    }
}
