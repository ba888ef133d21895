/*
 * Names the direction of a USB data transfer: in, out or unknown.
 */
package com.torlatro.sdk.feature.cardreader.usb

/**
 * USB data direction.
 */
@SuppressWarnings("EnumNaming")
internal enum class DataDirection {
    IN, OUT, UNKNOWN
}
