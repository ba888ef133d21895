/*
 * Advertising data type codes matched against each record's type byte. Also the two halves of the
 * base UUID into which AdvertDataFactoryImpl widens 16- and 32-bit service IDs.
 */
@file:JvmName("Advert_dataKt")

package com.torlatro.sdk.feature.cardreader.bluetooth.ble

internal const val ADV_DATA_TYPE_SERVICES_PARTIAL_16BITS = 2
internal const val ADV_DATA_TYPE_SERVICES_COMPLETE_16BITS = 3
internal const val ADV_DATA_TYPE_SERVICES_PARTIAL_32BITS = 4
internal const val ADV_DATA_TYPE_SERVICES_COMPLETE_32BITS = 5
internal const val ADV_DATA_TYPE_SERVICES_PARTIAL_128BITS = 6
internal const val ADV_DATA_TYPE_SERVICES_COMPLETE_128BITS = 7
internal const val ADV_DATA_TYPE_SHORT_NAME = 8
internal const val ADV_DATA_TYPE_COMPLETE_NAME = 9
internal const val ADV_DATA_TYPE_MANUFACTURER_DATA = 0xFF

internal const val BASE_UUID_LSB: Long = -9223371485494954757L
internal const val BASE_UUID_MSB: Long = 0x0000000000001000
