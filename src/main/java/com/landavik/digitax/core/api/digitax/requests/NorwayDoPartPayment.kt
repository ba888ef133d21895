/*
 * Builds a part-payment request with the codes NS and N1. It has eight Int amounts marked Options
 * bytes 4 and a one-byte cash-or-credit flag, and every amount but fareAmount defaults to zero.
 */
package com.landavik.digitax.core.api.digitax.requests

import com.landavik.digitax.core.api.digitax.client.Options
import com.landavik.digitax.core.api.digitax.client.Request
import com.landavik.digitax.core.api.digitax.model.UInt8
import com.landavik.digitax.core.api.digitax.model.toUInt8

class NorwayDoPartPayment(
    @property:Options(bytes = 4) val fareAmount: Int,
    @property:Options(bytes = 4) val tipsAmount: Int = 0,
    @property:Options(bytes = 4) val extra1Amount: Int = 0,
    @property:Options(bytes = 4) val extra2Amount: Int = 0,
    @property:Options(bytes = 4) val extra3Amount: Int = 0,
    @property:Options(bytes = 4) val extra4Amount: Int = 0,
    @property:Options(bytes = 4) val extraFromAppAmount: Int = 0,
    @property:Options(bytes = 4) val discountAmount: Int = 0,
    @property:Options(bytes = 1) val cashOrCredit: UInt8 = 0.toUInt8()
) : Request("NS", "N1") {
    /**
     * Shortcut for a fare with no extras: NorwayDoPartPayment(250, true) gives fareAmount 250,
     * every other amount 0 and cashOrCredit 0x01, while false gives 0x00.
     */
    constructor(
        fareAmount: Int,
        credit: Boolean
    ) : this(
        fareAmount = fareAmount,
        cashOrCredit = if (credit) {
            UInt8(0x01)
        } else {
            UInt8(0x00)
        }
    )
}
