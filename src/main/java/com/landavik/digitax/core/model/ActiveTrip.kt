package com.landavik.digitax.core.model

/**
 * Agnostic structure of an active trip
 */
data class ActiveTrip(val id: Int, val meter: Meter)
