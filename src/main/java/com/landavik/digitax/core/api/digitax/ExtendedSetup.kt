/*
 * Exposes named settings stored at fixed offsets in a raw setup byte buffer, and reads and writes
 * them in place. A static table maps each name to an address and a DataType. The type's size gives
 * the byte count, and its mask, when positive, selects single bits. get reads little-endian bytes
 * and masks them. put writes plain values directly but does a read-modify-write for masked types,
 * so other flags in the same byte are kept. Changes go straight into data, so anyone holding that
 * array sees them.
 */
package com.landavik.digitax.core.api.digitax

class ExtendedSetup(val data: ByteArray) {
    companion object {
        const val DATA_SIZE_WITHOUT_CRC = 1286
        /**
         * Two bytes are added for the CRC, giving 1288.
         */
        const val DATA_SIZE_WITH_CRC = DATA_SIZE_WITHOUT_CRC + 2

        /**
         * The map is keyed by name with associateBy, so a repeated name would keep only its last
         * entry; the eight entries at address 147 share one byte and differ only in their bit
         * type.
         */
        val dataMapping: Map<String, DataPoint> = listOf(
            DataPoint("acc_threshold_a", 99, DataType.Short, 0, "Accelerometer bound"),
            DataPoint("acc_threshold_1", 71, DataType.Byte, 0, "Accelerometer bound"),
            DataPoint("acc_threshold_b", 69, DataType.Short, 0, "Accelerometer bound"),
            DataPoint("acc_threshold_2", 77, DataType.Byte, 0, "Accelerometer bound"),
            DataPoint("acc_threshold_c", 75, DataType.Short, 0, "Accelerometer bound"),
            DataPoint("acc_threshold_3", 83, DataType.Byte, 0, "Accelerometer bound"),
            DataPoint("acc_threshold_d", 81, DataType.Short, 0, "Accelerometer bound"),
            DataPoint("acc_threshold_4", 89, DataType.Byte, 0, "Accelerometer bound"),
            DataPoint("acc_threshold_e", 87, DataType.Short, 0, "Accelerometer bound"),
            DataPoint("acc_threshold_5", 95, DataType.Byte, 0, "Accelerometer bound"),
            DataPoint("acc_threshold_f", 93, DataType.Short, 0, "Accelerometer bound"),

            DataPoint("acc_max_speed", 101, DataType.Short, 0, "Accelerometer bound"),
            DataPoint("acc_max_speed_time", 103, DataType.Byte, 0, "Accelerometer bound"),

            DataPoint("acc_reset_trigger_at_trip", 147, DataType.Bool1, 0, "Reset trigger counter at the beginning of new trip"),
            DataPoint("acc_reset_trigger_at_shift", 147, DataType.Bool2, 0, "Reset trigger counter at the beginning of new shift"),
            DataPoint("acc_reset_trigger_after_enable", 147, DataType.Bool3, 0, "Reset trigger counter after: acc_reset_trigger_after"),
            DataPoint("acc_enable_penalties", 147, DataType.Bool4, 0, "Enable penalites"),
            DataPoint("acc_unused", 147, DataType.Bool5, 0, ""),
            DataPoint("acc_trigger_sound_beep", 147, DataType.Bool6, 0, "At any trigger sound beep"),
            DataPoint("acc_penalty_sound_beep", 147, DataType.Bool7, 0, "At any penalty sound beep"),
            DataPoint("acc_penalty_show_message", 147, DataType.Bool8, 0, "At any penalty show message"),

            DataPoint("acc_reset_trigger_after", 148, DataType.Byte, 0, "Reset trigger counter after value"),

            DataPoint("bth_connection_type", 203, DataType.Byte, 0, "0 = None, 1 = External, 2 = Internal"),
            DataPoint("bth_enable", 206, DataType.Bool1, 0, "Enable bluetooth"),
            DataPoint("bth_password_on_taximeter", 206, DataType.Bool5, 0, "Enable bluetooth")
        ).associateBy { it.name }
    }

    // Reads a little-endian value
    private fun readData(offset: Int, bytesToRead: Int): Long {
        var value = 0L

        var pos = offset
        for (i in 0 until bytesToRead) {
            // Masking with 0xFF before the shift stops negative bytes from sign-extending; bytes
            // 0x34 then 0x12 give 0x1234.
            value = value or (data[pos].toLong() and 0xFF shl i * 8)
            pos++
        }

        return value
    }

    // Writes a little-endian value
    private fun writeData(offset: Int, bytesToWrite: Int, valueToWrite: Long) {
        var value = valueToWrite

        var pos = offset
        for (i in 0 until bytesToWrite) {
            // The lowest byte goes first and bits past bytesToWrite are dropped, so 0x1234 written
            // as one byte stores only 0x34.
            data[pos] = (value and 0xFF).toByte()
            value = value shr 8
            pos++
        }
    }

    /**
     * Unknown names throw IllegalStateException. A set flag returns the mask value itself, not 1.
     */
    operator fun get(name: String): Long {
        val dataPoint = dataMapping[name] ?: throw IllegalStateException("Could not find mapping: $name")
        val value = readData(dataPoint.address, dataPoint.type.size)

        return if (dataPoint.type.mask > 0) {
            value and dataPoint.type.mask.toLong()
        } else {
            value
        }
    }

    /**
     * For masked types any positive value sets the bit and zero or a negative value clears it;
     * with mask 0x04 and stored byte 0x05, put(name, 0) writes 0x01.
     */
    fun put(name: String, value: Long) {
        val dataPoint = dataMapping[name] ?: throw IllegalStateException("Could not find mapping: $name")
        // Masked types only change their own bits, keeping the rest of the byte
        val valueToWrite = if (dataPoint.type.mask > 0) {
            (readData(
                dataPoint.address,
                dataPoint.type.size
            ) and (dataPoint.type.mask xor 255).toLong()) or
                    (if (value > 0) dataPoint.type.mask.toLong() and 0xFF else 0)
        } else {
            // Plain values are written unchecked, so bits beyond the type's size are cut off by
            // writeData.
            value
        }
        writeData(dataPoint.address, dataPoint.type.size, valueToWrite)
    }
}
