/*
 * Two request scopes; toString returns exactly each enum constant's name.
 */
package com.torlatro.sdk.commons.network

enum class Scope {
    Payment,
    Refund
    ;

    override fun toString(): String = when (this) {
        Payment -> "Payment"
        Refund -> "Refund"
    }
}
