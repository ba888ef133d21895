/*
 * Carries a signature as the signatureBase64 string; Serializable.
 */
package com.obdatra.sdk.core.internal.terminal.types.miura.payment_steps

import java.io.Serializable

data class SignatureSummary(
    val signatureBase64: String
): Serializable
