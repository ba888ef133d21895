/*
 * Decodes a raw meter status byte with parse, then maps it onto the model's TaximeterStatus with
 * toTaximeterStatus.
 */
package com.landavik.digitax.core.api.digitax.messages

import com.landavik.digitax.core.model.TaximeterStatus

enum class MeterStatus {
    ForHire,
    Hired,
    Stopped,
    SpecialFunction,
    Disabled;

    fun toTaximeterStatus(): TaximeterStatus {
        return when (this) {
            ForHire -> TaximeterStatus.ForHire
            Hired -> TaximeterStatus.Hired
            Stopped -> TaximeterStatus.Stopped
            // Both states collapse to NoShiftStarted, so the model cannot tell them apart.
            Disabled,
            SpecialFunction -> TaximeterStatus.NoShiftStarted
        }
    }

    companion object {
        fun parse(meterStatus: Byte): MeterStatus {
            // Bytes 1 to 4 select a state; 0, negative values and anything above 4 become
            // Disabled.
            return when (meterStatus.toInt()) {
                1 -> ForHire
                2 -> Hired
                3 -> Stopped
                4 -> SpecialFunction
                else -> Disabled
            }
        }
    }
}
