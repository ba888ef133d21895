/*
 * Sealed, serializable request type whose one variant, MagSwipe, carries display text.
 */
package com.obdatra.sdk.hips.common.model

import java.io.Serializable

sealed class HipsLoyaltyCardReadRequest : Serializable {
    data class MagSwipe(val displayText: String) : HipsLoyaltyCardReadRequest()
}
