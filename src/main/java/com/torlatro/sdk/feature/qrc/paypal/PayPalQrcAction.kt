/*
 * Defines the PayPal QR-code actions as a sealed, parcelable hierarchy: activation, transaction by
 * reference id, payment and refund. Every variant reports feature id PayPalQrcFeature.ID and
 * payment type PayPal, and each also implements the matching com.torlatro.sdk.features interface.
 */
package com.torlatro.sdk.feature.qrc.paypal

import android.os.Parcel
import android.os.Parcelable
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

sealed class PayPalQrcAction : QrcAction {
    override val featureId = PayPalQrcFeature.ID

    @Parcelize
    object Activation : PayPalQrcAction(), Information {
        /**
         * Not written to the parcel; the initializer sets it again when unparceled.
         */
        @IgnoredOnParcel
        override val type = QrcPaymentType.PayPal
    }

    @Parcelize
    data class Transaction(val referenceId: String) : PayPalQrcAction(), com.torlatro.sdk.features.Transaction {
        @IgnoredOnParcel
        override val type = QrcPaymentType.PayPal
    }

    /**
     * The checkoutId default takes a new UUID on each construction, so two Payments built from
     * equal inputs are unequal unless the id is passed.
     */
    @Parcelize
    data class Payment(
        override val checkout: QrcCheckout,
        override val reference: String? = null,
        override val type: QrcPaymentType = QrcPaymentType.PayPal,
        override val checkoutId: UUID = UUIDFactory.createUUID1(),
    ) : PayPalQrcAction(), QrcAction.QrcPayment, com.torlatro.sdk.features.Payment {
        /**
         * Converts the amount with toQrcCheckout and keeps the default type and a new checkoutId.
         */
        constructor(amount: Long, reference: String) : this(amount.toQrcCheckout(), reference)

        override val amount: Long
            get() = checkout.amount
    }

    @Parcelize
    data class Refund(
        override val amount: Long = ActionUtils.FULL_REFUND,
        override val paymentReference: String,
        override val refundReference: String,
        override val checkoutId: UUID,
    ) : PayPalQrcAction(), QrcAction.QrcRefund, com.torlatro.sdk.features.Refund {

        /**
         * JvmOverloads lets Java callers leave out amount, which defaults to FULL_REFUND; a new
         * checkoutId is created here.
         */
        @JvmOverloads
        constructor(
            amount: Long = ActionUtils.FULL_REFUND,
            paymentReference: String,
            refundReference: String,
        ) : this(amount, paymentReference, refundReference, UUIDFactory.createUUID1())

        @IgnoredOnParcel
        override val type = QrcPaymentType.PayPal
    }
}
