/*
 * Models the taximeter state decoded from a status byte, with shorthand checks and a one-to-one
 * mapping to TaximeterStatus.
 */
package com.landavik.digitax.core.api.digitax.model

import com.landavik.digitax.core.model.TaximeterStatus

enum class MeterState {
    ForHire,
    Hired,
    Stopped,
    SpecialFunction,
    Idle;

    val isForHire get() = this == ForHire
    val isNotForHire get() = this != ForHire
    val isHired get() = this == Hired
    val isNotHired get() = this != Hired
    val isStopped get() = this == Stopped
    val isNotStopped get() = this != Stopped
    val isSpecialFunction get() = this == SpecialFunction
    val isIdle get() = this == Idle
    /**
     * A trip counts as active while the meter is hired or stopped, and in no other state.
     */
    val hasActiveTrip get() = isHired or isStopped

    fun toTaximeterStatus() = when (this) {
        ForHire -> TaximeterStatus.ForHire
        Hired -> TaximeterStatus.Hired
        Stopped -> TaximeterStatus.Stopped
        SpecialFunction -> TaximeterStatus.SpecialFunction
        Idle -> TaximeterStatus.Idle
    }

    companion object {
        /**
         * Bytes 1 to 5 map in declaration order; any other value, including 0 or 0xFF (read as
         * -1), falls back to SpecialFunction.
         */
        fun parse(input: Byte) = when (input.toInt()) {
            1 -> ForHire
            2 -> Hired
            3 -> Stopped
            4 -> SpecialFunction
            5 -> Idle
            else -> SpecialFunction
        }
    }
}
