/*
 * Holds the tariff-block fields of the taximeter message whose command code is "0Y". Each field
 * carries a byte count in its @Options annotation, and these counts add up to 57 bytes.
 */
package com.landavik.digitax.core.api.digitax.messages

import com.landavik.digitax.core.api.digitax.client.Options
import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData

/**
 * The four ByteArray fields have no defaults, so every construction must pass them in. All Byte
 * and Long fields default to zero.
 */
data class TariffBlocks(
    @Options(bytes = 1) var ManualBlock: Byte = 0,
    @Options(bytes = 4) var TimerOffsets: ByteArray,
    @Options(bytes = 1) var TotalOffsets: Byte = 0,
    @Options(bytes = 1) var OffsetBlockPrgdates: Byte = 0,
    @Options(bytes = 1) var ProgdatesAbsoluteBlock: Byte = 0,
    @Options(bytes = 1) var CurrentWorkingBlock: Byte = 0,
    @Options(bytes = 1) var OffsetExternBlock: Byte = 0,
    @Options(bytes = 1) var ProgdatesAbsoluteBlockOneTime: Byte = 0,
    @Options(bytes = 4) var OutPrgdt1: Long = 0,
    @Options(bytes = 4) var OutPrgdt2: Long = 0,
    @Options(bytes = 1) var BmPrgdtPrioritary: Byte = 0,
    @Options(bytes = 8) var OffsetsProgdate: ByteArray,
    @Options(bytes = 8) var SettingsProgdate: ByteArray,
    @Options(bytes = 16) var CounterTimerSMT: ByteArray,
    @Options(bytes = 4) var SettingsTimersSMT: ByteArray,
    @Options(bytes = 1) var BmTimerSMTExpired: Byte = 0
) : TaximeterMessageData(COMMAND) {
    companion object {
        /**
         * Passed to the TaximeterMessageData constructor as this message's command code.
         */
        const val COMMAND = "0Y"
    }
}
