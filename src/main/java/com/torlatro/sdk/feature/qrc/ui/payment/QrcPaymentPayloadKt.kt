/*
 * Builds a parcelable payload from a QrcPayment and falls back to the PayPal type when the payment
 * has none.
 */
@file:JvmName("QrcPaymentPayloadKt")

package com.torlatro.sdk.feature.qrc.ui.payment

import com.torlatro.sdk.feature.qrc.model.QrcPayment
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import com.torlatro.sdk.feature.qrc.model.toQrcPaymentType

/**
 * A non-null referenceId overrides the payment's own reference, and the !! throws when both are
 * null. transactionId receives the payment uuid, while referenceNumber receives
 * details.transactionId.
 */
internal fun QrcPayment.toQrcPaymentPayload(referenceId: String? = null): QrcPaymentPayload {
    return QrcPaymentPayload(
        type?.toQrcPaymentType() ?: QrcPaymentType.PayPal,
        amount,
        referenceId ?: reference!!,
        uuid,
        details?.transactionId
    )
}
