/*
 * Turns one battery-status request to the Miura manager into an RxJava Observable of BatteryData.
 * Each subscription creates a Listener that sends the request while being constructed and is then
 * given to the observer as its Disposable. The manager's callback becomes one onNext or one
 * onError, and either is dropped once the subscriber has disposed.
 */
package com.obdatra.sdk.core.internal.terminal.types.miura.capabilities

import com.obdatra.sdk.android.terminal.miura.api.executor.MiuraManager
import com.obdatra.sdk.android.terminal.miura.api.listener.ApiBatteryStatusListener
import com.obdatra.sdk.core.internal.model.SimpleDisposable
import com.obdatra.sdk.core.internal.result.BatteryData
import com.obdatra.sdk.core.internal.types.ChargingStatus
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer

class GetMiuraBatteryObserver(private val manager: MiuraManager) : Observable<BatteryData>() {

    override fun subscribeActual(observer: Observer<in BatteryData>) {
        observer.onSubscribe(Listener(manager, observer))
    }

    private class Listener(mpi: MiuraManager, private val downstream: Observer<in BatteryData>) :
        SimpleDisposable(), ApiBatteryStatusListener {
        init {
            mpi.getBatteryStatus(this)
        }

        override fun onDispose() {
            // Nothing to do
        }

        override fun onError() {
            if (!isDisposed) {
                downstream.onError(Throwable("GetMiuraPEDConfig: Request failed"))
            }
        }

        override fun onSuccess(chargingStatus: Int, batteryLevel: Int) {
            if (!isDisposed) {
                // The raw charging status goes through ChargingStatus.map; no onComplete follows
                // the value.
                downstream.onNext(BatteryData(batteryLevel, ChargingStatus.map(chargingStatus)))
            }
        }
    }
}
