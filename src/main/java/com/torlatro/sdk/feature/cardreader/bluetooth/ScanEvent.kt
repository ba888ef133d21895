package com.torlatro.sdk.feature.cardreader.bluetooth

enum class ScanEventType {
    DeviceFound,
    DeviceLost,
}

/**
 * One scan observation: [item] was found (or seen again) or is gone.
 */
class ScanEvent(val type: ScanEventType, val item: ScanResult)
