package com.obdatra.sdk.core.internal.model

/**
 * Every field has a default, so a row can be built empty; test defaults to true.
 */
internal class OfflineBatchLocal(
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
     * Builds the OfflineBatch. id is not carried over, an empty cashierToken becomes null, and
     * tipAmount is passed as maxTipAmount.
     */
    fun map() = OfflineBatch(
        transactionType = transactionType,
        hash = hash,
        currency = currency,
        employeeNumber = employeeNumber,
        cashierToken = cashierToken.ifEmpty { null },
        grossAmount = grossAmount,
        netAmount = netAmount,
        maxTipAmount = tipAmount,
        cashbackAmount = cashbackAmount,
        reference = reference,
        metadata1 = metadata1,
        metadata2 = metadata2,
        webHook = webHook,
        vatAmount = vatAmount,
        pos_entry_mode = pos_entry_mode,
        tlv = tlv,
        test = test
    )
}
