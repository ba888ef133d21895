/*
 * Implements the SDK facade by exposing the injected managers and driving a small start/stop state
 * machine. Start, Stop and update-notification changes become Actions, and reduce maps the current
 * State and Action to the next State. The MutableState change callback starts or stops Bluetooth,
 * the readers manager, location info and the update-notification observer when the machine enters
 * or leaves a working state. While an update notification is active, the machine holds KeepActive,
 * records a stop request in stopNext, and applies it when the notification is released.
 */
package com.zalsavel.payments.android.sdk

import com.zalsavel.android.commons.network.Network
import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.payments.android.bluetooth.Bluetooth
import com.zalsavel.payments.android.core.LocationInfoController
import com.zalsavel.payments.android.payment.TransactionsManager
import com.zalsavel.payments.android.payment.accessibility.PaymentsAccessibilityManager
import com.zalsavel.payments.android.payment.refunds.RefundsManager
import com.zalsavel.payments.android.peripherals.barcode.BarcodeScannerManager
import com.zalsavel.payments.android.readers.core.Translations
import com.zalsavel.payments.android.readers.manager.ReadersManager
import com.zalsavel.payments.android.readers.pairing.PairingManager
import com.zalsavel.payments.android.readers.update.UpdateNotificationManager
import com.zalsavel.payments.android.sdk.analytics.InternalAnalyticsReporter
import com.torlatro.android.sdk.core.auth.AuthenticationManager

internal class ZalsaVelSDKImpl(
    override val translations: Translations,
    override val bluetooth: Bluetooth,
    override val user: User,
    override val transactionsManager: TransactionsManager,
    override val barcodeScannerManager: BarcodeScannerManager,
    override val pairingManager: PairingManager,
    override val refundsManager: RefundsManager,
    override val analyticsReporter: InternalAnalyticsReporter,
    private val readersManager: ReadersManager,
    private val notificationManager: UpdateNotificationManager,
    private val locationInfoController: LocationInfoController,
    private val eventsLoop: EventsLoop,
    private val network: Network
) : ZalsaVelSDK, StateObserver<UpdateNotificationManager.State>, InternalDependencyHolder {

    /**
     * The callback receives (new, old) and hands them to mutate in (old, new) order.
     */
    private val state = MutableState.create<State>(State.Inactive) { new, old ->
        mutate(old, new)
    }

    private fun action(action: Action) {
        state.update { current ->
            reduce(current, action)
        }
    }

    /**
     * Only transitions across the WorkingState boundary have effects, so moving from Active to
     * KeepActive, or between stopNext values, starts and stops nothing.
     */
    private fun mutate(old: State, new: State) {
        val start = old !is WorkingState && new is WorkingState
        if (start) {
            bluetooth.start()
            readersManager.action(ReadersManager.Action.Start)
            // Update notifications are observed only while working, so KeepActive and Release
            // actions come from here only in a working state.
            notificationManager.state.addObserver(this, eventsLoop)
            locationInfoController.start()
        }

        val stop = old is WorkingState && new !is WorkingState
        if (stop) {
            bluetooth.stop()
            readersManager.action(ReadersManager.Action.Stop)
            notificationManager.state.removeObserver(this)
            locationInfoController.stop()
        }
    }

    internal fun reduce(current: State, action: Action): State = when (current) {
        is State.Active -> reduce(current, action)
        is State.Inactive -> reduce(current, action)
        is State.KeepActive -> reduce(current, action)
    }

    private fun reduce(current: State.Active, action: Action): State {
        return when (action) {
            Action.Start -> current
            Action.Stop -> State.Inactive
            // Entering KeepActive from Active starts with no pending stop.
            Action.KeepActive -> State.KeepActive(false)
            Action.Release -> current
        }
    }

    private fun reduce(current: State.KeepActive, action: Action): State {
        return when (action) {
            // Example: KeepActive(true) plus Start gives KeepActive(false), which cancels the
            // pending stop.
            Action.Start -> if (current.stopNext) State.KeepActive(false) else current
            // A Stop during an update is deferred: KeepActive(false) becomes KeepActive(true), and
            // the machine stays working until Release.
            Action.Stop -> if (!current.stopNext) State.KeepActive(true) else current
            Action.KeepActive -> current
            // With a pending stop, Release goes to Inactive, which triggers mutate's stop effects;
            // otherwise it returns to Active with no effects.
            Action.Release -> if (current.stopNext) State.Inactive else State.Active
        }
    }

    private fun reduce(current: State.Inactive, action: Action): State {
        return when (action) {
            // Only Start leaves Inactive; KeepActive and Release are ignored here.
            Action.Start -> State.Active
            Action.Stop -> current
            Action.KeepActive -> current
            Action.Release -> current
        }
    }

    override fun start() {
        // The action is queued on eventsLoop, while network.start runs at once on the caller's
        // thread.
        eventsLoop.post { action(Action.Start) }
        network.start()
    }

    override fun stop() {
        eventsLoop.post { action(Action.Stop) }
    }

    override val isInitialized: Boolean
        get() = true

    override val paymentsAccessibilityManager: PaymentsAccessibilityManager =
        readersManager.paymentAccessibilityManager

    override val versionName: String = "1.36.8"

    override val versionCode: Int = 13608

    override fun onNext(value: UpdateNotificationManager.State) {
        // Runs on eventsLoop, because the observer is registered with that loop.
        when (value) {
            is UpdateNotificationManager.State.Active -> action(Action.KeepActive)
            is UpdateNotificationManager.State.Inactive -> action(Action.Release)
        }
    }

    /**
     * Marker for states in which hardware and observers run; mutate checks it to decide whether to
     * start or stop.
     */
    interface WorkingState

    sealed class State {
        object Active : State(), WorkingState
        object Inactive : State()
        class KeepActive(val stopNext: Boolean) : State(), WorkingState
    }

    sealed class Action {
        object Start : Action()
        object Stop : Action()
        object KeepActive : Action()
        object Release : Action()
    }

    override val isLoggedIn: Boolean
        get() = (user as? AuthenticationManager)?.isLoggedIn ?: false
}
