package com.caldeno

import org.junit.Assert.assertEquals
import org.junit.Test

class CrcCalculatorTest {
    private val calculator = CrcCalculator(Crc16.crc16Xmodem)

    @Test
    fun crc16XmodemCheckValue() {
        val data = "123456789".toByteArray()
        assertEquals(0x31C3L, calculator.Calc(data, 0, data.size))
    }

    @Test
    fun crcOfTariffFileInsideALargerBuffer() {
        // A 2048-byte tariff file at offset 5; 0x56C9 is its CRC-16/XMODEM worked out independently.
        val tariff = ByteArray(2048) { ((it * 7 + 3) % 256).toByte() }
        val buffer = ByteArray(5) + tariff + ByteArray(3)
        assertEquals(0x56C9L, calculator.Calc(buffer, 5, tariff.size))
    }
}
