/*
 * Provides a lazily created "Bluetooth" log as Log.Bluetooth, plus a delay constant and a tag
 * constant for permission checks.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth

import com.torlatro.sdk.commons.util.Log

private val bluetoothLog by lazy { Log["Bluetooth"] }

internal val Log.Companion.Bluetooth: Log
    get() = bluetoothLog

private const val BLUETOOTH_PERMISSION_CHECK_DELAY_MS = 250L
private const val BLUETOOTH_PERMISSION_CHECK_TAG = "BLUETOOTH_PERMISSION_CHECK_TAG"
