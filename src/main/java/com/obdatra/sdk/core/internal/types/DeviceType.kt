package com.obdatra.sdk.core.internal.types

/**
 * Terminal kinds the SDK drives; a bonded device is supported when its name contains one of these
 * names.
 */
enum class DeviceType {
    PED,
    PED2
}
