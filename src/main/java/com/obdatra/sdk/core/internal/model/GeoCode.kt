/*
 * Latitude and longitude pair where either value may be null.
 */
package com.obdatra.sdk.core.internal.model

data class GeoCode(
    val latitude: Double?,
    val longitude: Double?
)
