/*
 * Maps each Scope to the OAuth scope strings used by the lazily built default ScopeProvider.
 */
package com.torlatro.sdk.core.auth

import com.torlatro.sdk.commons.network.Scope

val defaultScopeProvider: ScopeProvider by lazy { ScopeProvider { it.toAuthScopes() } }

private fun Scope.toAuthScopes(): Array<String> = when (this) {
    Scope.Payment -> arrayOf("READ:PAYMENT", "WRITE:PAYMENT", "READ:USERINFO")
    // Differs from Payment only in asking WRITE:REFUND2.
    Scope.Refund -> arrayOf("READ:PAYMENT", "WRITE:REFUND2", "READ:USERINFO")
}
