package com.landavik.digitax.core.api.digitax.messages

import com.landavik.digitax.core.api.digitax.client.Options
import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData
import com.landavik.digitax.core.api.digitax.model.UInt32
import com.landavik.digitax.core.api.digitax.model.UInt8

class TariffBlockOffset(
    val manualBlock: UInt8, // value of the selected manual block, note that the value manualBlock has to be unique to the block. This allows other peripherals to understand which tariff is used. Must be in sequence
    @Options(bytes = 4) val timerOffsets: ByteArray, // Offset in TRP1, between 9.0 and 15.0 in number
    val totalOffsets: UInt8, // availability of timer offset TRP1
    val offsetBlockPrgdates: UInt8, // continuous offset to display PRGDATE block logo (first PRGDATE block ; to the second block are displayed PRGDATE block logo - PRGDATE block logo)
    val offsetExternBlock: UInt8, // continuous offset to switch to a table other than PRGDATE (first block PRGDATE ; to the second block(s), other than PRGDATE)
    val progdatesAbsoluteBlock: UInt8, // absolute number of a recurrent block of PRGDATE
    val progdatesAbsoluteBlockOneTime: UInt8, // absolute number of a temporary block of PRGDATE
    val currentWorkingBlock: UInt8, // current working block
    val outPrgdt1: UInt32, //Total out 1 in cent
    val outPrgdt2: UInt32, //Total out 2 in cent
    val bmPrgdtPrioritary: UInt8, // bitmap for PRGDT prioritaries
    @Options(bytes = 8) val offsetsProgdate: ByteArray, // 8 bytes used to describe the PRGDT offsets
    @Options(bytes = 8) val settingsProgdate: ByteArray, // 8 bytes reserved
    @Options(bytes = 16, skip = true) val counterTimerSMT: Unit, // 16 bytes used by aux sensor driver
    @Options(bytes = 4) val settingsTimersSMT: ByteArray, // 4 bytes to store aux data
    val bmTimerSMTExpired: UInt8, // aux timer info
) : TaximeterMessageData("0Y")
{
    companion object {
        /**
         * Must stay equal to the code passed to TaximeterMessageData above.
         */
        const val COMMAND: String = "0Y"
        const val TAG = "MeterStatusExtended"
    }
}
