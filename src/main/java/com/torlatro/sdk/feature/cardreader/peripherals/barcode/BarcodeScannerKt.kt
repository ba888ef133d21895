/*
 * Holds the scanner log channel and the reducer that BarcodeScannerManagerImpl applies to each
 * action. The public reduce dispatches on the action type to private overloads, each computing the
 * next state from the current one without side effects. Scanners are matched by id only.
 */
package com.torlatro.sdk.feature.cardreader.peripherals.barcode

import com.torlatro.sdk.commons.util.Log

/**
 * Created on first use and then shared by every access to Log.barcodeScanner.
 */
private val barcodeScannerLazy = lazy { Log.get("BarcodeScanner") }

internal val Log.Companion.barcodeScanner: Log by barcodeScannerLazy

internal fun BarcodeScannerManager.Action.reduce(
    current: BarcodeScannerManager.State
): BarcodeScannerManager.State =
    when (this) {
        is BarcodeScannerManager.Action.AddBarcodeScanner -> reduce(current)
        is BarcodeScannerManager.Action.RemoveBarcodeScanner -> reduce(current)
    }

// Adding a scanner whose id is already known leaves the state unchanged
private fun BarcodeScannerManager.Action.AddBarcodeScanner.reduce(
    current: BarcodeScannerManager.State
): BarcodeScannerManager.State =
    when (current) {
        is BarcodeScannerManager.State.Empty ->
            BarcodeScannerManager.State.HasBarcodeScanners(listOf(scanner))
        is BarcodeScannerManager.State.HasBarcodeScanners ->
            if (current.scanners.any { it.id == scanner.id }) {
                // The existing instance stays, so a different object with the same id is dropped.
                current
            } else {
                // New scanners are appended at the end, so [a] plus b gives [a, b].
                BarcodeScannerManager.State.HasBarcodeScanners(current.scanners + scanner)
            }
    }

private fun BarcodeScannerManager.Action.RemoveBarcodeScanner.reduce(
    current: BarcodeScannerManager.State
): BarcodeScannerManager.State =
    when (current) {
        is BarcodeScannerManager.State.Empty -> current
        is BarcodeScannerManager.State.HasBarcodeScanners -> {
            // Drops every scanner with that id. An unknown id keeps the same contents but still
            // builds a new state object.
            val remaining = current.scanners.filter { it.id != scannerId }
            // Removing the last scanner collapses the state to Empty, so removal never leaves an
            // empty HasBarcodeScanners.
            if (remaining.isEmpty()) {
                BarcodeScannerManager.State.Empty
            } else {
                BarcodeScannerManager.State.HasBarcodeScanners(remaining)
            }
        }
    }
