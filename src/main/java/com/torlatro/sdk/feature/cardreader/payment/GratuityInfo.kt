/*
 * Gratuity state of a transaction. The validator uses Value(0) when a tip is skipped.
 */
package com.torlatro.sdk.feature.cardreader.payment

sealed class GratuityInfo {
    object NotRequested: GratuityInfo()
    object Requested: GratuityInfo()
    class Value(val amount: Long): GratuityInfo()
}
