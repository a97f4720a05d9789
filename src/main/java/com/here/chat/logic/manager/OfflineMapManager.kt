/*
 * Keeps one offline-map instance bound to the given map, and downloads or updates the data for the
 * city set by setLocationCity, but only on Wi-Fi and with over 300 MB of free external storage.
 * init must supply the Context before initOfflineMap, which registers a network listener, attaches
 * the download listener and starts the SDK's init. When the SDK reports init, or when a Wi-Fi
 * connection comes up and the init check emits true, subscribeInitCheck runs CityDownloadFunc on
 * an io thread. Download callbacks are posted to the main thread and mostly only logged, except
 * progress ticks, which pause the download when off Wi-Fi. The fields are plain mutable singleton
 * state, written and read from both the main thread and io threads.
 */
package com.here.chat.logic.manager

import android.content.Context
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.text.format.Formatter
import com.here.chat.common.support.NetworkMonitor
import com.daltavia.utils.DaltaviaLog.logException
import com.daltavia.utils.DaltaviaLog.verbose
import com.daltavia.utils.NetworkUtils
import com.daltavia.utils.Stopwatch
import com.tencent.offlinemap.api.DownloadListener
import com.tencent.offlinemap.api.DownloadState
import com.tencent.offlinemap.api.ErrorCode
import com.tencent.offlinemap.api.InitListener
import com.tencent.offlinemap.api.OfflineMap
import com.tencent.offlinemap.api.data.CityInfo
import com.tencent.tencentmap.mapsdk.maps.TencentMap
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

/**
 * 离线地图管理
 *
 */
object OfflineMapManager {

    private const val TAG = "OfflineMapManager"

    /**
     * Set by init and passed to every SDK call and Wi-Fi check, so init has to run before
     * initOfflineMap.
     */
    private var context: Context? = null
    /**
     * Bound to the main looper, so every task given to postToMain runs on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Null until setLocationCity is called; CityDownloadFunc reads it when the check runs, not
     * when the city is set.
     */
    private var cityInfo: CityInfo? = null
    private val downloadListener = DownloadListenerImpl()
    /**
     * Cold observable: each subscription runs InitCheckEmitter again and emits the SDK's init flag
     * at that moment.
     */
    private val initObservable: Observable<Boolean> = Observable.create<Boolean>(InitCheckEmitter)
    /**
     * Null means no check has started or the last one failed, because InitErrorConsumer clears it;
     * NetworkConnectedListener then starts a new one.
     */
    private var initDisposable: Disposable? = null
    private val networkListener = NetworkConnectedListener
    private var offlineMap: OfflineMap? = null
    private val initListener: InitListener = InitListenerImpl

    /**
     * 在后台线程检查并下载当前城市的离线地图
     *
     */
    private fun subscribeInitCheck() {
        // The value 1 only triggers the chain; subscribeOn moves CityDownloadFunc's storage and
        // network checks onto an io thread, and any exception goes to ErrorLogConsumer.
        Observable.just(1)
                .map(CityDownloadFunc)
                .subscribeOn(Schedulers.io())
                .subscribe(InitDoneConsumer, ErrorLogConsumer)
    }

    /**
     * 设置上下文
     *
     */
    fun init(context: Context) {
        this.context = context
    }

    /**
     * 初始化离线地图
     *
     */
    fun initOfflineMap(map: TencentMap) {

        NetworkMonitor.getInstance().addConnectedListener(networkListener)
        // Each call builds a new OfflineMap, replacing the one earlier calls built.
        offlineMap = OfflineMap(map)
        offlineMap!!.addDownloadListener(downloadListener, context)
        offlineMap?.init(initListener, context)
    }

    /**
     * 设置定位的城市
     *
     */
    fun setLocationCity(cityName: String) {
        // Only records the name; no download starts until the next init or Wi-Fi check runs
        // CityDownloadFunc.
        cityInfo = CityInfo()
        cityInfo!!.name = cityName
        verbose(TAG, "setTheLocationCity " + cityName)
    }

    /**
     * 是否下载过当前城市的离线地图
     *
     */
    internal fun hasDownloadedCity(cityName: String?): Boolean {
        // True only when a completed download has exactly this name; with no offlineMap, or a null
        // list from the SDK, the result is false.
        return offlineMap
                ?.getDataByDownloadState(DownloadState.STATE_COMPLETE, context)
                ?.filter {
                    it.name == cityName
                }?.any() ?: false
    }

    /**
     * 城市下载的处理
     *
     */
    private object CityDownloadFunc : Function<Int, Unit> {
        /**
         * The input is ignored. Checks run in order: Wi-Fi, then free space, then download versus
         * update; failing an earlier check skips the rest.
         */
        override fun apply(t: Int) {
            val stopwatch = Stopwatch()
            stopwatch.restart()
            if (!isWifiNetwork()) {
                verbose(TAG, "It's not wifi network")
                stopwatch.logElapsed(TAG, "It's not wifi network", false)
                return
            }

            val file = Environment.getExternalStorageDirectory()

            // Free bytes are blockSize times availableBlocks, and two integer divisions by 1024
            // give MiB: 4096-byte blocks with 80,000 free make 327,680,000 bytes, or 312 MiB,
            // which passes the 300 test.
            val stat = StatFs(file.path)
            val blockSize = stat.blockSize.toLong()
            val availableBlocks = stat.availableBlocks.toLong()
            verbose(TAG, "phone can used size is " + Formatter.formatFileSize(context, blockSize * availableBlocks))
            if (availableBlocks * blockSize / 1024 / 1024 > 300) {
                verbose(TAG, "have enough space to download city")

                // A completed city is updated only when the SDK reports a newer version and is
                // otherwise left alone; any city that has not completed, including one never
                // started, goes to startDownload.
                if (hasDownloadedCity(cityInfo?.name)) {
                    verbose(TAG, "The city " + cityInfo?.name + " is cathed")
                    val hasNewVersion = offlineMap?.hasNewVersion(cityInfo, context) as Boolean
                    if (hasNewVersion) {
                        verbose(TAG, "The city " + cityInfo?.name + " is old ,need update")
                        verbose(TAG, "updateTheCity " + cityInfo?.name)
                        logResult(offlineMap?.updateData(cityInfo, context))
                    }
                    stopwatch.logElapsed(TAG, "catheCurrentCity need update in " + Thread.currentThread(), false)
                } else {
                    verbose(TAG, "downloadTheCity " + cityInfo?.name)
                    logResult(offlineMap?.startDownload(cityInfo, context))
                    stopwatch.logElapsed(TAG, "catheCurrentCity", false)
                }

            } else {
                verbose(TAG, "It's not have enough space to download the city")
                stopwatch.logElapsed(TAG, "It's not have enough space to download the city", false)
            }

        }

    }

    private fun isWifiNetwork(): Boolean {
        return NetworkUtils.isWifi(context)
    }

    /**
     * 打印返回的结果
     *
     */
    private fun logResult(errorCode: ErrorCode?) {
        verbose(TAG, "offlineMap ret is " + errorCode)
    }

    /**
     * Always queues the task rather than running it inline, even when the caller is already on the
     * main thread.
     */
    private fun postToMain(task: Runnable) {
        mainHandler.post(task)
    }

    /**
     * 网络链接监听器
     *
     */
    private object NetworkConnectedListener : NetworkMonitor.ConnectedListener {
        /**
         * Connections other than Wi-Fi are ignored. A new init check starts only when none exists
         * or the previous one has finished, so repeated connects while a check is running do not
         * stack subscriptions.
         */
        override fun onConnected() {
            if (isWifiNetwork()) {
                val stopwatch = Stopwatch()
                stopwatch.restart()
                if (initDisposable != null) {
                    if (initDisposable!!.isDisposed) {
                        initDisposable = initObservable
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(InitedConsumer, InitErrorConsumer)
                    }
                } else {
                    initDisposable = initObservable
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(InitedConsumer, InitErrorConsumer)
                }
                stopwatch.logElapsed(TAG, "onNetworkConnected mOfflineMap?.isInited " + Thread.currentThread(), false)
            }
        }

        private object InitedConsumer : Consumer<Boolean> {
            /**
             * A false flag does nothing here; the download check then waits for InitListenerImpl's
             * callback or a later Wi-Fi connection.
             */
            override fun accept(isInited: Boolean) {
                if (isInited) {
                    subscribeInitCheck()
                }
            }
        }

        private object InitErrorConsumer : Consumer<Throwable> {
            override fun accept(t: Throwable) {
                // Clearing the field lets the next Wi-Fi connection start a fresh check.
                logException(TAG, t)
                // 重试
                initDisposable = null
            }
        }
    }

    private object InitCheckEmitter : ObservableOnSubscribe<Boolean> {
        @Throws(Exception::class)
        override fun subscribe(emitter: ObservableEmitter<Boolean>) {
            try {
                // Emits the init flag once. An exception goes out through onError, and RxJava
                // ignores the onComplete in finally once onError has been delivered.
                emitter.onNext(offlineMap?.isInited() as Boolean)
            } catch (e: Exception) {
                emitter.onError(e)
            } finally {
                emitter.onComplete()
            }
        }
    }

    private object ErrorLogConsumer : Consumer<Throwable> {
        override fun accept(e: Throwable) {
            logException(TAG, e)
        }
    }

    private object InitListenerImpl : InitListener {
        /**
         * The flag is only logged; subscribeInitCheck runs whatever value the SDK reports.
         */
        override fun onInited(b: Boolean) {
            postToMain(InitedRunnable(b))
        }

        private class InitedRunnable constructor(private val b: Boolean) : Runnable {
            override fun run() {
                verbose(TAG, "offline map init is " + b)
                subscribeInitCheck()
            }
        }
    }

    private object InitDoneConsumer : Consumer<Unit> {
        /**
         * The download step returns Unit, so success has nothing to handle; results are logged
         * inside CityDownloadFunc.
         */
        override fun accept(unit: Unit) {

        }
    }

    /**
     * Each callback hops to the main thread through postToMain; apart from ProgressLogRunnable,
     * the queued runnables only log.
     */
    private class DownloadListenerImpl : DownloadListener {
        override fun onDownloadDelete(data: CityInfo?) {
            postToMain(DeleteLogRunnable(data))
        }

        override fun onDownloadStatusChanged(data: CityInfo?, state: DownloadState?, oldState: DownloadState?, reason: Int) {
            postToMain(StatusLogRunnable(data, state, oldState, reason))
        }

        override fun onDownloadProgressChanged(data: CityInfo?, curSize: Long, totalSize: Long) {
            postToMain(ProgressLogRunnable(data, curSize, totalSize))
        }

        override fun onDownloadFinish(data: CityInfo?, state: DownloadState?) {
            postToMain(FinishLogRunnable(data, state))
        }

        private class DeleteLogRunnable constructor(private val info: CityInfo?) : Runnable {
            override fun run() {
                verbose(TAG, "offlineMap delete " + info?.name)
            }
        }

        private class StatusLogRunnable constructor(private val info: CityInfo?, private val state: DownloadState?, private val oldState: DownloadState?, private val reason: Int) : Runnable {
            override fun run() {
                verbose(TAG, "offlineMap download status changed: " + info?.name + " state: " + state + " oldState: " + oldState + " reason: " + reason)
            }
        }

        private class ProgressLogRunnable constructor(private val info: CityInfo?, private val curSize: Long, private val totalSize: Long) : Runnable {
            override fun run() {
                // Leaving Wi-Fi pauses the task at the next progress tick. The pause targets the
                // city reported in the callback.
                if (!isWifiNetwork()) {
                    verbose(TAG, "It's not wifi network , so pause the task to download " + info?.name)
                    logResult(offlineMap?.pauseDownload(info, context))
                }
                verbose(TAG, "offlineMap download progress changed: " + info?.name
                        + " curSize: " + curSize + " totalSize: " + totalSize)
            }
        }

        internal class FinishLogRunnable constructor(private val info: CityInfo?, private val state: DownloadState?) : Runnable {
            override fun run() {
                verbose(TAG, "offlineMap download finished: " + info?.name + " state: " + state)
            }
        }
    }
}
