/*
 * Turns each change of the pairing wizard's state into zero or more analytics events. report
 * compares the previous state with the new one and checks every condition separately, with no else
 * between them, so one transition can emit several events. For example, going from SelectModel to
 * Scanning emits ClickedStartScanning and then ViewedScanning. dispatch builds a JSONObject
 * payload with the session id and any optional details given to it, then sends it as a Gdp.Event
 * under CardReader/Pairing. Callers must pass the state that held before the change as old,
 * because most "Viewed" events fire only when a state is newly entered.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderBonder.Error.Cancelled
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderBonder.Error.CodeRejected
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderBonder.Error.ConfirmCodeTimeout
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderBonder.Error.Failed
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderBonder.Error.InvalidHardware
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderBonder.Error.InvalidNonce
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderBonder.Error.InvalidPublicKey
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderBonder.Error.NoEncryption
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderBonder.Error.TransportError
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderSettings.State
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderSettings.State.AdvertisingStopNeeded
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderSettings.State.BluetoothDisabled
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderSettings.State.BondFailed
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderSettings.State.BondSuccess
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderSettings.State.Bonding
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderSettings.State.CheckingBondStatus
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderSettings.State.ConfirmCode
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderSettings.State.ConfirmCodeOnReader
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderSettings.State.DirectPairFailed
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderSettings.State.DirectPairScanning
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderSettings.State.FinalizingBonding
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderSettings.State.Info
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderSettings.State.LoadingModels
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderSettings.State.Scanning
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderSettings.State.SelectModel
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderSettings.State.StartPairingMode
import org.json.JSONObject

/**
 * sessionId goes into every event, while readerTypeProvider is called only for events that carry a
 * ReaderModel, to fill the readerType field.
 */
internal class ReaderConnectorAnalyticsReporterImpl(
    private val sessionId: String,
    private val readerTypeProvider: (ReaderModel) -> String,
    private val analytics: Analytics
) : ReaderConnectorAnalyticsReporter {

    /**
     * Maps the reader colour to the "color" value, where Unknown gives an empty string rather than
     * leaving the key out. Because the when has no else branch, a new ReaderColor case must be
     * added here.
     */
    private val Device.readerColorDescription
        get() = when (color) {
            ReaderColor.Unknown -> ""
            ReaderColor.White -> "LIGHT"
            ReaderColor.Black -> "DARK"
            ReaderColor.Ocean -> "OCEAN"
        }

    private val Device.powerStateDescription: String
        get() = if (isPowerOn) "ON" else "OFF"

    /**
     * Each optional argument left null leaves its keys out of the payload entirely, so the same
     * action can reach analytics with different sets of fields.
     */
    private fun dispatch(
        action: String,
        page: String,
        model: ReaderModel? = null,
        reason: String? = null,
        device: Device? = null,
        directlyPairType: DirectPairType? = null
    ) {
        val data = JSONObject().apply {
            // Sent on every event, whatever the other arguments are.
            put("sdkVersionV2", "2.24.2")
            put("sessionId", sessionId)

            model?.let {
                put("readerType", readerTypeProvider(it))
            }

            reason?.let { put("reason", it) }

            // All four device fields are written together, so an event either has the full device
            // description or none of it.
            device?.run {
                put("name", name)

                // rssi is widened to Long before it is put into the JSON.
                put("rssi", rssi.toLong())
                put("color", readerColorDescription)
                put("powerState", powerStateDescription)
            }

            directlyPairType?.let { put("directPairType", it) }
        }

        analytics.dispatch(
            Gdp.Event(
                domain = "CardReader",
                subdomain = "Pairing",
                page = page,
                action = action,
                eventVariables = data
            )
        )
    }

    /**
     * The checks run in source order, which fixes the order of events when more than one condition
     * matches a single transition.
     */
    override fun report(old: State, state: State) {
        if (old !is SelectModel && state is SelectModel) {
            dispatch(action = "ViewedWizard", page = "Wizard")
        }

        // This check and the next one both cover entering Scanning by a user action, so each adds
        // a click event ahead of the ViewedScanning event below.
        if (old is SelectModel && state is Scanning) {
            dispatch(
                action = "ClickedStartScanning",
                page = "Scanning",
                model = state.model
            )
        }

        if (old is StartPairingMode && state is Scanning) {
            dispatch(
                action = "ClickedStartScanning",
                page = "Scanning",
                model = state.model
            )
        }

        // Fires on any entry into Scanning, including the two click paths above, but not on
        // updates within Scanning.
        if (old !is Scanning && state is Scanning) {
            dispatch(
                action = "ViewedScanning",
                page = "Scanning",
                model = state.model
            )
        }

        // A Scanning-to-Scanning change is a scan update. A device counts as new if no device in
        // the old list has both the same address and the same power state, so a known reader that
        // switches on is reported again. Only the first such device is reported per update, so two
        // readers appearing in one update produce a single FoundDevice event.
        if (old is Scanning && state is Scanning) {
            // First device not present in the previous scan with the same address and power state
            val newDevice = state.devices.firstOrNull { device ->
                old.devices.none {
                    it.address == device.address && it.isPowerOn == device.isPowerOn
                }
            }

            newDevice?.let {
                dispatch(
                    action = "FoundDevice",
                    page = "Scanning",
                    model = state.model,
                    device = it
                )
            }
        }

        // Leaving Scanning for any of these three states is reported with the reason "Cancelled",
        // and the model comes from the Scanning state being left.
        if (old is Scanning && (state is CheckingBondStatus || state is StartPairingMode || state is LoadingModels)) {
            dispatch(
                action = "ExitedScanning",
                page = "Scanning",
                model = old.model,
                reason = "Cancelled"
            )
        }

        // Only a Bonding state reached straight from CheckingBondStatus is reported. Entering
        // Bonding from any other state emits nothing here.
        if (old is CheckingBondStatus && state is Bonding) {
            dispatch(
                action = "ViewedBondingStarted",
                page = "Bonding",
                model = state.model,
                directlyPairType = state.directlyPairType
            )
        }

        if (old !is ConfirmCode && state is ConfirmCode) {
            dispatch(
                action = "ViewedConfirmCode",
                page = "Bonding",
                model = state.model,
                directlyPairType = state.directlyPairType
            )
        }

        // Click events are tied to exact pairs of states. ConfirmCode to FinalizingBonding,
        // skipping ConfirmCodeOnReader, emits neither click event.
        if (old is ConfirmCode && state is ConfirmCodeOnReader) {
            dispatch(
                action = "ClickedConfirmOnPhone",
                page = "Bonding",
                model = state.model,
                directlyPairType = state.directlyPairType
            )
        }

        // This transition also matches the next check, giving ClickedConfirmOnReader followed by
        // ViewedBondingFinalizing.
        if (old is ConfirmCodeOnReader && state is FinalizingBonding) {
            dispatch(
                action = "ClickedConfirmOnReader",
                page = "Bonding",
                model = state.model,
                directlyPairType = state.directlyPairType
            )
        }

        if (old !is FinalizingBonding && state is FinalizingBonding) {
            dispatch(
                action = "ViewedBondingFinalizing",
                page = "Bonding",
                model = state.model,
                directlyPairType = state.directlyPairType
            )
        }

        if (old !is AdvertisingStopNeeded && state is AdvertisingStopNeeded) {
            dispatch(
                action = "ViewedAdvertisingStopNeeded",
                page = "Bonding",
                model = state.model,
                directlyPairType = state.directlyPairType
            )
        }

        // Unlike the other bonding states, BondSuccess carries its model inside info.
        if (old !is BondSuccess && state is BondSuccess) {
            dispatch(
                action = "ViewedBondingFinished",
                page = "Bonding",
                model = state.info.model,
                directlyPairType = state.directlyPairType
            )
        }

        // Each bonder error is mapped to a fixed reason string. The when has no else branch, so a
        // new error case needs a string here.
        if (old !is BondFailed && state is BondFailed) {
            dispatch(
                action = "ViewedBondingFailed",
                page = "Bonding",
                model = state.model,
                reason = when (state.error) {
                    Cancelled -> "Canceled"
                    Failed -> "Failed"
                    InvalidHardware -> "HardwareError"
                    TransportError -> "TransportError"
                    CodeRejected -> "CodeRejected"
                    ConfirmCodeTimeout -> "Timeout"
                    InvalidNonce -> "InvalidNonce"
                    InvalidPublicKey -> "InvalidPublicKey"
                    NoEncryption -> "NoEncryption"
                },
                directlyPairType = state.directlyPairType
            )
        }

        // The help view and Bluetooth-disabled events carry no model or device, only the session
        // id.
        if (old !is Info && state is Info) {
            dispatch(
                action = "ViewedHelpView",
                page = "HelpView"
            )
        }

        if (old !is BluetoothDisabled && state is BluetoothDisabled) {
            dispatch(
                action = "ViewedBluetoothDisabled",
                page = "Permissions"
            )
        }

        // Both direct-pair events take the model and the pair type from state.directPair.
        if (old !is DirectPairScanning && state is DirectPairScanning) {
            dispatch(
                action = "ViewedDirectPair",
                page = "DirectPair",
                model = state.directPair.model,
                directlyPairType = state.directPair.type
            )
        }

        if (old !is DirectPairFailed && state is DirectPairFailed) {
            dispatch(
                action = "ViewedDirectPairFailed",
                page = "DirectPair",
                model = state.directPair.model,
                directlyPairType = state.directPair.type
            )
        }
    }
}
