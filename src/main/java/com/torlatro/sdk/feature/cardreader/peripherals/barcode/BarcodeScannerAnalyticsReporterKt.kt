/*
 * Names the analytics domain, subdomain, page, action and payload keys that the scan event is
 * built from.
 */
package com.torlatro.sdk.feature.cardreader.peripherals.barcode

internal const val DOMAIN = "Peripherals"
internal const val SUBDOMAIN = "BarcodeScanner"
internal const val PAGE_BACKGROUND = "Background"
internal const val KEY_SDK_VERSION = "sdkVersionV2"
internal const val ACTION_SCANNED = "Scanned"
internal const val KEY_SCANNER_ID = "scannerId"
