/*
 * Builds a parameter-update request body from a ParamUpdateBundle through the from factory,
 * carrying the firmware, MPI and PED config versions.
 */
package com.obdatra.sdk.core.internal.model

data class HipsParamUpdateRequestBody(
    val versions: ParamVersionsEntity,
    val terminal_update: Boolean,
    val warning_reset_all: Boolean,
    val cashier_token: String? = null,
    val applied_updates: List<String>
) {
    companion object {
        /**
         * Turns each entry of the PED config version map into one Parameters(key, value), so a map
         * with two entries gives two. terminal_update and warning_reset_all are always sent as
         * false, and applied_updates is always empty.
         */
        fun from(paramUpdateBundle: ParamUpdateBundle): HipsParamUpdateRequestBody {

            return HipsParamUpdateRequestBody(
                versions = ParamVersionsEntity(
                    paramUpdateBundle.firmwareVersion,
                    paramUpdateBundle.mpiVersion,
                    paramUpdateBundle.pedConfig.configVersions.entries.map { Parameters(it.key, it.value) }
                ),
                terminal_update = false,
                warning_reset_all = false,
                cashier_token = paramUpdateBundle.cashierToken,
                applied_updates = listOf()
            )
        }
    }
}
