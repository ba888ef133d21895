/*
 * Models device identifiers as singleton subclasses, each holding one distinct bit in a Short,
 * with a reverse lookup from raw values.
 */
package com.landavik.digitax.core.api.digitax.model

sealed class DeviceID(val value: Short) {
    /**
     * Prints the class name and the decimal value, e.g. PinPad prints as "PinPad[16]".
     */
    override fun toString(): String {
        return this::class.java.simpleName + "[" + value + "]"
    }

    object Taximeter : DeviceID(0x01)
    object MDT : DeviceID(0x02)
    object IntelligentPrinter : DeviceID(0x04)
    object InfraredPassengerSensor : DeviceID(0x08)
    object PinPad : DeviceID(0x10)
    object InfraredCommunicationDevice : DeviceID(0x20)
    object CellularPhone : DeviceID(0x40)
    object AlphaNumDisplay : DeviceID(0x80)
    object SmartRoofSign : DeviceID(0x100)
    object MDTAutomotiveCPU : DeviceID(0x200)

    companion object {
        /**
         * Only an exact single-bit value matches; a combined mask such as 0x03, or 0, throws
         * IllegalArgumentException, so a bitmask has to be split into single bits before lookup.
         */
        fun from(value: Short) : DeviceID = when (value) {
            Taximeter.value -> Taximeter
            MDT.value -> MDT
            IntelligentPrinter.value -> IntelligentPrinter
            InfraredPassengerSensor.value -> InfraredPassengerSensor
            PinPad.value -> PinPad
            InfraredCommunicationDevice.value -> InfraredCommunicationDevice
            CellularPhone.value -> CellularPhone
            AlphaNumDisplay.value -> AlphaNumDisplay
            SmartRoofSign.value -> SmartRoofSign
            MDTAutomotiveCPU.value -> MDTAutomotiveCPU
            else -> throw IllegalArgumentException("Value $value is not a valid DeviceID")
        }
    }
}
