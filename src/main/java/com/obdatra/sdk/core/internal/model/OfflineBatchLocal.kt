/*
 * Holds one offline transaction as a mutable record and converts it, through map(), into the
 * OfflineBatch model, whose fields use snake_case names.
 */
package com.obdatra.sdk.core.internal.model

/**
 * Every property has a default, so an instance can start empty and be filled field by field; test
 * starts as true.
 */
class OfflineBatchLocal(
    var id: Long = 0,
    var transactionType: String = "",
    var hash: String = "",
    var currency: String = "",
    var cashierToken: String = "",
    var employeeNumber: String = "",
    var grossAmount: Int = 0,
    var netAmount: Int = 0,
    var cashbackAmount: Int = 0,
    var reference: String = "",
    var metadata1: String = "",
    var metadata2: String = "",
    var webHook: String = "",
    var tipAmount: Int = 0,
    var vatAmount: Int = 0,
    var pos_entry_mode : String = "",
    var tlv : String = "",
    var test: Boolean = true
) {
    /**
     * Copies each field across unchanged except cashierToken, where an empty string becomes null:
     * "" gives cashier_token null, while "abc" stays "abc".
     */
    fun map() = OfflineBatch(
        transaction_type = transactionType,
        hash = hash,
        currency = currency,
        employee_number = employeeNumber,
        cashier_token = cashierToken.ifEmpty { null },
        gross_amount = grossAmount,
        net_amount = netAmount,
        tip_amount = tipAmount,
        cashback_amount = cashbackAmount,
        reference = reference,
        meta_data_1 = metadata1,
        meta_data_2 = metadata2,
        web_hook = webHook,
        vat_amount = vatAmount,
        pos_entry_mode = pos_entry_mode,
        tlv = tlv,
        test = test
    )
}
