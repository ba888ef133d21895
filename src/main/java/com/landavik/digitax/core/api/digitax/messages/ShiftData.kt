package com.landavik.digitax.core.api.digitax.messages

import com.caldeno.Crc16
import com.caldeno.CrcCalculator

/**
 * One shared CRC-16/XMODEM calculator, built on first use and then reused within the module.
 */
internal val crcCalculator by lazy { CrcCalculator(Crc16.getCrc16Xmodem()) }
