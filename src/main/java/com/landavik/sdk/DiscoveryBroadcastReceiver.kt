package com.landavik.sdk

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.launch

internal class DiscoveryBroadcastReceiver(private val scope: CoroutineScope) : BroadcastReceiver() {
    private val _channel = Channel<BluetoothDevice>()
    val channel: ReceiveChannel<BluetoothDevice> = _channel

    /**
     * Starts pairing with a device found by this receiver; the bond state arrives as a broadcast.
     */
    fun createBond(device: BluetoothDevice): Boolean = device.createBond()

    /**
     * Receives discovery, bond state and pairing broadcasts.
     * On found device: if not bonded, call createBond(); otherwise emit the taximeter device on [channel].
     * On bond state change: emit the taximeter device on [channel] once it is bonded.
     * On pairing request: set a fixed PIN and abort the broadcast.
     */
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            BluetoothDevice.ACTION_FOUND -> {
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
                println("Device ${device.bondState} ${device.address} ${device.name} ${device.uuids?.joinToString {
                    it?.uuid.toString()
                }}");
                if (!device.isTaximeterDevice()) return

                if (device.bondState == BluetoothDevice.BOND_NONE) {
                    device.createBond()
                } else {
                    scope.launch { _channel.send(device) }
                }
            }
            BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return

                if (!device.isTaximeterDevice()) return
                if (device.bondState == BluetoothDevice.BOND_BONDED) {
                    scope.launch { _channel.send(device) }
                }
            }
            BluetoothDevice.ACTION_PAIRING_REQUEST -> {
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
                if (device.isTaximeterDevice()) {
                    device.setPin("1234".toByteArray())
                    abortBroadcast()
                }
            }
        }
    }

}
