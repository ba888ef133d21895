/*
 * Holds the string identifier for the USB card reader transport feature.
 */
package com.torlatro.sdk.feature.cardreader.usb

public const val FEATURE_USB_TRANSPORT: String = "payments-sdk-android-cardreader-usb-transport-2"
