/*
 * Holds a settings request and a device address in one serializable value.
 */
package com.obdatra.sdk.core.internal.model

import com.obdatra.sdk.hips.common.model.HipsSettingsRequest

import java.io.Serializable

data class ActivationBundle(
    val hipsSettingsRequest: HipsSettingsRequest,
    val deviceAddress: String
) : Serializable {
    companion object {
        /**
         * Default value whose request wraps null and whose address is blank.
         */
        val EMPTY = ActivationBundle(HipsSettingsRequest(null), "")
    }
}
