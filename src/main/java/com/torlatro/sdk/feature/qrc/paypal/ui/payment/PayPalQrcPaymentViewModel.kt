/*
 * Supplies QrcPaymentViewModel with everything it needs. The session id, checkout, reference and
 * QR code generator come from the constructor. The info providers, transaction module, storage and
 * analytics reporters are looked up in TorlatroGlobalContext under the PayPal tag as the instance
 * is built. The learn-more texts are read from the payment info provider at each call.
 */
package com.torlatro.sdk.feature.qrc.paypal.ui.payment

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.context.KeyTag
import com.torlatro.sdk.core.context.TorlatroGlobalContext
import com.torlatro.sdk.feature.qrc.analytics.PaymentInfoAnalyticsReporter
import com.torlatro.sdk.feature.qrc.analytics.TransactionAnalyticsReporter
import com.torlatro.sdk.feature.qrc.model.QrcCheckout
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import com.torlatro.sdk.feature.qrc.paypal.PayPalQrc
import com.torlatro.sdk.feature.qrc.paypal.activation.PayPalQrcInfoProvider
import com.torlatro.sdk.feature.qrc.paypal.payment.PayPalQrcPaymentInfoProvider
import com.torlatro.sdk.feature.qrc.storage.PaymentStorage
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionModule
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentViewModel
import java.util.UUID

/**
 * The PayPal payment screens' view model; what it needs comes from the registrations
 * PayPalQrcFeature made under the PayPal tag.
 */
internal class PayPalQrcPaymentViewModel(
    override val uuid: UUID,
    override val checkout: QrcCheckout,
    override val reference: String,
    override val qrCodeGenerator: PayPalCachedQrCodeGenerator,
) : QrcPaymentViewModel() {

    /**
     * Declared before the lookups that use it. Kotlin runs property initializers in declaration
     * order, so moving it below them would pass a null tag.
     */
    private val tag = QrcPaymentType.PayPal.toString()

    override val baseLog: Log = Log.PayPalQrc
    override val infoProvider: PayPalQrcInfoProvider =
        TorlatroGlobalContext.get(KeyTag(PayPalQrcInfoProvider::class.java, tag), null)
    override val module: QrcTransactionModule =
        TorlatroGlobalContext.get(KeyTag(QrcTransactionModule::class.java, tag), null)
    override val storage: PaymentStorage =
        TorlatroGlobalContext.get(KeyTag(PaymentStorage::class.java, tag), null)
    /**
     * Both reporter lookups get a lambda yielding this payment's uuid, which, as a constructor
     * property, is already set here.
     */
    override val paymentInfoReporter: PaymentInfoAnalyticsReporter =
        TorlatroGlobalContext.get(KeyTag(PaymentInfoAnalyticsReporter::class.java, tag)) { listOf(uuid) }
    override val transactionReporter: TransactionAnalyticsReporter =
        TorlatroGlobalContext.get(KeyTag(TransactionAnalyticsReporter::class.java, tag)) { listOf(uuid) }

    private val paymentInfoProvider: PayPalQrcPaymentInfoProvider =
        TorlatroGlobalContext.get(KeyTag(PayPalQrcPaymentInfoProvider::class.java, tag), null)

    fun getLearnMoreBody(): String = paymentInfoProvider.learnMoreBody

    fun getLearnMoreFooter(): String = paymentInfoProvider.learnMoreFooter

    /**
     * A payment without a reference gets an empty one.
     */
    class Factory(
        private val context: Context,
        private val checkoutId: UUID,
        private val checkout: QrcCheckout,
        private val reference: String?,
    ) : ViewModelProvider.Factory {
        /**
         * modelClass is ignored and the result is cast unchecked. The QR code generator gets the
         * application context, so the view model, which can outlive the activity, keeps no
         * reference to the activity through the generator.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = PayPalQrcPaymentViewModel(
            checkoutId,
            checkout,
            reference.orEmpty(),
            PayPalCachedQrCodeGenerator(context.applicationContext),
        ) as T
    }
}
