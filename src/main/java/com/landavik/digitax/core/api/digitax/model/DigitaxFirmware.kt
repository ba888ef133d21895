/*
 * Collapses firmware name strings into three families; only "SVE06" and "F4G01" map elsewhere, and
 * every other name, listed or not, yields SVM05.
 */
package com.landavik.digitax.core.api.digitax.model

enum class DigitaxFirmware {
    SVE06,
    SVM05,
    NOR05;

    companion object {
        fun parse(str: String): DigitaxFirmware =
            when (str) {
                "SVE06" -> SVE06
                "SVM04", "SVM05" -> SVM05
                "F4G01" -> NOR05
                "F4G02", "F4G03", "F4G04", "F4G05" -> SVM05
                "F4G06" -> SVM05
              else -> SVM05
            }
    }
}
