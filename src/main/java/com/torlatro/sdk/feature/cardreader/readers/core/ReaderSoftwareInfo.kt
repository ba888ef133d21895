/*
 * Holds a reader's software, firmware and optional Bluetooth versions. JvmOverloads lets Java
 * callers omit bluetoothVersion.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

data class ReaderSoftwareInfo @JvmOverloads constructor(
    val softwareVersionCode: Long,
    val softwareVersionName: String,
    val firmwareVersion: String,
    val bluetoothVersion: String? = null
)
