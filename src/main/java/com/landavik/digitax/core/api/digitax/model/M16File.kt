/*
 * Parses a firmware image from a stream into fixed header fields, a data block and a trailing
 * checksum. The init block reads everything once, in file order, so the field declarations mirror
 * the byte layout: 56 bytes of ASCII text, then 16-bit values and two 2-byte text fields, 68
 * header bytes in all. Whatever remains, minus the final two bytes, becomes fileData.
 */
package com.landavik.digitax.core.api.digitax.model

import java.io.DataInputStream
import java.io.InputStream

class M16File(val data: InputStream) {
    val fileType: String
    val deviceName: String
    val countryVersion: String
    val compileDate: String
    val firmwareCrc: UInt16
    val firmwareBaseAddressHighMid: UInt16
    val fileSection: String
    val fileSections: String
    val firmwareCrc2: UInt16
    val sectionBaseAddressHighMid: UInt16
    val fileData: ByteArray
    val fileCrc: UInt16

    // Little-endian: low byte first, then high byte
    private fun readUInt16(stream: DataInputStream): UInt16 = run {
        (stream.readByte().toInt().and(0xFF) or (stream.readByte().toInt().and(0xFF).shl(8))).toUInt16()
    }

    private fun toHex(value: UInt16) = "%X".format(value.toInt())

    init {
        val stream = DataInputStream(data)
        // One scratch buffer serves every text field, and copyOf trims it to that field's length,
        // so any padding bytes stay in the strings.
        val buffer = ByteArray(1024)

        stream.read(buffer, 0, 6)
        fileType = buffer.copyOf(6).toString(Charsets.US_ASCII)

        stream.read(buffer, 0, 26)
        deviceName = buffer.copyOf(26).toString(Charsets.US_ASCII)

        stream.read(buffer, 0, 6)
        countryVersion = buffer.copyOf(6).toString(Charsets.US_ASCII)

        stream.read(buffer, 0, 18)
        compileDate = buffer.copyOf(18).toString(Charsets.US_ASCII)

        firmwareCrc = readUInt16(stream)

        firmwareBaseAddressHighMid = readUInt16(stream)

        stream.read(buffer, 0, 2)
        fileSection = buffer.copyOf(2).toString(Charsets.US_ASCII)

        stream.read(buffer, 0, 2)
        fileSections = buffer.copyOf(2).toString(Charsets.US_ASCII)

        firmwareCrc2 = readUInt16(stream)

        sectionBaseAddressHighMid = readUInt16(stream)

        // The bytes still available after the 68-byte header are split into data and checksum; for
        // example, 1000 remaining bytes give 998 data bytes, and the last two become fileCrc.
        val dataLength = stream.available() - 2
        fileData = ByteArray(dataLength)
        stream.read(fileData, 0, dataLength)

        fileCrc = readUInt16(stream)
    }

    override fun toString(): String =
        "M16File(data=$data, fileType='$fileType', deviceName='$deviceName', countryVersion='$countryVersion', " +
            "compileDate='$compileDate', firmwareCrc=$firmwareCrc, firmwareBaseAddressHighMid=$firmwareBaseAddressHighMid, " +
            "fileSection='$fileSection', fileSections='$fileSections', firmwareCrc2=$firmwareCrc2, " +
            "firmwareBaseAddressHighMid2=$sectionBaseAddressHighMid, fileCrc=$fileCrc)"
}
