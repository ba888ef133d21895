/*
 * Adapts the Miura manager's PED configuration query to an RxJava Observable of PEDConfig. A
 * Listener created per subscription sends the request from init and also serves as the
 * subscription's Disposable; success or failure is forwarded only while it is not disposed.
 */
package com.obdatra.sdk.core.internal.terminal.types.miura.capabilities

import com.obdatra.sdk.android.terminal.miura.api.executor.MiuraManager
import com.obdatra.sdk.android.terminal.miura.api.listener.ApiGetConfigListener
import com.obdatra.sdk.core.internal.model.SimpleDisposable
import com.obdatra.sdk.core.internal.result.PEDConfig
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import java.util.HashMap

class GetMiuraPEDConfigObserver(private val manager: MiuraManager) : Observable<PEDConfig>() {

    override fun subscribeActual(observer: Observer<in PEDConfig>) {
        observer.onSubscribe(Listener(manager, observer))
    }

    private class Listener(mpi: MiuraManager, private val downstream: Observer<in PEDConfig>) : SimpleDisposable(),
        ApiGetConfigListener {
        init {
            mpi.getPEDConfig(this)
        }

        override fun onDispose() {
            // Nothing to do
        }

        override fun onError() {
            if (!isDisposed) {
                downstream.onError(Throwable("GetMiuraPEDConfig: Request failed"))
            }
        }

        override fun onSuccess(configVersions: HashMap<String, String>) {
            if (!isDisposed) {
                // The version map from the callback is passed into PEDConfig as received, with no
                // copying or filtering here.
                downstream.onNext(PEDConfig(configVersions))
            }
        }
    }
}
