/*
 * Drives the card reader feature's lifecycle as a small state machine. start() and stop() post
 * actions onto the events loop, and reduce picks the next state. mutate then reacts to the
 * transition by starting or stopping Bluetooth, the readers manager, location info and its
 * observation of update notifications. The update notification manager's state feeds back in
 * through onNext as KeepActive or Release actions, so an active update can hold the feature
 * working after a stop is requested. The remaining members expose injected managers for
 * CardReaderFeature and InternalDependencyHolder.
 */
package com.torlatro.sdk.feature.cardreader.ui

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.os.LocationInfoController
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.payment.accessibility.PaymentsAccessibilityManager
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundsManager
import com.torlatro.sdk.feature.cardreader.peripherals.barcode.BarcodeScannerManager
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.feature.cardreader.readers.pairing.PairingManager
import com.torlatro.sdk.feature.cardreader.readers.update.UpdateNotificationManager
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter
import com.torlatro.sdk.meta.AppInfo

internal class CardReaderFeatureImpl(
    translations: Translations,
    bluetooth: Bluetooth,
    override val transactionsManager: TransactionsManager,
    barcodeScannerManager: BarcodeScannerManager,
    override val pairingManager: PairingManager,
    override val refundsManager: RefundsManager,
    override val analyticsReporter: InternalAnalyticsReporter,
    private val readersManager: ReadersManager,
    private val notificationManager: UpdateNotificationManager,
    private val locationInfoController: LocationInfoController,
    private val eventsLoop: EventsLoop,
    private val appInfo: AppInfo,
) : CardReaderFeature, StateObserver<UpdateNotificationManager.State>, InternalDependencyHolder {

    private val state: MutableState<State> = MutableState.create(State.Inactive, ::mutate)
    override val barcodeScannerManager: BarcodeScannerManager = barcodeScannerManager
    override val bluetooth: Bluetooth = bluetooth
    override val paymentsAccessibilityManager: PaymentsAccessibilityManager =
        readersManager.paymentAccessibilityManager
    override val versionName: String = appInfo.sdkVersion
    override val versionCode: Int = appInfo.sdkVersionCode
    override val readersManagerState: com.torlatro.sdk.commons.state.State<ReadersManager.State> = readersManager.state
    override val translations: Translations = translations

    /**
     * start, stop and onNext all funnel through here, so every state change goes through the same
     * reducer.
     */
    private fun action(action: Action) = state.update { current -> reduce(current, action) }

    /**
     * Services start only when crossing from a non-working state into a WorkingState, and stop
     * only on the reverse crossing. A move between Active and KeepActive leaves them running. The
     * update observer is added and removed in the same steps, so onNext only gets states while the
     * feature is working.
     */
    private fun mutate(old: State, new: State) {
        val wasWorking = old is WorkingState
        val nowWorking = new is WorkingState

        if (!wasWorking && nowWorking) {
            bluetooth.start()
            readersManager.action(ReadersManager.Action.Start)
            notificationManager.state.addObserver(this, eventsLoop)
            locationInfoController.start()
        }

        if (wasWorking && !nowWorking) {
            bluetooth.stop()
            readersManager.action(ReadersManager.Action.Stop)
            notificationManager.state.removeObserver(this)
            locationInfoController.stop()
        }
    }

    /**
     * Start the BT SDK and prepare it to scan for readers. Will do nothing if the SDK is already
     * active.
     */
    fun start() {
        eventsLoop.post { action(Action.Start) }
    }

    /**
     * Stop the BT SDK and all related managers. Will do nothing if the SDK is already inactive.
     */
    fun stop() {
        eventsLoop.post { action(Action.Stop) }
    }

    /**
     * An active update notification pins the feature as working, and an inactive one releases that
     * hold. Any other state is ignored.
     */
    override fun onNext(newState: UpdateNotificationManager.State) {
        when (newState) {
            is UpdateNotificationManager.State.Active -> action(Action.KeepActive)
            is UpdateNotificationManager.State.Inactive -> action(Action.Release)
            else -> Unit
        }
    }

    internal fun reduce(current: State, action: Action): State = when (current) {
        is State.Active -> reduce(current, action)
        is State.Inactive -> reduce(current, action)
        is State.KeepActive -> reduce(current, action)
    }

    /**
     * Stop goes straight to Inactive here. KeepActive moves to KeepActive(false), which is still a
     * working state, so mutate changes nothing.
     */
    private fun reduce(current: State.Active, action: Action): State = when (action) {
        Action.Start -> current
        Action.Stop -> State.Inactive
        Action.KeepActive -> State.KeepActive(false)
        Action.Release -> current
    }

    private fun reduce(current: State.Inactive, action: Action): State = when (action) {
        // Inactive ignores KeepActive and Release, so an update notification alone never starts
        // the services.
        Action.KeepActive -> current
        Action.Release -> current
        Action.Start -> State.Active
        Action.Stop -> current
    }

    /**
     * stopNext remembers whether the latest start or stop request was a stop, and Release settles
     * on that. For example: Active, then KeepActive gives KeepActive(false); Stop gives
     * KeepActive(true); Release gives Inactive, and mutate then stops Bluetooth and the rest.
     */
    private fun reduce(current: State.KeepActive, action: Action): State = when (action) {
        Action.Start -> if (current.stopNext) State.KeepActive(false) else current
        Action.Stop -> if (current.stopNext) current else State.KeepActive(true)
        Action.KeepActive -> current
        Action.Release -> if (current.stopNext) State.Inactive else State.Active
    }

    /**
     * Marker for states in which the services must run; mutate tests old and new states against
     * it.
     */
    internal interface WorkingState

    internal sealed class State {
        object Active : State(), WorkingState

        object Inactive : State()

        /**
         * stopNext is true when a stop arrived while the feature was held active.
         */
        class KeepActive(val stopNext: Boolean) : State(), WorkingState
    }

    internal sealed class Action {
        object Start : Action()
        object Stop : Action()
        object KeepActive : Action()
        object Release : Action()
    }

    companion object {
        const val ID: String = "CardReaderPayments"
    }
}
