/*
 * Parses raw BLE advertising data as a chain of length-type-payload records. create walks the
 * records and hands each known payload to a helper that decodes its little-endian bytes; unknown
 * types are skipped. Null input yields null names and empty collections.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.ble

import android.util.SparseArray
import java.util.UUID

internal class AdvertDataFactoryImpl : AdvertDataFactory {
    private fun services16bit(data: ByteArray, start: Int, length: Int, services: MutableList<UUID>) {
        // Each 16-bit ID goes into bits 32-47 of the base MSB. Example: bytes 0x0D 0x18 give
        // 0x180D and MSB 0x0000180D00001000. A trailing odd byte is ignored.
        for (idx in 0..length - 2 step 2) {
            val long16 =
                (data[start + idx].toUByte().toLong()) or (data[start + idx + 1].toUByte().toLong() shl 8)
            val msb = BASE_UUID_MSB or (long16 shl 32)
            services.add(UUID(msb, BASE_UUID_LSB))
        }
    }

    private fun services32bit(data: ByteArray, start: Int, length: Int, services: MutableList<UUID>) {
        // Works like the 16-bit case, with four bytes per ID filling bits 32-63. Leftover bytes
        // short of four are ignored.
        for (idx in 0..length - 4 step 4) {
            val long32 =
                (data[start + idx].toUByte().toLong()) or (data[start + idx + 1].toUByte()
                    .toLong() shl 8) or (data[start + idx + 2].toUByte()
                    .toLong() shl 16) or (data[start + idx + 3].toUByte().toLong() shl 24)
            val msb = BASE_UUID_MSB or (long32 shl 32)
            services.add(UUID(msb, BASE_UUID_LSB))
        }
    }

    private fun services128bit(data: ByteArray, start: Int, length: Int, services: MutableList<UUID>) {
        for (idx in 0..length - 16 step 16) {
            var lsb = 0L
            var msb = 0L

            // The first eight bytes of each 128-bit ID form lsb and the next eight form msb, least
            // significant byte first.
            repeat(8) {
                val shift = it * 8
                lsb = lsb or (data[start + idx + it].toUByte().toLong() shl shift)
                msb = msb or (data[start + idx + 8 + it].toUByte().toLong() shl shift)
            }
            services.add(UUID(msb, lsb))
        }
    }

    private fun manufacturerData(data: ByteArray, start: Int, length: Int, manufacturerData: SparseArray<ByteArray>) {
        // The first two payload bytes hold the little-endian company ID, so shorter payloads are
        // dropped. A repeated ID replaces the earlier entry.
        if (length < 2) return
        val companyId: Int = data[start].toUByte().toInt() or ((data[start + 1].toUByte().toInt()) shl 8)
        manufacturerData.put(companyId, data.copyOfRange(start + 2, start + length))
    }

    override fun create(data: ByteArray?): AdvertData {
        var shortName: String? = null
        var completeName: String? = null
        val services = mutableListOf<UUID>()
        val manufacturerData = SparseArray<ByteArray>()
        data?.let {

            var start = 0
            while (start < it.size) {
                val length = it[start].toUByte().toInt()
                // The length byte counts the type byte plus the payload. Parsing stops at a zero
                // length or at a record that would run past the array.
                if (length == 0 || start + length >= it.size) break
                val type = it[start + 1].toUByte().toInt()

                when (type) {
                    ADV_DATA_TYPE_SERVICES_PARTIAL_16BITS,
                    ADV_DATA_TYPE_SERVICES_COMPLETE_16BITS,
                    -> services16bit(it, start + 2, length - 1, services)
                    ADV_DATA_TYPE_SERVICES_PARTIAL_32BITS,
                    ADV_DATA_TYPE_SERVICES_COMPLETE_32BITS,
                    -> services32bit(it, start + 2, length - 1, services)
                    ADV_DATA_TYPE_SERVICES_PARTIAL_128BITS,
                    ADV_DATA_TYPE_SERVICES_COMPLETE_128BITS,
                    -> services128bit(it, start + 2, length - 1, services)
                    // Names are decoded with the platform default charset.
                    ADV_DATA_TYPE_SHORT_NAME -> shortName = String(it, start + 2, length - 1)
                    ADV_DATA_TYPE_COMPLETE_NAME -> completeName = String(it, start + 2, length - 1)
                    ADV_DATA_TYPE_MANUFACTURER_DATA -> manufacturerData(it, start + 2, length - 1, manufacturerData)
                }

                // Skip the length byte and the length bytes that follow it.
                start += length + 1
            }
        }
        return AdvertData(shortName, completeName, services, manufacturerData)
    }
}
