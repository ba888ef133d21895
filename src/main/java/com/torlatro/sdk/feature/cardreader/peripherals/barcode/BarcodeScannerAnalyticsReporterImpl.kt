/*
 * Sends one analytics event each time a scanner's state changes into a scanned barcode.
 */
package com.torlatro.sdk.feature.cardreader.peripherals.barcode

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp

import org.json.JSONException
import org.json.JSONObject

internal class BarcodeScannerAnalyticsReporterImpl(
    private val id: String,
    private val analytics: Analytics,
) : BarcodeScannerAnalyticsReporter {

    @Throws(JSONException::class)
    override fun report(old: BarcodeScanner.State, state: BarcodeScanner.State) {
        // Only the edge into BarcodeScanned counts. For example, Connected to BarcodeScanned
        // reports, but BarcodeScanned to BarcodeScanned does not.
        if (old !is BarcodeScanner.State.BarcodeScanned &&
            state is BarcodeScanner.State.BarcodeScanned
        ) {
            analytics.dispatch(
                Gdp.Event(
                    DOMAIN, SUBDOMAIN, PAGE_BACKGROUND, ACTION_SCANNED,
                    JSONObject().apply {
                        // The payload carries the scanner id and a fixed string, never the barcode
                        // itself.
                        put(KEY_SCANNER_ID, id)
                        put(KEY_SDK_VERSION, "2.24.2")
                    }
                )
            )
        }
    }
}
