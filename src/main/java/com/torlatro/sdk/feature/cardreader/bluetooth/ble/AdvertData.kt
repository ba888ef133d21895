/*
 * Parsed BLE advertisement: optional short and complete names, service UUIDs, and manufacturer
 * payloads keyed by company ID.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.ble

import android.util.SparseArray
import java.util.UUID

internal data class AdvertData(
    val shortName: String?,
    val completeName: String?,
    val services: List<UUID>,
    val manufacturerData: SparseArray<ByteArray>,
)
