package com.torlatro.sdk.feature.qrc.transaction

import com.torlatro.sdk.feature.qrc.model.QrcCheckout
import java.util.Currency
import java.util.UUID

/**
 * What a transaction was started with.
 */
interface QrcTransactionInfo {
    val id: UUID
    val checkout: QrcCheckout
    val reference: String?
}

interface QrcTransactionInfoInternal : QrcTransactionInfo {
    val currency: Currency
    val organization: String
}

data class QrcTransactionInfoInternalImpl(
    override val id: UUID,
    override val currency: Currency,
    override val organization: String,
    override val checkout: QrcCheckout,
    override val reference: String?,
) : QrcTransactionInfoInternal

/**
 * The merchant's currency and organization, known only while a user is signed in.
 */
internal data class PaymentInfo(
    val currency: Currency,
    val organization: String,
)

/**
 * A payment session created on the backend: its id, the QR code payload, the amount, the session
 * location and the socket address that reports its progress.
 */
data class QrcSession(
    val id: String,
    val payload: String,
    val amount: Long,
    val location: String,
    val wssUrl: String,
)
