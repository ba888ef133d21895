package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.feature.cardreader.bluetooth.ScanResult
import com.torlatro.sdk.feature.cardreader.bluetooth.ScannerSettings
import com.torlatro.sdk.feature.cardreader.bluetooth.ScannerType
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

class ClassicReaderScannerConfiguration(
    override val readerModel: ReaderModel,
    val bluetoothClass: Int
) : ReaderScannerConfiguration {
    override val scannerSettings =
        ScannerSettings.Builder(ScannerType.Classic)
            .build()

    /**
     * Matches only when the name starts with "zalsaVel" and the device class equals bluetoothClass;
     * a missing name or class never matches.
     */
    override fun isDesiredModel(result: ScanResult): Boolean {
        return result.name?.startsWith("zalsaVel") == true &&
                result.bluetoothClass?.deviceClass == bluetoothClass
    }

    /**
     * Always reports powered on, without checking the result.
     */
    override fun isPowerOn(result: ScanResult) =
        true
}
