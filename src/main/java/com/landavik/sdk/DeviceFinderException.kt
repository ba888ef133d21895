/*
 * Sealed set of device-search failures, so a `when` over them can be exhaustive; Unknown wraps any
 * other exception.
 */
package com.landavik.sdk

sealed class DeviceFinderException : Exception() {
    class BluetoothNotEnabled : DeviceFinderException()
    class BluetoothNotSupported : DeviceFinderException()
    class GpsNotEnabled : DeviceFinderException()
    class DiscoveryInProgress : DeviceFinderException()
    class MissingPermissions : DeviceFinderException()
    class Unknown(val exception: Exception) : DeviceFinderException()
}
