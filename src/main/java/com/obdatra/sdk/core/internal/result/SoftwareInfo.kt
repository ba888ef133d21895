package com.obdatra.sdk.core.internal.result

/**
 * A result containing the software attributes of a terminal including both operating system
 * and payment software information and their validity.
 */
data class SoftwareInfo(
    val serialNumber: String,
    val osType: String,
    val osVersion: String,
    val mpiType: String,
    val mpiVersion: String,
    val isOsVersionValid: Boolean,
    val isMpiVersionValid: Boolean
)
