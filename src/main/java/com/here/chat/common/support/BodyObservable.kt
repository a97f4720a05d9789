/*
 * Turns a stream of Retrofit Responses into a stream of bodies. Each successful response emits its
 * body, and an unsuccessful one becomes an HttpException error. After that error, the done flag
 * drops the upstream's completion. Any later upstream error is wrapped in an AssertionError and
 * sent to RxJavaPlugins rather than to the observer.
 */
package com.here.chat.common.support

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.exceptions.CompositeException
import io.reactivex.exceptions.Exceptions
import io.reactivex.plugins.RxJavaPlugins
import retrofit2.Response
import retrofit2.adapter.rxjava2.HttpException

class BodyObservable<T>(private val upstream: Observable<Response<T>>) : Observable<T>() {
    override fun subscribeActual(observer: Observer<in T>) {
        upstream.subscribe(BodyObserver(observer))
    }

    private class BodyObserver<R>(private val downstream: Observer<in R>) : Observer<Response<R>> {
        private var done = false


        override fun onNext(response: Response<R>) {
            if (response.isSuccessful) {
                downstream.onNext(response.body() as R)
            } else {
                // Set before onError so the upstream onComplete that follows is not forwarded
                // after the error.
                done = true
                val t = HttpException(response)
                try {
                    downstream.onError(t)
                } catch (inner: Throwable) {
                    Exceptions.throwIfFatal(inner)
                    // An observer that throws from onError cannot be signalled again, so both
                    // errors go to the global handler together.
                    RxJavaPlugins.onError(CompositeException(t, inner))
                }
            }
        }

        override fun onSubscribe(disposable: Disposable) {
            downstream.onSubscribe(disposable)
        }

        override fun onComplete() {
            if (!done) {
                downstream.onComplete()
            }
        }

        override fun onError(throwable: Throwable) {
            if (!done) {
                downstream.onError(throwable)
            } else {
                val broken = AssertionError(
                        "This should never happen! Report as a bug with the full stacktrace.")
                broken.initCause(throwable)
                RxJavaPlugins.onError(broken)
            }
        }
    }
}
