package com.landavik.digitax.core.model

/**
 * The current taximeter status which also indicates whether a trip is active or not
 */
enum class TaximeterStatus {
    ForHire,
    Hired,
    Stopped,
    NoShiftStarted,
    SpecialFunction,
    Idle;

    fun isForHire(): Boolean {
        return this == ForHire
    }

    /**
     * Every status other than ForHire, including Idle and NoShiftStarted, counts as not for hire.
     */
    fun isNotForHire(): Boolean {
        return this != ForHire
    }

    fun isHired(): Boolean {
        return this == Hired
    }

    /**
     * Stopped also counts as not hired, though hasActiveTrip still treats it as an active trip.
     */
    fun isNotHired(): Boolean {
        return this != Hired
    }

    fun isStopped(): Boolean {
        return this == Stopped
    }

    fun isNotStopped(): Boolean {
        return this != Stopped
    }

    fun isSpecialFunction(): Boolean {
        return this == SpecialFunction
    }

    fun isIdle(): Boolean {
        return this == Idle
    }

    /**
     * Indicates that a trip is currently active, i.e. the taximeter is hired or stopped.
     */
    val hasActiveTrip: Boolean
        get() = this.isStopped() or this.isHired()
}
