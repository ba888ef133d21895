/*
 * Groups firmware and MPI versions, a PED configuration and an optional cashier token in one
 * Serializable value.
 */
package com.obdatra.sdk.core.internal.model

import com.obdatra.sdk.core.internal.result.PEDConfig

import java.io.Serializable

data class ParamUpdateBundle(
    val firmwareVersion: String,
    val mpiVersion: String,
    val pedConfig: PEDConfig,
    val cashierToken: String?,
): Serializable {
    companion object {
        /**
         * Built from empty strings, PEDConfig.EMPTY and a null token, and shared as one instance.
         */
        val EMPTY = ParamUpdateBundle("", "", PEDConfig.EMPTY, null)
    }
}
