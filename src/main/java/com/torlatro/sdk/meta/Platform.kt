/*
 * Groups clock, device info and Bluetooth; the companion delegates to one shared PlatformImpl.
 */
package com.torlatro.sdk.meta

interface Platform {
    val clock: PlatformClock
    val info: PlatformInfo
    val bluetooth: BluetoothInfo

    companion object : Platform by PlatformImpl()
}
