/*
 * Parcelable discount implementation that stores amount, percentage and name exactly as given.
 */
package com.torlatro.sdk.feature.qrc.model

import kotlinx.parcelize.Parcelize

@Parcelize
internal class QrcCheckoutDiscountImpl(
    override val amount: Long?,
    override val percentage: Double?,
    override val name: String?
) : QrcCheckout.Discount()
