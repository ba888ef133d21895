/*
 * Builds a fake successful QrcRefund from the given type, reference and amount, with its remaining
 * fields fixed.
 */
package com.torlatro.sdk.feature.qrc.devmode.refund

import com.torlatro.sdk.feature.qrc.ui.refund.QrcRefund

class DevModeQrcRefundResult {
    
    fun mockSuccessQrcRefund(type: String, reference: String, amount: Long): QrcRefund {
        return QrcRefund(
            type,
            amount,
            1000L, // hardcoded
            reference,
            "6VE826082H938612A", // hardcoded
            "c1ee606d-5b54-11ed-8c7e-9873cea95625" // hardcoded
        )
    }
}
