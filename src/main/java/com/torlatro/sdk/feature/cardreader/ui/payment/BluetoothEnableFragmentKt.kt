/*
 * Request code that ties the Bluetooth enable activity result back to the request made by
 * BluetoothEnableFragment.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment

internal const val REQUEST_CODE_BLUETOOTH_ENABLED = 1003
