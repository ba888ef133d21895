/*
 * Exposes the Miura manager's P2PE status query as an RxJava Observable of the core P2PEStatus.
 * Every subscription sends a fresh request from the Listener's init block, which runs before
 * onSubscribe is called, so a callback could reach the Listener first. Disposing only suppresses
 * later callbacks; onDispose does nothing, so the request itself is not cancelled.
 */
package com.obdatra.sdk.core.internal.terminal.types.miura.capabilities

import com.obdatra.sdk.android.terminal.miura.api.executor.MiuraManager
import com.obdatra.sdk.android.terminal.miura.api.listener.ApiP2PEStatusListener
import com.obdatra.sdk.core.internal.model.SimpleDisposable
import com.obdatra.sdk.core.internal.result.P2PEStatus
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer

class GetMiuraP2PEStatusObserver(private val manager: MiuraManager) : Observable<P2PEStatus>() {

    override fun subscribeActual(observer: Observer<in P2PEStatus>) {
        observer.onSubscribe(Listener(manager, observer))
    }

    private class Listener(mpi: MiuraManager, private val downstream: Observer<in P2PEStatus>) :
        SimpleDisposable(), ApiP2PEStatusListener {
        init {
            mpi.getP2PEStatus(this)
        }

        override fun onDispose() {
            // Nothing to do
        }

        override fun onError() {
            if (!isDisposed) {
                downstream.onError(Throwable("GetMiuraP2PEStatus: Request failed"))
            }
        }

        override fun onSuccess(p2PEStatus: com.obdatra.sdk.android.terminal.miura.api.objects.P2PEStatus) {
            if (!isDisposed) {
                // Copies the three readiness flags from the terminal API object into the core
                // result type in the same order.
                downstream.onNext(
                    P2PEStatus(
                        p2PEStatus.isPINReady,
                        p2PEStatus.isSREDReady,
                        p2PEStatus.isInitialised,
                    )
                )
            }
        }
    }
}
