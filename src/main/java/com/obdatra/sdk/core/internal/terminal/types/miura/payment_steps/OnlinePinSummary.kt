/*
 * Pairs the online PIN data string with its pinKSN value; Serializable.
 */
package com.obdatra.sdk.core.internal.terminal.types.miura.payment_steps

import java.io.Serializable

data class OnlinePinSummary(
    val pinData: String,
    val pinKSN: String
): Serializable
