/*
 * Bundles two certificate strings with an optional cashier token, which defaults to null.
 */
package com.obdatra.sdk.core.internal.model

data class HipsActivateTerminalRequestBody (
    val pem_sign_certificate: String,
    val pem_certificate: String,
    val cashier_token: String? = null,
)
