/*
 * Currency record holding ISO codes as strings plus an integer priority.
 */
package com.obdatra.sdk.core.internal.model

data class Currency(
    val priority: Int,
    val iso_code: String,
    val name: String,
    val symbol: String,
    val iso_numeric: String
)
