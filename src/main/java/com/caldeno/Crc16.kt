package com.caldeno

/**
 * CRC-16 parameter sets. The taximeter's tariff file and shift-report blocks use CRC-16/XMODEM
 * (polynomial 0x1021, initial value 0, no reflection, no final xor; "123456789" gives 0x31C3).
 */
object Crc16 {
    val crc16Xmodem = CrcParameters(16, 0x1021, 0x0000, false, false, 0x0000)
}
