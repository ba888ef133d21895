/*
 * Defines the Bluetooth facade. It exposes observable State, peripheral creation by device or by
 * address and type, scanning with settings, start and stop, and bonding with a timeout. The
 * companion builds BluetoothImpl from the context, the Platform object and a fresh broadcast
 * receiver, and it holds one shared events loop. State lists the lifecycle phases. Bonding,
 * StoppingLowEnergyScan, StoppingClassicScan and Connecting each also hold a nextState value.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth

import android.bluetooth.BluetoothDevice
import android.content.Context

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.meta.Platform

import java.util.concurrent.TimeUnit

internal interface Bluetooth {
    companion object {
        /**
         * There is a single loop named "bluetooth" for the whole process, and BondingLock.create
         * uses it when no other loop is passed.
         */
        internal val eventsLoop = EventsLoop.create("bluetooth")

        /**
         * Each call builds a new BluetoothImpl with its own BluetoothBroadcastsReceiverImpl
         * instance.
         */
        fun create(context: Context): Bluetooth {
            return BluetoothImpl(
                context,
                Platform,
                BluetoothBroadcastsReceiver()
            )
        }
    }

    /**
     * Get notifications about states
     */
    val state: com.torlatro.sdk.commons.state.State<State>

    /**
     * Create new peripheral for the specified device
     */
    fun peripheral(device: BluetoothDevice): Peripheral

    /**
     * Create new peripheral with specified address and type
     */
    fun peripheral(address: String, type: Int, requestBigMtu: Boolean = false): Peripheral

    /**
     * Start scanning
     */
    fun scan(settings: ScannerSettings): BluetoothScanner

    /**
     * Start bluetooth
     */
    fun start()

    /**
     * Stop bluetooth
     */
    fun stop()

    /**
     * Bond with a device.
     */
    fun bondWith(peripheral: Peripheral, timeout: Long, timeUnit: TimeUnit): BondResult

    /**
     * States
     */
    sealed class State {
        object Stopped : State() {
            override fun toString() = "Stopped"
        }

        object Disabled : State() {
            override fun toString() = "Disabled"
        }

        object Denied : State() {
            override fun toString() = "Denied"
        }

        object Working : State() {
            override fun toString() = "Working"
        }

        /**
         * Bonding is a class, not an object, because it carries the address being bonded, its
         * BondingLock and the next State.
         */
        class Bonding(
            internal val address: String,
            internal val lock: BondingLock,
            internal val nextState: State
        ): State() {
            override fun toString() = "Bonding($address)"
        }

        object LowEnergyScanning : State() {
            override fun toString() = "LowEnergyScanning"
        }

        object ClassicScanning : State() {
            override fun toString() = "ClassicScanning"
        }

        /**
         * The toString output includes the wrapped state, e.g. a next state of Working is shown
         * inside the brackets.
         */
        class StoppingLowEnergyScan(internal val nextState: State) : State() {
            override fun toString() = "StoppingLowEnergyScan  [$nextState]"
        }

        class StoppingClassicScan(internal val nextState: State) : State() {
            override fun toString() = "StoppingClassicScan [$nextState]"
        }

        /**
         * Connecting records which address is in progress and the State that it holds as next.
         */
        class Connecting(internal val address: String, internal val nextState: State) : State() {
            override fun toString() = "Connecting[$address]"
        }
    }
}
