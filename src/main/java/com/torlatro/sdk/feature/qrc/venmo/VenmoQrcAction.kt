/*
 * Defines the Venmo QR-code actions as a sealed family of parcelable types: activation, payment,
 * refund and transaction lookup, all sharing one featureId. Payment and Refund each carry a
 * checkoutId; when none is passed, one is made by UUIDFactory.createUUID1. Subclasses whose
 * payment type never varies declare it as a body property marked IgnoredOnParcel, so it is rebuilt
 * instead of written to the parcel. Payment takes its type as a constructor parameter instead, so
 * it is parceled along with the other fields.
 */
package com.torlatro.sdk.feature.qrc.venmo

import com.torlatro.sdk.commons.UUIDFactory
import com.torlatro.sdk.feature.qrc.QrcAction
import com.torlatro.sdk.feature.qrc.model.QrcCheckout
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import com.torlatro.sdk.feature.qrc.toQrcCheckout
import com.torlatro.sdk.features.ActionUtils
import com.torlatro.sdk.features.Information

import java.util.UUID

import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize

sealed class VenmoQrcAction : QrcAction {

    override val featureId: String = VenmoQrcFeature.ID

    /**
     * As a Parcelize object, unparceling yields this same instance.
     */
    @Parcelize
    object Activation : VenmoQrcAction(), Information {

        @IgnoredOnParcel
        override val type: QrcPaymentType.Venmo = QrcPaymentType.Venmo
    }

    @Parcelize
    data class Payment(
        override val checkout: QrcCheckout,
        override val reference: String?,
        override val checkoutId: UUID = UUIDFactory.createUUID1(),
        override val type: QrcPaymentType = QrcPaymentType.Venmo
    ) : VenmoQrcAction(), QrcAction.QrcPayment, com.torlatro.sdk.features.Payment {

        /**
         * Builds the checkout from the amount; checkoutId and type take their defaults.
         */
        constructor(amount: Long, reference: String?) : this(checkout = amount.toQrcCheckout(), reference = reference)

        /**
         * Read from checkout, so amount and checkout.amount never disagree.
         */
        override val amount: Long
            get() = checkout.amount
    }

    @Parcelize
    data class Refund(
        override val amount: Long = ActionUtils.FULL_REFUND,
        override val paymentReference: String,
        override val refundReference: String,
        override val checkoutId: UUID
    ) : VenmoQrcAction(), QrcAction.QrcRefund, com.torlatro.sdk.features.Refund {

        @IgnoredOnParcel
        override val type: QrcPaymentType.Venmo = QrcPaymentType.Venmo

        /**
         * Same as the primary constructor but generates the checkoutId.
         */
        constructor(
            amount: Long = ActionUtils.FULL_REFUND,
            paymentReference: String,
            refundReference: String
        ) : this(amount, paymentReference, refundReference, UUIDFactory.createUUID1())

        /**
         * Shortcut that always requests ActionUtils.FULL_REFUND as the amount.
         */
        constructor(paymentReference: String, refundReference: String) : this(
            amount = ActionUtils.FULL_REFUND,
            paymentReference = paymentReference,
            refundReference = refundReference
        )
    }

    @Parcelize
    data class Transaction(
        val referenceId: String
    ) : VenmoQrcAction(), com.torlatro.sdk.features.Transaction {

        @IgnoredOnParcel
        override val type: QrcPaymentType.Venmo = QrcPaymentType.Venmo
    }
}
