/*
 * Turns raw advertisement bytes, possibly null, into an AdvertData.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.ble

internal interface AdvertDataFactory {
    fun create(data: ByteArray?): AdvertData
}
