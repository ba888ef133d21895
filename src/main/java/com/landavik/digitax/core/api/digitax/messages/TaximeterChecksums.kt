/*
 * Describes the taximeter checksum message "TC": one coherence-flag byte followed by eight 16-bit
 * CRCs. The Byte extensions test single flag bits, and since they are members they are only
 * callable inside this class or a with(checksums) scope.
 */
package com.landavik.digitax.core.api.digitax.messages

import com.landavik.digitax.core.api.digitax.client.Options
import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData
import com.landavik.digitax.core.api.digitax.model.UInt16

class TaximeterChecksums (
    @Options(bytes=1) val crcCoherenceFlags: Byte,
    @Options(bytes=2) val totalCRC: UInt16,
    @Options(bytes=2) val tariffCRC: UInt16,
    @Options(bytes=2) val mes1CRC: UInt16,
    @Options(bytes=2) val mes2CRC: UInt16,
    @Options(bytes=2) val roofCRC: UInt16,
    @Options(bytes=2) val progdatesCRC: UInt16,
    @Options(bytes=2) val progdatesLogoCRC: UInt16,
    @Options(bytes=2) val extendedSetupCRC: UInt16,
) : TaximeterMessageData("TC") {
    companion object {
        /**
         * Same code as the one passed to TaximeterMessageData.
         */
        const val COMMAND: String = "TC"
    }

    // Coherence flag bits of crcCoherenceFlags
    val Byte.extendedSetup: Boolean get() = (this.toInt() and 0x10) ==  0x10

    /**
     * Each of these tests one bit: tariffs 0x01, mes1 0x02, mes2 0x04, roof 0x08, and
     * extendedSetup above 0x10.
     */
    val Byte.mes1: Boolean get() = (this.toInt() and 0x02) ==  0x02

    /**
     * For example, flags 0x06 give mes1 and mes2 true and tariffs false.
     */
    val Byte.mes2: Boolean get() = (this.toInt() and 0x04) ==  0x04

    val Byte.roof: Boolean get() = (this.toInt() and 0x08) ==  0x08

    val Byte.tariffs: Boolean get() = (this.toInt() and 0x01) ==  0x01
}
