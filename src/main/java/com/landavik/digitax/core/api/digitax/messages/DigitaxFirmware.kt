/*
 * Maps firmware identifier strings onto two firmware variants: parse returns SVE06 only for
 * "SVE06" and SVM05 for every other string, listed or not.
 */
package com.landavik.digitax.core.api.digitax.messages

enum class DigitaxFirmware {
    SVE06,
    SVM05;

    companion object {
        @Throws(IllegalArgumentException::class)
        fun parse(str: String): DigitaxFirmware {
            return when (str) {
                "SVM04",
                "F4G01",
                "F4G02",
                "F4G03",
                "F4G04",
                "F4G05",
                "F4G06",
                "SVM05" -> SVM05
                "SVE06" -> SVE06
                else -> SVM05
            }
        }
    }
}
