package com.obdatra.sdk.hips.common.model

import java.io.Serializable

/**
 * Serializable as is, since its only field is a nullable String.
 */
data class HipsSettingsRequest (
    /**
     * @param cashierToken the cashier token, or null if none is set.
     */
    val cashierToken: String?
) : Serializable
