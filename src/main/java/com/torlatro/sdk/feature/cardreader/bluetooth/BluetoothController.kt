/*
 * Extends Bluetooth with a single action entry point that takes Action values. The actions are
 * adapter on and off, resume and pause, permission changes, bond requests and results, starting
 * and stopping LE and classic scans, and connection requests and completions. Device-specific
 * actions identify the device by address. Bond carries a BondingLock, as State.Bonding does.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth

internal interface BluetoothController : Bluetooth {
    /**
     * Perform action on a bluetooth
     */
    fun action(action: Action)

    /**
     * Actions for controller
     */
    sealed class Action {
        object TurnOn : Action() {
            override fun toString() = "TurnOn"
        }

        object TurnOff : Action() {
            override fun toString() = "TurnOff"
        }

        object Resume : Action() {
            override fun toString() = "Resume"
        }

        object Pause : Action() {
            override fun toString() = "Pause"
        }

        object PermissionChange : Action() {
            override fun toString() = "PermissionChange"
        }

        // This class carries the address and the BondingLock together, matching the fields of
        // State.Bonding.
        class Bond(internal val address: String, internal val lock: BondingLock) : Action() {
            override fun toString() = "Bond[$address]"
        }

        class Bonded(internal val address: String) : Action() {
            override fun toString() = "Bonded[$address]"
        }

        // state is a raw integer, of the same kind that onBondStateChanged delivers.
        class BondState(internal val address: String, internal val state: Int) : Action() {
            override fun toString() = "BondState[$address, $state]"
        }

        object StartLowEnergyScan : Action() {
            override fun toString() = "StartLowEnergyScan"
        }

        object StopLowEnergyScan : Action() {
            override fun toString() = "StopLowEnergyScan"
        }

        object StartClassicScan : Action() {
            override fun toString() = "StartClassicScan"
        }

        object StopClassicScan : Action() {
            override fun toString() = "StopClassicScan"
        }

        // Connect and Connected both key on address and pair with State.Connecting, which holds an
        // address.
        class Connect(internal val address: String) : Action() {
            override fun toString() = "Connect [$address]"
        }

        class Connected(internal val address: String) : Action() {
            override fun toString() = "Connected [$address]"
        }
    }
}
