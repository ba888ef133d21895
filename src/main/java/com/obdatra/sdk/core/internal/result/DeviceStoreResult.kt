/*
 * Closed set of default-device outcomes; only DefaultDevice carries a terminal and only
 * DefaultDeviceFailed carries the thrown error, the rest are singletons.
 */
package com.obdatra.sdk.core.internal.result

import com.obdatra.sdk.core.internal.model.TerminalDevice

sealed class DeviceStoreResult {
    data class DefaultDevice(val defaultTerminal: TerminalDevice) : DeviceStoreResult()
    object DefaultDeviceNotFound : DeviceStoreResult()
    object DefaultDeviceSaved : DeviceStoreResult()
    object DefaultDeviceRemoved : DeviceStoreResult()
    object BluetoothDisabled : DeviceStoreResult()
    data class DefaultDeviceFailed(val error: Throwable) : DeviceStoreResult()
}
