/*
 * Returns a copy of the payment carrying the given reference, unless a reference is already set.
 * In that case the same instance comes back and the new value is ignored, so the first reference
 * assigned is the one kept.
 */
@file:JvmName("QrcPaymentImplKt")

package com.torlatro.sdk.feature.qrc.model

internal fun QrcPaymentImpl.withReference(reference: String) = if (this.reference != null) {
    this
} else {
    QrcPaymentImpl(
        rawJSON = rawJSON,
        type = type,
        uuid = uuid,
        receiverOrganization = receiverOrganization,
        amount = amount,
        currency = currency,
        country = country,
        referenceNumber = referenceNumber,
        references = references,
        createdAt = createdAt,
        commission = commission,
        details = details,
        reference = reference
    )
}
