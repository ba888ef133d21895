/*
 * A Parcelable QrcPayment.Commission; Parcelize generates the parcel code for the five constructor
 * properties, any of which may be null.
 */
package com.torlatro.sdk.feature.qrc.model

import kotlinx.parcelize.Parcelize

@Parcelize
internal class QrcPaymentCommissionImpl(
    override val totalAmount: Long?,
    override val vatAmount: Long?,
    override val vatRate: Double?,
    override val modelId: String?,
    override val model: QrcPayment.Commission.Model?
) : QrcPayment.Commission
