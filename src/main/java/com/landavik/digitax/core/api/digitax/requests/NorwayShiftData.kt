package com.landavik.digitax.core.api.digitax.requests

import com.landavik.digitax.core.api.digitax.client.Options
import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData
import com.landavik.digitax.core.api.digitax.model.UInt16
import com.landavik.digitax.core.api.digitax.model.UInt32
import com.landavik.digitax.core.api.digitax.model.intValue

class NorwayShiftData(
    /**
     * [0..1] Shift ID
     */
    @param:Options(bytes = 2)
    val shiftId: UInt16,
    /**
     * [2..5] Smallest VAT - Previous total net cash amount.
     */
    @param:Options(bytes = 4)
    val prevTotalCashNetAmountVatGroup1: UInt32,
    /**
     * [6..9] Middle VAT - Previous total net cash amount.
     */
    @param:Options(bytes = 4)
    val prevTotalCashNetAmountVatGroup2: UInt32,
    /**
     * [10..13] Largest VAT - Previous total net cash amount.
     */
    @param:Options(bytes = 4)
    val prevTotalCashNetAmountVatGroup3: UInt32,
    /**
     * [14..17] Smallest VAT group - Previous total cash VAT amount.
     */
    @param:Options(bytes = 4)
    val prevTotalCashVatAmountVatGroup1: UInt32,
    /**
     * [18..21] Middle VAT group - Previous total cash VAT amount.
     */
    @param:Options(bytes = 4)
    val prevTotalCashVatAmountVatGroup2: UInt32,
    /**
     * [22..25] Largest VAT group - Previous total cash VAT amount.
     */
    @param:Options(bytes = 4)
    val prevTotalCashVatAmountVatGroup3: UInt32,
    /**
     * [26..29] Smallest VAT group - Previous total credit net amount.
     */
    @param:Options(bytes = 4)
    val prevTotalCreditNetAmountVatGroup1: UInt32,
    /**
     * [30..33] Middle VAT group - Previous total credit net amount.
     */
    @param:Options(bytes = 4)
    val prevTotalCreditNetAmountVatGroup2: UInt32,
    /**
     * [34..37] Largest VAT group - Previous total credit net amount.
     */
    @param:Options(bytes = 4)
    val prevTotalCreditNetAmountVatGroup3: UInt32,
    /**
     * [38..41] Smallest VAT group - Previous total credit VAT amount.
     */
    @param:Options(bytes = 4)
    val prevTotalCreditVatAmountVatGroup1: UInt32,
    /**
     * [42..45] Middle VAT group - Previous total credit VAT amount.
     */
    @param:Options(bytes = 4)
    val prevTotalCreditVatAmountVatGroup2: UInt32,
    /**
     * [46..49] Largest VAT group - Previous total credit VAT amount.
     */
    @param:Options(bytes = 4)
    val prevTotalCreditVatAmountVatGroup3: UInt32,
    /**
     * [50..53] Previous total cash extra 1 amount.
     */
    @param:Options(bytes = 4)
    val prevTotalCashExtra1Amount: UInt32,
    /**
     * [54..57] Previous total cash extra 2 amount.
     */
    @param:Options(bytes = 4)
    val prevTotalCashExtra2Amount: UInt32,
    /**
     * [58..61] Previous total cash extra 3 amount.
     */
    @param:Options(bytes = 4)
    val prevTotalCashExtra3Amount: UInt32,
    /**
     * [62..65] Previous total cash extra 4 amount.
     */
    @param:Options(bytes = 4)
    val prevTotalCashExtra4Amount: UInt32,
    /**
     * [66..69] Previous total cash extra 5 amount.
     */
    @param:Options(bytes = 4)
    val prevTotalCashExtra5Amount: UInt32,
    /**
     * [70..73] Previous total credit extra 1 amount.
     */
    @param:Options(bytes = 4)
    val prevTotalCreditExtra1Amount: UInt32,
    /**
     * [74..77] Previous total credit extra 2 amount.
     */
    @param:Options(bytes = 4)
    val prevTotalCreditExtra2Amount: UInt32,
    /**
     * [78..81] Previous total credit extra 3 amount.
     */
    @param:Options(bytes = 4)
    val prevTotalCreditExtra3Amount: UInt32,
    /**
     * [82..85] Previous total credit extra 4 amount.
     */
    @param:Options(bytes = 4)
    val prevTotalCreditExtra4Amount: UInt32,
    /**
     * [86..89] Previous total credit extra 5 amount.
     */
    @param:Options(bytes = 4)
    val prevTotalCreditExtra5Amount: UInt32,
    /**
     * [90..93] Smallest VAT group - Current total net cash amount.
     */
    @param:Options(bytes = 4)
    val curTotalCashNetAmountVatGroup1: UInt32,
    /**
     * [94..97] Middle VAT group - Current total net cash amount.
     */
    @param:Options(bytes = 4)
    val curTotalCashNetAmountVatGroup2: UInt32,
    /**
     * [98..101] Largest VAT group - Current total net cash amount.
     */
    @param:Options(bytes = 4)
    val curTotalCashNetAmountVatGroup3: UInt32,
    /**
     * [102..105] Smallest VAT group - Current total cash VAT amount.
     */
    @param:Options(bytes = 4)
    val curTotalCashVatAmountVatGroup1: UInt32,
    /**
     * [106..109] Middle VAT group - Current total cash VAT amount.
     */
    @param:Options(bytes = 4)
    val curTotalCashVatAmountVatGroup2: UInt32,
    /**
     * [110..113] Largest VAT group - Current total cash VAT amount.
     */
    @param:Options(bytes = 4)
    val curTotalCashVatAmountVatGroup3: UInt32,
    /**
     * [114..117] Smallest VAT group - Current total credit net amount.
     */
    @param:Options(bytes = 4)
    val curTotalCreditNetAmountVatGroup1: UInt32,
    /**
     * [118..121] Middle VAT group - Current total credit net amount.
     */
    @param:Options(bytes = 4)
    val curTotalCreditNetAmountVatGroup2: UInt32,
    /**
     * [122..125] Largest VAT group - Current total credit net amount.
     */
    @param:Options(bytes = 4)
    val curTotalCreditNetAmountVatGroup3: UInt32,
    /**
     * [126..129] Smallest VAT group - Current total credit VAT amount.
     */
    @param:Options(bytes = 4)
    val curTotalCreditVatAmountVatGroup1: UInt32,
    /**
     * [130..133] Middle VAT group - Current total credit VAT amount.
     */
    @param:Options(bytes = 4)
    val curTotalCreditVatAmountVatGroup2: UInt32,
    /**
     * [134..137] Largest VAT group - Current total credit VAT amount
     */
    @param:Options(bytes = 4)
    val curTotalCreditVatAmountVatGroup3: UInt32,
    /**
     * [138..141] Current total cash extra 1 amount.
     */
    @param:Options(bytes = 4)
    val curTotalCashExtra1Amount: UInt32,
    /**
     * [142..145] Current total cash extra 2 amount.
     */
    @param:Options(bytes = 4)
    val curTotalCashExtra2Amount: UInt32,
    /**
     * [146..149] Current total cash extra 3 amount.
     */
    @param:Options(bytes = 4)
    val curTotalCashExtra3Amount: UInt32,
    /**
     * [150..153] Current total cash extra 4 amount.
     */
    @param:Options(bytes = 4)
    val curTotalCashExtra4Amount: UInt32,
    /**
     * [154..157] Current total cash extra 5 amount.
     */
    @param:Options(bytes = 4)
    val curTotalCashExtra5Amount: UInt32,
    /**
     * [158..161] Current total credit extra 1 amount.
     */
    @param:Options(bytes = 4)
    val curTotalCreditExtra1Amount: UInt32,
    /**
     * [162..165] Current total credit extra 2 amount.
     */
    @param:Options(bytes = 4)
    val curTotalCreditExtra2Amount: UInt32,
    /**
     * [166..169] Current total credit extra 3 amount.
     */
    @param:Options(bytes = 4)
    val curTotalCreditExtra3Amount: UInt32,
    /**
     * [170..173] Current total credit extra 4 amount.
     */
    @param:Options(bytes = 4)
    val curTotalCreditExtra4Amount: UInt32,
    /**
     * [174..177] Current total credit extra 5 amount.
     */
    @param:Options(bytes = 4)
    val curTotalCreditExtra5Amount: UInt32,
) : TaximeterMessageData(
    command = COMMAND,
) {
    /**
     * (2..5) Calculated smallest VAT - Cash delta net amount.
     */
    val totalCashNetAmountVatGroup1: Int
        get() = curTotalCashNetAmountVatGroup1.intValue() - prevTotalCashNetAmountVatGroup1.intValue()

    /**
     * (6..9) Calculated middle VAT - Cash delta net amount.
     */
    val totalCashNetAmountVatGroup2: Int
        get() = curTotalCashNetAmountVatGroup2.intValue() - prevTotalCashNetAmountVatGroup2.intValue()

    /**
     * (10..13) Calculated largest VAT group - Cash  delta net amount.
     */
    val totalCashNetAmountVatGroup3: Int
        get() = curTotalCashNetAmountVatGroup3.intValue() - prevTotalCashNetAmountVatGroup3.intValue()

    /**
     * (14..17) Calculated smallest VAT group - Delta total cash VAT amount.
     */
    val totalCashVatAmountVatGroup1: Int
        get() = curTotalCashVatAmountVatGroup1.intValue() - prevTotalCashVatAmountVatGroup1.intValue()

    /**
     * (18..21) Calculated middle VAT group - Delta total cash VAT amount.
     */
    val totalCashVatAmountVatGroup2: Int
        get() = curTotalCashVatAmountVatGroup2.intValue() - prevTotalCashVatAmountVatGroup2.intValue()

    /**
     * (22..25) Calculated largest VAT group - Delta total cash VAT amount.
     */
    val totalCashVatAmountVatGroup3: Int
        get() = curTotalCashVatAmountVatGroup3.intValue() - prevTotalCashVatAmountVatGroup3.intValue()

    /**
     * (26..29) Calculated smallest VAT group - Delta total credit net amount.
     */
    val totalCreditNetAmountVatGroup1: Int
        get() = curTotalCreditNetAmountVatGroup1.intValue() - prevTotalCreditNetAmountVatGroup1.intValue()

    /**
     * (30..33) Calculated middle VAT group - Delta total credit net amount.
     */
    val totalCreditNetAmountVatGroup2: Int
        get() = curTotalCreditNetAmountVatGroup2.intValue() - prevTotalCreditNetAmountVatGroup2.intValue()

    /**
     * (34..37) Calculated largest VAT group - Delta total credit net amount.
     */
    val totalCreditNetAmountVatGroup3: Int
        get() = curTotalCreditNetAmountVatGroup3.intValue() - prevTotalCreditNetAmountVatGroup3.intValue()

    /**
     * (38..41) Calculated smallest VAT group - Delta total credit VAT amount.
     */
    val totalCreditVatAmountVatGroup1: Int
        get() = curTotalCreditVatAmountVatGroup1.intValue() - prevTotalCreditVatAmountVatGroup1.intValue()

    /**
     * (42..45) Calculated middle VAT group - Delta total credit VAT amount.
     */
    val totalCreditVatAmountVatGroup2: Int
        get() = curTotalCreditVatAmountVatGroup2.intValue() - prevTotalCreditVatAmountVatGroup2.intValue()

    /**
     * (46..49) Calculated largest VAT group - Delta total credit VAT amount.
     */
    val totalCreditVatAmountVatGroup3: Int
        get() = curTotalCreditVatAmountVatGroup3.intValue() - prevTotalCreditVatAmountVatGroup3.intValue()

    /**
     * (50..53) Calculated total cash extra 1 amount.
     */
    val totalCashExtra1Amount: Int
        get() = curTotalCashExtra1Amount.intValue() - prevTotalCashExtra1Amount.intValue()

    /**
     * (54..57) Calculated total cash extra 2 amount.
     */
    val totalCashExtra2Amount: Int
        get() = curTotalCashExtra2Amount.intValue() - prevTotalCashExtra2Amount.intValue()

    /**
     * (58..61) Calculated total cash extra 3 amount.
     */
    val totalCashExtra3Amount: Int
        get() = curTotalCashExtra3Amount.intValue() - prevTotalCashExtra3Amount.intValue()

    /**
     * (62..65) Calculated total cash extra 4 amount.
     */
    val totalCashExtra4Amount: Int
        get() = curTotalCashExtra4Amount.intValue() - prevTotalCashExtra4Amount.intValue()

    /**
     * (66..69) Calculated total cash extra 5 amount.
     */
    val totalCashExtra5Amount: Int
        get() = curTotalCashExtra5Amount.intValue() - prevTotalCashExtra5Amount.intValue()

    /**
     * (70..73) Calculated total credit extra 1 amount.
     */
    val totalCreditExtra1Amount: Int
        get() = curTotalCreditExtra1Amount.intValue() - prevTotalCreditExtra1Amount.intValue()

    /**
     * (74..77) Calculated total credit extra 2 amount.
     */
    val totalCreditExtra2Amount: Int
        get() = curTotalCreditExtra2Amount.intValue() - prevTotalCreditExtra2Amount.intValue()

    /**
     * (78..81) Calculated total credit extra 3 amount.
     */
    val totalCreditExtra3Amount: Int
        get() = curTotalCreditExtra3Amount.intValue() - prevTotalCreditExtra3Amount.intValue()

    /**
     * (82..85) Calculated total credit extra 4 amount.
     */
    val totalCreditExtra4Amount: Int
        get() = curTotalCreditExtra4Amount.intValue() - prevTotalCreditExtra4Amount.intValue()

    /**
     * (86..89) Calculated total credit extra 5 amount.
     */
    val totalCreditExtra5Amount: Int
        get() = curTotalCreditExtra5Amount.intValue() - prevTotalCreditExtra5Amount.intValue()

    // COMMAND is passed to the TaximeterMessageData constructor, so every instance of this class
    // is tagged with the same command code. Because it is a const in the companion object, other
    // code can reference the code without creating an instance. If the value changes here, this
    // class and anything that refers to COMMAND change together.
    companion object {
        const val COMMAND = "N2"
    }
}
