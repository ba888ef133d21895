/*
 * Builds the receipt for an offline card payment as an ordered list of Receipt entries. Each entry
 * carries a type tag (text, line_break, empty, text_left_right or list_item), plus alignment, size
 * and content fields where they apply. Merchant lines come from TerminalSettings and transaction
 * lines come from the arguments. The remaining rows are fixed text.
 */
package com.obdatra.sdk.core.internal.model

/**
 * The list keeps the exact order in which createOffline adds entries, so reordering the add calls
 * reorders the receipt.
 */
data class ReceiptData(
    val receipt: List<Receipt>
) {
    companion object {
        /**
         * Every argument is inserted verbatim, without checks or formatting, so amounts, dates and
         * masked account numbers must arrive already in their printable form.
         */
        fun createOffline(
            terminalSettings: TerminalSettings,
            applicationId: String,
            transactionShortId: String,
            sourceAccountMasked: String,
            sourceApplicationName: String,
            currency: String,
            grossAmount: String,
            timeStamp: String,
        ): ReceiptData {
            // The list is built as a MutableList inside apply and then handed over as a read-only
            // List, which keeps the long sequence of adds in one expression.
            return ReceiptData(mutableListOf<Receipt>().apply {
                add(
                    Receipt(
                        type = "text",
                        align = "center",
                        size = 1,
                        data = "PAYMENT RECEIPT"
                    )
                )

                add(
                    Receipt(
                        type = "line_break"
                    )
                )

                add(
                    Receipt(
                        type = "text",
                        align = "center",
                        size = 1,
                        data = terminalSettings.merchantName
                    )
                )

                add(
                    Receipt(
                        type = "text",
                        align = "center",
                        size = 1,
                        data = terminalSettings.merchantAddressLine1
                    )
                )

                // Region and city are joined with a comma and space. For example, "North" and
                // "Harbor" give "North, Harbor", while an empty region gives ", Harbor".
                add(
                    Receipt(
                        type = "text",
                        align = "center",
                        size = 1,
                        data = "${terminalSettings.merchantRegion}, ${terminalSettings.merchantCity}"
                    )
                )

                // This row is fixed text and is not read from terminalSettings.
                add(
                    Receipt(
                        type = "text",
                        align = "center",
                        size = 1,
                        data = "VAT # 0000000000"
                    )
                )

                // An "empty" entry is a different type from "line_break". Here it separates the
                // merchant header from the transaction identifiers.
                add(
                    Receipt(
                        type = "empty"
                    )
                )

                // The short id gets a label prefix, so "A1B2" becomes "ID: A1B2".
                add(
                    Receipt(
                        type = "text",
                        align = "left",
                        size = 1,
                        data = "ID: $transactionShortId"
                    )
                )

                add(
                    Receipt(
                        type = "text",
                        align = "left",
                        size = 1,
                        data = "Date: $timeStamp"
                    )
                )

                add(
                    Receipt(
                        type = "line_break"
                    )
                )

                // The total row splits into left_data and right_data and is bold. For example,
                // currency "EUR" and grossAmount "12.50" give "Total EUR" and "12.50".
                add(
                    Receipt(
                        type = "text_left_right",
                        size = 1,
                        bold = true,
                        left_data = "Total $currency",
                        right_data = grossAmount
                    )
                )

                add(
                    Receipt(
                        type = "line_break"
                    )
                )

                // list_item rows use title for the label and data for the value. This first row is
                // bold and carries a fixed number.
                add(
                    Receipt(
                        type = "list_item",
                        title = "Transaction",
                        data = "0000000",
                        size = 1,
                        bold = true
                    )
                )

                // The Authorization, Payment Method and Entry Mode rows hold fixed values and
                // ignore the transaction.
                add(
                    Receipt(
                        type = "list_item",
                        size = 1,
                        title = "Authorization",
                        data = "000000"
                    )
                )

                add(
                    Receipt(
                        type = "list_item",
                        size = 1,
                        title = "Payment Method",
                        data = "Card"
                    )
                )

                // The Card Type, Account and AID rows are the only card-specific rows, filled from
                // sourceApplicationName, sourceAccountMasked and applicationId.
                add(
                    Receipt(
                        type = "list_item",
                        size = 1,
                        title = "Card Type",
                        data = sourceApplicationName
                    )
                )

                add(
                    Receipt(
                        type = "list_item",
                        size = 1,
                        title = "Account",
                        data = sourceAccountMasked
                    )
                )

                add(
                    Receipt(
                        type = "list_item",
                        size = 1,
                        title = "AID",
                        data = applicationId
                    )
                )

                add(
                    Receipt(
                        type = "list_item",
                        size = 1,
                        title = "Entry Mode",
                        data = "None"
                    )
                )

                add(
                    Receipt(
                        type = "line_break"
                    )
                )

                // The Processor, Auth and User rows are constant. Auth is always "OFFLINE" on
                // receipts built here.
                add(
                    Receipt(
                        type = "list_item",
                        size = 1,
                        title = "Processor",
                        data = "paymentprocessor.example"
                    )
                )

                add(
                    Receipt(
                        type = "list_item",
                        size = 1,
                        title = "Auth",
                        data = "OFFLINE"
                    )
                )

                add(
                    Receipt(
                        type = "list_item",
                        size = 1,
                        title = "User",
                        data = "1"
                    )
                )

                // MID is the only row in this block taken from terminalSettings.
                add(
                    Receipt(
                        type = "list_item",
                        size = 1,
                        title = "MID",
                        data = terminalSettings.merchantId
                    )
                )

                // A trailing line break closes the receipt after the merchant id.
                add(
                    Receipt(
                        type = "line_break"
                    )
                )
            })
        }
    }
}
