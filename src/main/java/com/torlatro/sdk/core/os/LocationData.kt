package com.torlatro.sdk.core.os

/**
 * A position fix; every field is null when no fix is known.
 */
data class LocationData(
    val latitude: Double? = null,
    val longitude: Double? = null,
    val accuracy: Float? = null,
)
