/*
 * Pairs firmware and mpi strings with a list of Parameters.
 */
package com.obdatra.sdk.core.internal.model

data class ParamVersionsEntity(
    val firmware: String,
    val mpi: String,
    val parameters: List<Parameters>
)
