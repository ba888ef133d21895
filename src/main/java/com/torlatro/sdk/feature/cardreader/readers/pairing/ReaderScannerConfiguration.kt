package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.feature.cardreader.bluetooth.ScanResult
import com.torlatro.sdk.feature.cardreader.bluetooth.ScannerSettings
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

/**
 * How readers of one model are scanned for and told apart from other devices.
 */
interface ReaderScannerConfiguration {
    val readerModel: ReaderModel
    val scannerSettings: ScannerSettings

    fun isPowerOn(result: ScanResult): Boolean

    fun isDesiredModel(result: ScanResult): Boolean
}
