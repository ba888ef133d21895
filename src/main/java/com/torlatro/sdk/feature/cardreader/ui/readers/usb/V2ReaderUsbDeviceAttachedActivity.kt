/*
 * Adds no members; it inherits all behavior from ReaderUsbDeviceAttachedActivity.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers.usb

internal class V2ReaderUsbDeviceAttachedActivity : ReaderUsbDeviceAttachedActivity()
