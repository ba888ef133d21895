/*
 * Defines the receipt header message: each constructor parameter carries an Options annotation
 * giving its byte width and, for text fields, the printer charset, and the command code goes to
 * TaximeterMessageData.
 */
package com.landavik.digitax.core.api.digitax.messages

import com.landavik.digitax.core.api.digitax.client.DigitaxCharsets
import com.landavik.digitax.core.api.digitax.client.Options
import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData

/**
 * The five 24-byte text fields plus the 108-byte Unit skip declare 5 × 24 + 108 = 228 bytes in
 * all.
 */
data class ReceiptHeader(
    @param:Options(
        bytes = 24,
        charsetType = DigitaxCharsets.Type.DIGITAX_PRINTER,
    ) val organizationName: String,
    @param:Options(
        bytes = 24,
        charsetType = DigitaxCharsets.Type.DIGITAX_PRINTER,
    ) val organizationAddress: String,
    @param:Options(
        bytes = 24,
        charsetType = DigitaxCharsets.Type.DIGITAX_PRINTER,
    ) val organizationCity: String,
    @param:Options(
        bytes = 24,
        charsetType = DigitaxCharsets.Type.DIGITAX_PRINTER,
    ) val organizationID: String,
    @param:Options(
        bytes = 24,
        charsetType = DigitaxCharsets.Type.DIGITAX_PRINTER,
    ) val organizationPhone: String,
    @param:Options(bytes = 108) val skip: Unit,
) : TaximeterMessageData(ReceiptHeader.COMMAND) {
    companion object {
        /**
         * Passed to the base constructor, so every ReceiptHeader carries this code.
         */
        const val COMMAND = "SD"
    }
}
