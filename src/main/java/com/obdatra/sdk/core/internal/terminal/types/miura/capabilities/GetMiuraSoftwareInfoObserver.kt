/*
 * Fetches the terminal's software details through the Miura manager and emits them as the core
 * SoftwareInfo type through an RxJava Observable. Each subscription creates a Listener that issues
 * the request in its init block and is the Disposable handed to onSubscribe. The manager calls
 * back onSuccess or onError, and the Listener forwards the result downstream unless disposed.
 */
package com.obdatra.sdk.core.internal.terminal.types.miura.capabilities

import com.obdatra.sdk.android.terminal.miura.api.executor.MiuraManager
import com.obdatra.sdk.android.terminal.miura.api.listener.ApiGetSoftwareInfoListener
import com.obdatra.sdk.core.internal.model.SimpleDisposable
import com.obdatra.sdk.core.internal.result.SoftwareInfo
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer

class GetMiuraSoftwareInfoObserver(private val manager: MiuraManager) : Observable<SoftwareInfo>() {

    override fun subscribeActual(observer: Observer<in SoftwareInfo>) {
        observer.onSubscribe(Listener(manager, observer))
    }

    private class Listener(mpi: MiuraManager, private val downstream: Observer<in SoftwareInfo>) :
        SimpleDisposable(), ApiGetSoftwareInfoListener {
        init {
            mpi.getSoftwareInfo(this)
        }

        override fun onDispose() {
            // Nothing to do
        }

        override fun onError() {
            if (!isDisposed) {
                downstream.onError(Throwable("GetMiuraSoftwareInfo: Request failed"))
            }
        }

        override fun onSuccess(softwareInfo: com.obdatra.sdk.android.terminal.miura.api.objects.SoftwareInfo) {
            if (!isDisposed) {
                // Five fields are copied one to one from the API object; the last two constructor
                // arguments are always true here rather than read from the terminal.
                downstream.onNext(
                    SoftwareInfo(
                        softwareInfo.serialNumber,
                        softwareInfo.osType,
                        softwareInfo.osVersion,
                        softwareInfo.mpiType,
                        softwareInfo.mpiVersion,
                        true,
                        true,
                    )
                )
            }
        }
    }
}
