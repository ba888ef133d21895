package com.torlatro.sdk.core.requirements

/**
 * What the card reader needs from the user and the device.
 */
public enum class RequirementDep {
    Authentication,
    FineLocationPermission,
    LocationEnabled,
    BluetoothEnabled,
}
