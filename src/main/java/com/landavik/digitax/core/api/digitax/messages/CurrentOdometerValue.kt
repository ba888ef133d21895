/*
 * Models an odometer reading in two layouts behind one sealed base, which stores distance in
 * meters and speed in meters per hour as Long values. Each subclass converts its raw unsigned
 * fields before passing them up, and both multiply the raw speed by 100.
 */
package com.landavik.digitax.core.api.digitax.messages

import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData
import com.landavik.digitax.core.api.digitax.model.UInt16
import com.landavik.digitax.core.api.digitax.model.UInt32
import com.landavik.digitax.core.api.digitax.model.longValue

/**
 * CommandRQ
 */
sealed class CurrentOdometerValue(
    val distanceInMeters: Long,
    val speedInMetersPerHour: Long
) : TaximeterMessageData(COMMAND) {

    /**
     * Carries only distance and speed, so a raw speed of 120 is stored as 12000.
     */
    class SVE06(
        distance: UInt32,
        speed: UInt16
    ) : CurrentOdometerValue(
        distanceInMeters = distance.longValue(),
        speedInMetersPerHour = speed.longValue() * 100
    )

    /**
     * Adds maximum speed and two running distance totals to the common distance and speed.
     */
    class SVM05(
        distance: UInt32,
        speed: UInt16,
        maxSpeed: UInt16,
        totalDistance: UInt32,
        totalDistanceHired: UInt32
    ) : CurrentOdometerValue(
        distanceInMeters = distance.longValue(),
        speedInMetersPerHour = speed.longValue() * 100
    ) {
        /**
         * Uses the same scaling by 100 as the current speed, while the two totals below are passed
         * through without scaling.
         */
        val maxSpeedInMetersPerHour: Long = maxSpeed.longValue() * 100
        val totalDistance: Long = totalDistance.longValue()
        val totalDistanceHired: Long = totalDistanceHired.longValue()
    }

    companion object {
        const val COMMAND = "RQ"
    }

}
