/*
 * Holds one detected reader's name, color, code, address, signal strength and power state.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor

class Device(
    val name: String,
    val color: ReaderColor,
    val code: String,
    val address: String,
    val rssi: Short,
    val isPowerOn: Boolean
)
