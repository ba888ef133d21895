/*
 * Holds the feature names that the feature manager looks for in the beta-feature set, where
 * membership turns a flag on.
 */
@file:JvmName("UsbFeatureManagerKt")

package com.torlatro.sdk.feature.cardreader.usb

const val FEATURE_USB_TRANSPORT = "payments-sdk-android-cardreader-usb-transport-GA"
const val FEATURE_USB_TRANSPORT_V2 = "payments-sdk-android-cardreader-usb-transport-v2"
private const val FEATURE_USB_DOCK_TRANSPORT = "payments-sdk-android-cardreader-usb-dock-transport"
