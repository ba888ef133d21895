/*
 * Carries one offline transaction's amounts, identifiers and card data, and converts itself into
 * an OfflineBatchLocal.
 */
package com.obdatra.sdk.core.internal.model

data class OfflineBatch(
    var transaction_type: String,
    var hash: String,
    var currency: String,
    var employee_number: String,
    var cashier_token: String? = null,
    var gross_amount: Int,
    var net_amount: Int,
    var reference: String,
    var meta_data_1: String? = null,
    var meta_data_2: String? = null,
    var web_hook: String? = null,
    var tip_amount: Int,
    var cashback_amount: Int,
    var vat_amount: Int,
    var pos_entry_mode: String,
    var tlv: String,
    var test: Boolean
) {

    /**
     * Passes 0 as the first argument and replaces a null cashier token, metadata or webhook with
     * an empty string. The arguments follow OfflineBatchLocal's order rather than this class's, so
     * cashier_token comes before employee_number.
     */
    fun map(): OfflineBatchLocal {
        return OfflineBatchLocal(
            0, transaction_type, hash, currency,
            cashier_token ?: "", employee_number, gross_amount,
            net_amount, cashback_amount, reference, meta_data_1
                ?: "", meta_data_2 ?: "", web_hook
                ?: "", tip_amount, vat_amount, pos_entry_mode,
            tlv, test
        )
    }
}
