/*
 * Combines a tariff number and a progdate value as hex text or as one int.
 */
package com.landavik.digitax.core.model

class TariffCrc(val tariff: Int = 0, val progdate: Int = 0) {
    fun tariffAsHex() = "%04X".format(tariff)
    fun progdateAsHex() = "%04X".format(progdate)
    fun asHex() = tariffAsHex() + progdateAsHex()

    /**
     * Puts tariff in the upper 16 bits. For example, tariff 1 and progdate 2 give 65538, or
     * "00010002" from asHex.
     */
    fun asInt() = (tariff shl 16) or progdate
}
