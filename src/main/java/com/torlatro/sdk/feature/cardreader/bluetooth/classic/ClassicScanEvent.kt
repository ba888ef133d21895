/*
 * Pairs an optional scan event with an optional exception from a classic scan.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.classic

import com.torlatro.sdk.feature.cardreader.bluetooth.ScanEvent

internal data class ClassicScanEvent(val event: ScanEvent? = null, val exception: Exception? = null)
