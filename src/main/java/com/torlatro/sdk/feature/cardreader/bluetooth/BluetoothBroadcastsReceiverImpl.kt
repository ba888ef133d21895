/*
 * Turns system Bluetooth broadcasts into BluetoothBroadcastsCallbacks calls. register stores the
 * callbacks and subscribes to eight actions. onReceive then dispatches each action to a private
 * handler, which reads the intent extras and forwards them. The callbacks field is also the
 * registration flag: register is ignored while it is set, and unregister does nothing while it is
 * null, then clears it. Events that arrive while callbacks is null are dropped by the null-checked
 * calls.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

// Hidden BluetoothAdapter states for the BLE-only mode
private const val STATE_BLE_TURNING_ON = 14
private const val STATE_BLE_TURNING_OFF = 16

internal class BluetoothBroadcastsReceiverImpl : BroadcastReceiver(), BluetoothBroadcastsReceiver {
    /**
     * This field is non-null exactly while the receiver is registered; register sets it and
     * unregister clears it.
     */
    private var callbacks: BluetoothBroadcastsCallbacks? = null

    private fun onAdapterStateChanged(intent: Intent) {
        // If the extra is missing, the state defaults to STATE_ON, which matches no branch, so
        // nothing is reported.
        val state = intent.getIntExtra(
            BluetoothAdapter.EXTRA_STATE,
            BluetoothAdapter.STATE_ON
        )
        // Only turning transitions are reported. Plain ON, OFF and any other value are ignored,
        // and the BLE-only turning states share the regular callbacks.
        when (state) {
            BluetoothAdapter.STATE_TURNING_ON,
            STATE_BLE_TURNING_ON ->
                callbacks?.onBluetoothTurningOn()
            BluetoothAdapter.STATE_TURNING_OFF,
            STATE_BLE_TURNING_OFF ->
                callbacks?.onBluetoothTurningOff()
        }
    }

    private fun onBondStatusChanged(intent: Intent) {
        // A bond broadcast without a device is ignored.
        val device =
            intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
        // A missing bond state is passed on as BluetoothDevice.ERROR.
        val state =
            intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)
        callbacks?.onBondStateChanged(device.address, state)
    }

    private fun onDeviceConnected(intent: Intent) {
        val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
            ?: return
        // ACL link events become the LINK_STATE_CONNECTED or LINK_STATE_DISCONNECTED codes on the
        // one shared onLinkStateChanged callback.
        callbacks?.onLinkStateChanged(device.address, LINK_STATE_CONNECTED)
    }

    private fun onDeviceDisconnected(intent: Intent) {
        val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
            ?: return
        callbacks?.onLinkStateChanged(device.address, LINK_STATE_DISCONNECTED)
    }

    private fun onDeviceFound(intent: Intent) {
        val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
            ?: return
        val name = intent.getStringExtra(BluetoothDevice.EXTRA_NAME)
        // rssi is null rather than 0 when the extra is absent, so a missing reading stays distinct
        // from a zero one.
        val rssi = if (intent.hasExtra(BluetoothDevice.EXTRA_RSSI))
            intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, 0)
        else
            null

        // Only classic and dual-mode devices are forwarded; LE-only and unknown types are dropped
        // here.
        if (device.type == BluetoothDevice.DEVICE_TYPE_CLASSIC ||
            device.type == BluetoothDevice.DEVICE_TYPE_DUAL
        ) {
            callbacks?.onDeviceFound(device, name, rssi)
        }
    }

    /**
     * Discovery start is received but not forwarded; only the finish triggers onScanFinished.
     */
    private fun onScanStateChanged(isScanning: Boolean) {
        if (!isScanning) {
            callbacks?.onScanFinished()
        }
    }

    /**
     * Only the device address is reported; the UUID list in the intent is not read.
     */
    private fun onUUIDs(intent: Intent) {
        val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
            ?: return
        callbacks?.onServicesDiscovered(device.address)
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent, or an action not listed here, has no effect.
        when (intent?.action) {
            BluetoothAdapter.ACTION_STATE_CHANGED -> onAdapterStateChanged(intent)
            BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> onScanStateChanged(false)
            BluetoothAdapter.ACTION_DISCOVERY_STARTED -> onScanStateChanged(true)
            BluetoothDevice.ACTION_BOND_STATE_CHANGED -> onBondStatusChanged(intent)
            BluetoothDevice.ACTION_FOUND -> onDeviceFound(intent)
            BluetoothDevice.ACTION_ACL_CONNECTED -> onDeviceConnected(intent)
            BluetoothDevice.ACTION_ACL_DISCONNECTED -> onDeviceDisconnected(intent)
            BluetoothDevice.ACTION_UUID -> onUUIDs(intent)
        }
    }

    override fun register(context: Context, callbacks: BluetoothBroadcastsCallbacks) {
        // A second register keeps the first callbacks, even when different callbacks are passed,
        // and it does not register the receiver again.
        if (this.callbacks != null) {
            //already registered, so return
            return
        }

        //store reference on callbacks
        this.callbacks = callbacks

        //create filter
        val filter = IntentFilter()
        // The eight actions added here are exactly the ones dispatched in onReceive, so adding a
        // handler needs a matching addAction.
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        filter.addAction(BluetoothDevice.ACTION_UUID)
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        filter.addAction(BluetoothDevice.ACTION_FOUND)
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)

        //register with that filter
        context.registerReceiver(this, filter)
    }

    override fun unregister(context: Context) {
        // This returns early when register was never called, so unregisterReceiver runs only for a
        // registered receiver.
        if (callbacks == null) {
            return
        }

        // An IllegalStateException from unregistering is swallowed, and callbacks are still
        // cleared afterwards.
        try {
            context.unregisterReceiver(this)
        } catch (e: IllegalStateException) {
            //receiver is already unregistered, nothing to do
        }

        //clear callbacks, so we know that we're unregistered
        callbacks = null
    }
}
