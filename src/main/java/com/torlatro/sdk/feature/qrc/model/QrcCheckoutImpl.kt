/*
 * A Parcelable QrcCheckout whose Parcelize-generated code writes and restores the five constructor
 * properties, including the nullable ones.
 */
package com.torlatro.sdk.feature.qrc.model

import kotlinx.parcelize.Parcelize

@Parcelize
internal class QrcCheckoutImpl(
    override val products: List<Product>,
    override val discounts: List<Discount>?,
    override val serviceCharge: ServiceCharge?,
    override val references: QrcReferences?,
    override val amount: Long
) : QrcCheckout()
