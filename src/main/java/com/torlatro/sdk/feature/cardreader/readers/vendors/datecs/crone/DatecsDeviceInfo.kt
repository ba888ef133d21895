/*
 * Immutable holder of reader details: serial, capabilities, software, battery, DUKPT KSN size,
 * hardware model, color and Bluetooth address; every field except the two Ints may be null.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderBatteryState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderSoftwareInfo

class DatecsDeviceInfo(
    val serial: String?,
    val capabilities: ReaderCapabilities?,
    val software: ReaderSoftwareInfo?,
    val batteryState: ReaderBatteryState?,
    val dukptKsnSize: Int,
    val hardwareModel: String?,
    val readerColor: Int,
    val bluetoothAddress: String?
)
