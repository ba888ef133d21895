/*
 * Reads the terminal's system clock through the Miura manager and delivers it as an RxJava
 * Observable of SystemClock. Subscribing creates a Listener that sends the request during
 * construction and is passed to onSubscribe as the Disposable; its callbacks forward a result or
 * an error only while not disposed.
 */
package com.obdatra.sdk.core.internal.terminal.types.miura.capabilities

import com.obdatra.sdk.android.terminal.miura.api.executor.MiuraManager
import com.obdatra.sdk.android.terminal.miura.api.listener.ApiGetSystemClockListener
import com.obdatra.sdk.core.internal.model.SimpleDisposable
import com.obdatra.sdk.core.internal.result.SystemClock
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import java.util.Date

class GetMiuraSystemClockObserver(private val manager: MiuraManager) : Observable<SystemClock>() {

    override fun subscribeActual(observer: Observer<in SystemClock>) {
        observer.onSubscribe(Listener(manager, observer))
    }

    private class Listener(mpi: MiuraManager, private val downstream: Observer<in SystemClock>) :
        SimpleDisposable(), ApiGetSystemClockListener {
        init {
            mpi.getSystemClock(this)
        }

        override fun onDispose() {
            // Nothing to do
        }

        override fun onError() {
            if (!isDisposed) {
                downstream.onError(Throwable("GetMiuraSystemClock: Request failed"))
            }
        }

        override fun onSuccess(date: Date) {
            if (!isDisposed) {
                // The Date reported by the terminal is wrapped unchanged.
                downstream.onNext(SystemClock(date))
            }
        }
    }
}
