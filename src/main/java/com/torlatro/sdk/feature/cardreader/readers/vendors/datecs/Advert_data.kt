/*
 * Manufacturer IDs that AdvertData.wrap looks up, Nordic first, then Goodix.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

internal const val NORDIC_SEMI_MANUFACTURER_ID = 0x0059

internal const val GOODIX_MANUFACTURER_ID = 0x04F7
