/*
 * Scan record with a timestamp, an optional event and an optional exception.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.ble

import com.torlatro.sdk.feature.cardreader.bluetooth.ScanEvent

internal data class BleScanEvent(
    val timestamp: Long,
    val event: ScanEvent? = null,
    val exception: Exception? = null,
)
