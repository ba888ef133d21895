/*
 * Holds a distance and speed reading, with optional maximum speed and distance totals defaulting
 * to null.
 */
package com.landavik.digitax.core.model

class OdometerValue(
    val distance: Distance,
    val speed: Speed,
    val maxSpeed: Speed? = null,
    val totalDistance: Distance? = null,
    val totalDistanceHired: Distance? = null,
)
