package com.torlatro.sdk.feature.cardreader.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid
import android.util.SparseArray
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.bluetooth.ble.BlePeripheral
import com.torlatro.sdk.feature.cardreader.bluetooth.classic.CharacteristicsFactoryImpl
import com.torlatro.sdk.feature.cardreader.bluetooth.classic.ClassicPeripheral
import com.torlatro.sdk.feature.cardreader.bluetooth.classic.ServiceFactoryImpl
import com.torlatro.sdk.meta.Platform
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

private const val PERIPHERAL_TYPE_CLASSIC = 1

/**
 * The phone's Bluetooth as the card reader layer uses it: one state machine (on
 * [Bluetooth.eventsLoop]) that serializes scans, bonding and connection attempts, fed by the
 * adapter's broadcasts. Scanners get the devices their settings ask for until they are closed.
 */
@SuppressLint("MissingPermission")
internal class BluetoothImpl(
    private val context: Context,
    private val platform: Platform,
    private val receiver: BluetoothBroadcastsReceiver,
) : BluetoothController, BluetoothBroadcastsCallbacks, BluetoothScannerHelper {
    private val logger = Log.Bluetooth
    private val loop = Bluetooth.eventsLoop
    private val adapter: BluetoothAdapter? get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    override val state = MutableState.create<Bluetooth.State>(Bluetooth.State.Stopped)

    private val scanners = mutableListOf<Scanner>()
    private val peripherals = mutableMapOf<String, Peripheral>()

    override fun start() = action(BluetoothController.Action.Resume)

    override fun stop() = action(BluetoothController.Action.Pause)

    override fun action(action: BluetoothController.Action) = loop.post {
        state.update { current -> reduce(current, action).also { if (it !== current) logger.d("$current -> $it ($action)") } }
    }

    private fun working(): Bluetooth.State = when {
        adapter == null -> Bluetooth.State.Denied
        adapter?.isEnabled == true -> Bluetooth.State.Working
        else -> Bluetooth.State.Disabled
    }

    private fun reduce(current: Bluetooth.State, action: BluetoothController.Action): Bluetooth.State = when (action) {
        is BluetoothController.Action.Resume -> if (current is Bluetooth.State.Stopped) {
            receiver.register(context, this)
            working()
        } else current
        is BluetoothController.Action.Pause -> if (current !is Bluetooth.State.Stopped) {
            receiver.unregister(context)
            stopScans()
            Bluetooth.State.Stopped
        } else current
        is BluetoothController.Action.TurnOn, is BluetoothController.Action.PermissionChange ->
            if (current is Bluetooth.State.Stopped) current else working()
        is BluetoothController.Action.TurnOff -> if (current is Bluetooth.State.Stopped) current else {
            stopScans()
            Bluetooth.State.Disabled
        }
        is BluetoothController.Action.Bond -> if (current is Bluetooth.State.Working) {
            val device = adapter?.getRemoteDevice(action.address)
            if (device == null || !device.createBond()) action.lock.onBondStateChanged(BluetoothDevice.BOND_NONE)
            Bluetooth.State.Bonding(action.address, action.lock, current)
        } else current
        is BluetoothController.Action.BondState ->
            current.also { if (it is Bluetooth.State.Bonding && it.address == action.address) it.lock.onBondStateChanged(action.state) }
        is BluetoothController.Action.Bonded ->
            if (current is Bluetooth.State.Bonding && current.address == action.address) current.nextState else current
        is BluetoothController.Action.Connect ->
            if (current is Bluetooth.State.Working) Bluetooth.State.Connecting(action.address, current) else current
        is BluetoothController.Action.Connected ->
            if (current is Bluetooth.State.Connecting && current.address == action.address) current.nextState else current
        is BluetoothController.Action.StartLowEnergyScan -> if (current is Bluetooth.State.Working) {
            adapter?.bluetoothLeScanner?.startScan(emptyList<ScanFilter>(), ScanSettings.Builder().build(), leCallback)
            Bluetooth.State.LowEnergyScanning
        } else current
        is BluetoothController.Action.StopLowEnergyScan -> if (current is Bluetooth.State.LowEnergyScanning) {
            adapter?.bluetoothLeScanner?.stopScan(leCallback)
            Bluetooth.State.Working
        } else current
        is BluetoothController.Action.StartClassicScan -> if (current is Bluetooth.State.Working && adapter?.startDiscovery() == true) {
            Bluetooth.State.ClassicScanning
        } else current
        is BluetoothController.Action.StopClassicScan -> if (current is Bluetooth.State.ClassicScanning) {
            adapter?.cancelDiscovery()
            Bluetooth.State.Working
        } else current
        else -> current
    }

    private fun stopScans() {
        adapter?.bluetoothLeScanner?.stopScan(leCallback)
        adapter?.cancelDiscovery()
    }

    private val leCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: android.bluetooth.le.ScanResult) {
            val record = result.scanRecord
            val found = ScanResult(
                result.device.address,
                record?.deviceName ?: result.device.name,
                result.rssi.toShort(),
                record?.manufacturerSpecificData ?: SparseArray(),
                null,
            )
            deliver(ScannerType.LowEnergy, found, record?.serviceUuids.orEmpty().map(ParcelUuid::getUuid))
        }
    }

    private fun deliver(type: ScannerType, result: ScanResult, services: List<java.util.UUID> = emptyList()) = synchronized(scanners) {
        scanners.filter { it.settings.type == type }
            .filter { it.settings.address == null || it.settings.address == result.address }
            .filter { it.settings.service == null || it.settings.service in services }
            .forEach { it.events.put(ScanEvent(ScanEventType.DeviceFound, result)) }
    }

    /**
     * Delivers the scan events its settings ask for; closing the last scanner of a kind stops that
     * scan.
     */
    private inner class Scanner(val settings: ScannerSettings) : BluetoothScanner {
        val events = LinkedBlockingQueue<ScanEvent>()

        override fun next(timeout: Long, timeUnit: TimeUnit): ScanEvent =
            events.poll(timeout, timeUnit) ?: throw TimeoutException()

        @Volatile
        private var closed = false

        /** Waits for the next event; once the scanner is closed it throws, as a closed stream's read does. */
        override fun next(): ScanEvent {
            while (!closed) events.poll(50, TimeUnit.MILLISECONDS)?.let { return it }
            throw IOException("Scanner closed")
        }

        override fun close() {
            closed = true
            val last = synchronized(scanners) { scanners.remove(this); scanners.none { it.settings.type == settings.type } }
            if (last) action(if (settings.type == ScannerType.LowEnergy) BluetoothController.Action.StopLowEnergyScan else BluetoothController.Action.StopClassicScan)
        }
    }

    override fun scan(settings: ScannerSettings): BluetoothScanner = newScanner(settings)

    override fun newScanner(settings: ScannerSettings): BluetoothScanner = Scanner(settings).also {
        synchronized(scanners) { scanners += it }
        action(if (settings.type == ScannerType.LowEnergy) BluetoothController.Action.StartLowEnergyScan else BluetoothController.Action.StartClassicScan)
    }

    override fun onDeviceFound(device: BluetoothDevice, rssi: Short) = onDeviceFound(device, device.name, rssi)

    override fun onScanStopped() = action(BluetoothController.Action.StopClassicScan)

    override fun peripheral(device: BluetoothDevice): Peripheral =
        peripheral(device.address, if (device.type == BluetoothDevice.DEVICE_TYPE_CLASSIC) PERIPHERAL_TYPE_CLASSIC else 2)

    @Synchronized
    override fun peripheral(address: String, type: Int, requestBigMtu: Boolean): Peripheral = peripherals.getOrPut(address) {
        val device = adapter?.getRemoteDevice(address) ?: throw IllegalStateException("No Bluetooth on this device")
        val connectionLock = ConnectionLock.create(address, this)
        if (type == PERIPHERAL_TYPE_CLASSIC) {
            ClassicPeripheral.create(this, platform.bluetooth, device, ServiceFactoryImpl(CharacteristicsFactoryImpl(device, connectionLock) { platform.bluetooth.isEnabled }))
        } else {
            BlePeripheral.create(context, this, this, connectionLock, device, requestBigMtu)
        }
    }

    override fun bondWith(peripheral: Peripheral, timeout: Long, timeUnit: TimeUnit): BondResult {
        val device = adapter?.getRemoteDevice(peripheral.address) ?: return BondResult.Failed
        if (device.bondState == BluetoothDevice.BOND_BONDED) return BondResult.AlreadyBonded
        return (peripheral as? ClassicPeripheral)?.bond(timeout, timeUnit)
            ?: if (BondingLock.create(device, this).bond(timeout, timeUnit) && device.bondState == BluetoothDevice.BOND_BONDED) BondResult.Bonded else BondResult.Failed
    }

    override fun onBluetoothTurningOn() = action(BluetoothController.Action.TurnOn)

    override fun onBluetoothTurningOff() = action(BluetoothController.Action.TurnOff)

    override fun onBondStateChanged(address: String, state: Int) = action(BluetoothController.Action.BondState(address, state))

    override fun onLinkStateChanged(address: String, state: Int) {
        (synchronized(this) { peripherals[address] } as? ClassicPeripheral)?.onLinkStateChanged(state)
    }

    override fun onScanFinished() = action(BluetoothController.Action.StopClassicScan)

    override fun onDeviceFound(device: BluetoothDevice, name: String?, rssi: Short?) =
        deliver(ScannerType.Classic, ScanResult(device.address, name, rssi ?: 0, SparseArray(), device.bluetoothClass))

    override fun onServicesDiscovered(address: String) {
        (synchronized(this) { peripherals[address] } as? ClassicPeripheral)?.onServicesDiscovered()
    }
}
