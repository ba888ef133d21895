/*
 * Declares the hook that turns a scanner's state transitions into analytics events; the companion
 * factory builds it from a scanner id and an analytics sink.
 */
package com.torlatro.sdk.feature.cardreader.peripherals.barcode

import com.torlatro.sdk.analytics.Analytics

import org.json.JSONException

internal interface BarcodeScannerAnalyticsReporter {
    @Throws(JSONException::class)
    fun report(old: BarcodeScanner.State, state: BarcodeScanner.State)

    companion object {
        fun create(id: String, analytics: Analytics): BarcodeScannerAnalyticsReporter =
            BarcodeScannerAnalyticsReporterImpl(id, analytics)
    }
}
