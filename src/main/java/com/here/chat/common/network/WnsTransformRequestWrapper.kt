/*
 * Sends a request over WNS, optionally bounded by a timeout. If WNS fails with a WnsException or
 * IOException, the request falls back to a direct connection that is retried up to a configured
 * limit. requestAfterDelay zips a timer with the WNS observable, so the WNS response comes through
 * unless the timer errors first, and WnsErrorHandler switches failures to requestWithRetry.
 * Mutable fields shared by the inner classes record start times, durations, failure text and the
 * retry count, which FinallyLogger writes as one line. On a final failure, an HTTP 403 meaning
 * token expiry releases the ChatCallback module.
 */
package com.here.chat.common.network

import android.text.TextUtils
import com.google.gson.Gson
import com.here.chat.common.callback.ChatCallback
import com.here.chat.common.hereapi.bean.ApiResponse
import com.here.chat.common.support.ApiClient2
import com.here.chat.common.support.BodyObservable
import com.here.chat.common.support.ModuleRegistry
import com.here.chat.common.support.WnsConfig
import com.here.chat.logic.login.WnsException
import com.daltavia.utils.DaltaviaLog
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function
import io.reactivex.functions.Action
import io.reactivex.schedulers.Schedulers
import retrofit2.HttpException
import java.io.IOException
import java.util.concurrent.TimeUnit

class WnsTransformRequestWrapper(
    private val wnsObservable: BodyObservable<Any>,
    private val directConnObservable: Observable<Any>,
    private val requestPath: String
) {

    /**
     * Wall-clock start stamps and elapsed milliseconds, set by whichever success or failure path
     * ends each channel, and added up into allTime by FinallyLogger.
     */
    private var wnsStartTime: Long = 0
    private var directStartTime: Long = 0
    private var wnsTime: Long = 0
    private var directTime: Long = 0
    private var wnsFailedDesc: String = ""
    private var directFailedDesc: String = ""
    /**
     * Count of direct-connection retries so far; it lives on the wrapper, so it is shared by every
     * fallback run through this instance.
     */
    private var retryCount: Int = 0

    /**
     * When time is 0 the timer is a single item with no timeout branch, so the zip waits as long
     * as WNS does; the chained timeout applies only in the else branch. The outer just(1) defers
     * building the zip until subscription, which is when wnsStartTime is stamped.
     */
    fun requestAfterDelay(time: Long): Observable<Any> {
        // Emits once right away, then fails with an IOException once the timeout elapses
        val timer = if (time == 0L) Observable.just<Any>(1L) else Observable.timer(time, TimeUnit.MILLISECONDS)
                .map(TimeoutError(time))
                .startWith(1)
                .observeOn(Schedulers.io())
        return Observable.just(1).flatMap(WnsAndDirectZip(timer))
    }

    private fun requestWithRetry(retryCount: Int): Observable<Any> =
        directConnObservable.map(OnDirectSuccess())
                .retryWhen(RetryHandler(retryCount))


    private inner class RetryHandler(private val retryCount: Int) : Function<Observable<Throwable>, Observable<Any>> {
        override fun apply(throwableObservable: Observable<Throwable>): Observable<Any> {
            return throwableObservable.flatMap(RetryWhenFunction())
        }


        private inner class RetryWhenFunction : Function<Throwable, Observable<Any>> {

            /**
             * The parameter retryCount is the limit and the qualified field is the counter: with a
             * limit of 2, the first two non-HTTP failures raise the counter to 1 and 2 and
             * resubscribe, and the third ends with the error, giving at most three attempts.
             */
            override fun apply(throwable: Throwable): Observable<Any> {
                // HTTP errors are not retried
                if (throwable !is HttpException && this@WnsTransformRequestWrapper.retryCount < retryCount) {
                    // Emitting any item makes retryWhen resubscribe to the direct request right
                    // away, with no delay.
                    return Observable.just(1).map(RetryTimerTick())
                } else {
                    DaltaviaLog.debug(TAG, "retry end")
                    DaltaviaLog.error(TAG, throwable.message)
                    directTime = System.currentTimeMillis() - directStartTime
                    directFailedDesc = throwable.message ?: "failed"
                    logError(throwable)
                    handleTokenTimeout(throwable)
                    // Returning an error rather than an item stops retryWhen and sends this
                    // throwable downstream.
                    return Observable.error(throwable)
                }
            }

            private inner class RetryTimerTick : Function<Int, Unit> {
                override fun apply(integer: Int) {
                    this@WnsTransformRequestWrapper.retryCount++
                    DaltaviaLog.debug(TAG, "retry timer ------ " + this@WnsTransformRequestWrapper.retryCount)
                }
            }
        }
    }

    private inner class TimeoutError(private val timeout: Long) : Function<Long, Any> {
        /**
         * Throwing inside map turns the timer's tick into onError, which fails the zip if WNS has
         * not answered by then.
         */
        override fun apply(aLong: Long): Any {
            DaltaviaLog.error(TAG, "wns request timeout ,spend time = " + (System.currentTimeMillis() - wnsStartTime))
            throw IOException("wns request time out , time = " + timeout)
        }
    }

    private inner class OnDirectSuccess : Function<Any, Any> {
        override fun apply(any: Any): Any {
            directTime = System.currentTimeMillis() - directStartTime
            DaltaviaLog.debug(TAG, "direct Conn request success ,spend time = " + directTime + " , retry count " + retryCount)
            return any
        }
    }

    inner class WnsErrorHandler(private val config: WnsConfig) : Function<Throwable, Observable<Any>> {

        /**
         * An IOException, including the one TimeoutError throws, or a WnsException leads to the
         * direct fallback; any other error is logged, checked for token expiry and rethrown.
         */
        override fun apply(throwable: Throwable): Observable<Any> {
            wnsTime = System.currentTimeMillis() - wnsStartTime
            DaltaviaLog.error(TAG, "wns request failed , spend time = $wnsTime")
            DaltaviaLog.logException(TAG, throwable)
            wnsFailedDesc = if (throwable is WnsException) throwable.description else throwable.message ?: "failed"
            return if (throwable is WnsException || throwable is IOException) {
                DaltaviaLog.debug(TAG, "can use directConn")
                directStartTime = System.currentTimeMillis()
                requestWithRetry(config.retryCount)
            } else {
                logError(throwable)
                handleTokenTimeout(throwable)
                Observable.error(throwable)
            }
        }
    }

    private inner class WnsAndDirectZip(private val timer: Observable<Any>) : Function<Int, Observable<Any>> {

        override fun apply(integer: Int): Observable<Any> {
            wnsStartTime = System.currentTimeMillis()
            return Observable.zip<Any, Any, Any>(timer, wnsObservable, ZipCombiner())
                    .doFinally(FinallyLogger())
        }

        private inner class ZipCombiner : BiFunction<Any, Any, Any> {
            /**
             * Zip pairs the timer's immediate startWith item with the first WNS item; the first
             * argument is that timer item and is dropped.
             */
            override fun apply(throwable: Any, wnsResponse: Any): Any {
                wnsTime = System.currentTimeMillis() - wnsStartTime
                DaltaviaLog.debug(TAG, "wns request success , spend time = $wnsTime")
                return wnsResponse
            }
        }

        private inner class FinallyLogger : Action {
            override fun run() {
                DaltaviaLog.debug(TAG, "path:" + requestPath +
                        "|wnsTime:" + wnsTime +
                        "|wnsFailedDesc:" + wnsFailedDesc +
                        "|directTime:" + directTime +
                        "|directFailedDesc:" + directFailedDesc +
                        "|retryCount:" + retryCount +
                        "|allTime:" + (wnsTime + directTime))
            }
        }
    }

    companion object {

        private const val TAG = "WnsTransformRequestWrapper"

        /**
         * Returns true only when an authorization exists and the body parses to status 403 with
         * message "Access Denied", or to status CODE_403100; a parse failure is logged and yields
         * false.
         */
        private fun isTokenTimeout(json: String): Boolean {
            if (TextUtils.isEmpty(ApiClient2.buildAuthorization()) || TextUtils.isEmpty(json)) {
                return false
            }
            try {
                val response = Gson().fromJson(json, ApiResponse::class.java)
                return response.status == 403 && response.message == "Access Denied"
                        || response.status == ApiResponse.CODE_403100
            } catch (e: Exception) {
                DaltaviaLog.error(TAG, "isTokenTimeoutException failed")
                DaltaviaLog.logException(TAG, e)
            }

            return false
        }

        private fun logError(e: Throwable?) {
            DaltaviaLog.error(TAG, ApiClient2.parseErrorBody(e))
        }

        /**
         * Only an HTTP 403 whose error body passes isTokenTimeout releases the registered
         * ChatCallback, and a missing module is skipped.
         */
        private fun handleTokenTimeout(throwable: Throwable) {
            if (throwable is HttpException) {
                val code = throwable.code()
                if (code == 403) {
                    val errMsg = ApiClient2.parseErrorBody(throwable)
                    if (isTokenTimeout(errMsg)) {
                        DaltaviaLog.debug(TAG, "token is timeout")
                        val callback = ModuleRegistry.findModule(ChatCallback::class.java)
                        callback?.release()
                    } else {
                        DaltaviaLog.debug(TAG, "httpException is not the token timeout, do not refresh token")
                    }
                }
            }
        }
    }
}
