/*
 * Maps a list of TLV objects to a single outcome by looking for marker tags in a fixed priority:
 * approved first, then online authorisation required, then declined. The first tag found decides
 * the result, so a list holding both the approved and the declined tags reports approved. An empty
 * list, or one holding none of the three tags, gives UNKNOWN. The checks only test whether a tag
 * is present and never read its value.
 */
package com.obdatra.sdk.core.internal.terminal.types.miura.payment_steps

import com.obdatra.sdk.android.terminal.miura.CommandUtil
import com.obdatra.sdk.android.terminal.miura.tlv.Description
import com.obdatra.sdk.android.terminal.miura.tlv.TLVObject

internal object TransactionValidator {

    fun validate(
        tlv: List<TLVObject>
    ): TransactionValidationType {
        // Transaction approved.
        val approvedTlv = CommandUtil.firstMatch(
            tlv,
            Description.Transaction_Approved
        )
        if (approvedTlv != null) {
            return TransactionValidationType.TRANSACTION_APPROVED
        }

        // Online authorization
        val onlineAuthTlv = CommandUtil.firstMatch(
            tlv,
            Description.Online_Authorisation_Required
        )
        if (onlineAuthTlv != null) {
            return TransactionValidationType.TRANSACTION_ONLINE_AUTHORISATION_REQUIRED
        }

        // Transaction Declined
        val tlvTransactionDeclined = CommandUtil.firstMatch(
            tlv,
            Description.Transaction_Declined
        )
        if (tlvTransactionDeclined != null) {
            return TransactionValidationType.TRANSACTION_DECLINED
        }
        return TransactionValidationType.UNKNOWN
    }

}
