/*
 * Wraps a version name and derives its firmware family and country once, at construction. The
 * capability flags are fixed per firmware family, so two names that parse to the same firmware
 * report identical capabilities. Country comes from a separate mapping and does not follow the
 * firmware family: "F4G06" gives SVM05 features but Finland.
 */
package com.landavik.digitax.core.api.digitax.model

class DigitaxVersion(
    val name: String,
) {
    /**
     * Both values are computed eagerly, and the getters below only read them without parsing name
     * again.
     */
    val firmware: DigitaxFirmware = DigitaxFirmware.parse(name)

    val country: CountryVersion = CountryVersion.fromString(name)

    /**
     * Each capability getter is an exhaustive when over firmware, so adding a DigitaxFirmware
     * value stops these getters compiling until every flag is decided for it.
     */
    val supportMeterStatusDetails: Boolean
        get() =
            when (firmware) {
                DigitaxFirmware.SVE06 -> false
                DigitaxFirmware.SVM05 -> true
                DigitaxFirmware.NOR05 -> true
            }

    val supportExtendedShiftData: Boolean
        get() =
            when (firmware) {
                DigitaxFirmware.SVE06 -> false
                DigitaxFirmware.SVM05 -> true
                DigitaxFirmware.NOR05 -> false
            }

    val supportGetShiftList: Boolean
        get() =
            when (firmware) {
                DigitaxFirmware.SVE06 -> false
                DigitaxFirmware.SVM05 -> true
                DigitaxFirmware.NOR05 -> false
            }

    val supportExtrasWithVat: Boolean
        get() =
            when (firmware) {
                DigitaxFirmware.SVE06 -> false
                DigitaxFirmware.SVM05 -> true
                DigitaxFirmware.NOR05 -> false
            }
    val extrasResetAfterResume: Boolean
        get() = when(firmware) {
            DigitaxFirmware.SVE06 -> false
            DigitaxFirmware.SVM05 -> true
            DigitaxFirmware.NOR05 -> false
        }

    val extrasPersistOnPartPayment: Boolean
        get() = when(firmware) {
            DigitaxFirmware.SVE06 -> true
            DigitaxFirmware.SVM05 -> true
            DigitaxFirmware.NOR05 -> false
        }

    val supportEmptyShift: Boolean
        get() = when (firmware) {
            DigitaxFirmware.SVE06 -> true
            DigitaxFirmware.SVM05 -> true
            DigitaxFirmware.NOR05 -> false
        }

    val supportSetCarNumber: Boolean
        get() = when (firmware) {
            DigitaxFirmware.SVE06 -> true
            DigitaxFirmware.SVM05 -> true
            DigitaxFirmware.NOR05 -> false
        }

    val supportTransporterHeader: Boolean
        get() = when (firmware) {
            DigitaxFirmware.SVE06 -> true
            DigitaxFirmware.SVM05 -> true
            DigitaxFirmware.NOR05 -> false
        }

    val isNorway: Boolean
        get() = country == CountryVersion.Norway

    val isSweden: Boolean
        get() = country == CountryVersion.Sweden

    val isFinland: Boolean
        get() = country == CountryVersion.Finland

    /**
     * Checks only the name prefix, independently of the firmware mapping: "F4G01" is both F4 and
     * NOR05, while "F4G02" is F4 but SVM05.
     */
    val isF4: Boolean
        get() = name.startsWith("F4G")

    /**
     * Prints the derived values rather than name, e.g. "F4G01" shows as "NOR05/Norway".
     */
    override fun toString() = "$firmware/$country"
}
