package com.obdatra.sdk.core.internal.model

/**
 * One configuration file on the terminal and its version, as reported to tms/parameters.
 */
data class Parameters(
    val name: String,
    val version: String
)
