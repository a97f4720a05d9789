/*
 * Runs a Retrofit Call synchronously on the subscribing thread, emits its single Response, then
 * completes. Each subscription works on its own clone of the call. Disposing the subscription
 * cancels that clone, after which no response, completion or error is delivered.
 */
package com.here.chat.common.support

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.exceptions.CompositeException
import io.reactivex.exceptions.Exceptions
import io.reactivex.plugins.RxJavaPlugins
import retrofit2.Call
import retrofit2.Response

class CallObservable<T>(private val originalCall: Call<T>) : Observable<Response<T>>() {

    override fun subscribeActual(observer: Observer<in Response<T>>) {
        // Clone the call for each new observer.
        val call = originalCall.clone()
        observer.onSubscribe(CallDisposable(call))

        // Tells a throw from onComplete, which goes to RxJavaPlugins, apart from a failed request
        // or a throwing onNext, which go to the observer.
        var completed = false
        try {
            val response = call.execute()
            if (!call.isCanceled) {
                observer.onNext(response)
            }
            // Checked again because onNext may have disposed the subscription.
            if (!call.isCanceled) {
                completed = true
                observer.onComplete()
            }
        } catch (t: Throwable) {
            Exceptions.throwIfFatal(t)

            if (completed) {
                RxJavaPlugins.onError(t)
            } else if (!call.isCanceled) {
                try {
                    observer.onError(t)
                } catch (inner: Throwable) {
                    Exceptions.throwIfFatal(inner)
                    RxJavaPlugins.onError(CompositeException(t, inner))
                }

            }
        }
    }

    private class CallDisposable(private val call: Call<*>) : Disposable {
        override fun isDisposed(): Boolean {
            return call.isCanceled
        }

        override fun dispose() {
            call.cancel()
        }
    }
}
