/*
 * Reader transports, each with a priority and the text that toAnalyticsConnectionType returns.
 */
package com.torlatro.sdk.feature.cardreader.readers.core.transport

enum class TransportType(val priority: Int, val text: String) {
    Usb(0, "Usb"),
    Dock(1, "Dock"),
    Bluetooth(2, "Bluetooth")
}
