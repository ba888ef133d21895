/*
 * Defines the contract for bonding a card reader: a caller sends Start, Stop, ConfirmCode or
 * ContinueBonding actions and follows progress through a shared state value. That state moves
 * through connecting, code confirmation, advertising-stop and finalizing stages, ending in Done
 * with a tag and reader info, or in Failed with an error reason. The companion factory picks a
 * Datecs bonder implementation from the reader model and wires in the reader manager, key storage,
 * Bluetooth and transport objects that implementation needs.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.feature.cardreader.readers.manager.readers
import com.torlatro.sdk.feature.cardreader.readers.storage.EncryptionKeysStorage
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV2
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.ReaderV2TransportImpl
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.ReaderV3TransportImpl
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.ReaderBonderV1
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.ReaderBonderV2
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.ReaderBonderV3
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.DatecsReaderTransportNavigator
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.usb.ReaderTransportUtil
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.usb.UsbManager

internal interface ReaderBonder {
    /**
     * Holds the current bonding stage as a State value from the sealed hierarchy below.
     */
    val state: com.torlatro.sdk.commons.state.State<State>
    /**
     * Drives the bonding process with one of the Action values.
     */
    fun action(action: Action)

    /**
     * Reasons a bonding attempt can end with, carried by State.Failed.
     */
    enum class Error {
        Cancelled,
        Failed,
        TransportError,
        InvalidHardware,
        CodeRejected,
        ConfirmCodeTimeout,
        InvalidPublicKey,
        InvalidNonce,
        NoEncryption,
    }

    /**
     * Initial and Connecting keep the default object toString, while the other stages override it
     * with a fixed label.
     */
    sealed class State {
        object Initial : State()
        object Connecting : State()
        /**
         * The string form leaves out the numeric code, so printing this state never shows it.
         */
        class ConfirmCode(val code: Int) : State() {
            override fun toString(): String = "ConfirmCode"
        }
        class ConfirmCodeOnReader(val code: Int) : State() {
            override fun toString(): String = "ConfirmCodeOnReader"
        }
        object AdvertisingStopNeeded : State() {
            override fun toString(): String = "AdvertisingStopNeeded"
        }
        object Finalizing : State() {
            override fun toString(): String = "Finalizing"
        }
        /**
         * Prints only "Done", without the tag or reader info.
         */
        class Done(val tag: String, val info: CardReaderInfo) : State() {
            override fun toString(): String = "Done"
        }
        class Failed(val error: Error) : State() {
            /**
             * Includes the error name, so a cancelled attempt prints "Failed[Cancelled]".
             */
            override fun toString(): String = "Failed[$error]"
        }
    }

    sealed class Action {
        object Start : Action() {
            override fun toString(): String = "Start"
        }
        object Stop : Action() {
            override fun toString(): String = "Stop"
        }
        object ConfirmCode : Action() {
            override fun toString(): String = "ConfirmCode"
        }
        object ContinueBonding : Action() {
            override fun toString(): String = "ContinueBonding"
        }
    }

    companion object {
        /**
         * The when over ReaderModel is exhaustive, so adding a model fails compilation until it
         * gets a branch here.
         */
        internal fun create(
            bluetooth: Bluetooth,
            manager: ReadersManager,
            keyStorage: EncryptionKeysStorage,
            model: ReaderModel,
            name: String,
            address: String,
            color: ReaderColor,
            userConfigState: com.torlatro.sdk.commons.state.State<UserConfig>,
            usbManager: UsbManager,
            transactionsManager: TransactionsManager
        ): ReaderBonder {
            return when (model) {
                ReaderModel.DatecsV3 -> {
                    // The transport utility is created once per bonder, while each call of the
                    // lambda below builds a new peripheral and reader around it.
                    val util = ReaderTransportUtil.create(usbManager, name, null)
                    val readers = EventsLoop.readers
                    // The reader is built inside a lambda, so no peripheral or transport is
                    // created until the bonder calls it.
                    ReaderBonderV3(manager, keyStorage, readers, address, {
                        // Unlike the V2 branch, this peripheral request passes a third argument of
                        // true.
                        val peripheral = bluetooth.peripheral(address, 2, true)
                        val impl = DatecsReaderTransportNavigator.create(peripheral, util, transactionsManager)
                        // The new reader starts in DatecsReader.State.Initial and shares the
                        // EventsLoop.readers loop with the bonder.
                        DatecsReaderV3(peripheral, name, color, userConfigState, impl, EventsLoop.readers, ReaderV3TransportImpl(), DatecsReader.State.Initial)
                    })
                }
                ReaderModel.DatecsV2 -> {
                    val util = ReaderTransportUtil.create(usbManager, name, null)
                    val readers = EventsLoop.readers
                    ReaderBonderV2(manager, keyStorage, readers, address, {
                        val peripheral = bluetooth.peripheral(address, 2)
                        val impl = DatecsReaderTransportNavigator.create(peripheral, util, transactionsManager)
                        DatecsReaderV2(peripheral, name, color, userConfigState, impl, EventsLoop.readers, ReaderV2TransportImpl(), DatecsReader.State.Initial)
                    })
                }
                // V1 gets its peripheral right away, with 1 as the second argument, and receives
                // neither key storage nor a reader factory.
                ReaderModel.DatecsV1 -> ReaderBonderV1(bluetooth, bluetooth.peripheral(address, 1), name, manager)
                // Throws AssertionError for this model, so callers must not ask for a bonder for
                // it.
                ReaderModel.DatecsTouchV1 -> throw AssertionError("Not supported reader")
            }
        }
    }
}
