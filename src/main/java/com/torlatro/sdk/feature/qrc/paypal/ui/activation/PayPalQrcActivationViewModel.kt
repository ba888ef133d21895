/*
 * Adds PayPal's info provider to QrcActivationViewModelBase and exposes it to the screen.
 * Instances are built through Factory from TorlatroGlobalContext lookups under the PayPal tag.
 */
package com.torlatro.sdk.feature.qrc.paypal.ui.activation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.torlatro.sdk.core.context.KeyTag
import com.torlatro.sdk.core.context.TorlatroGlobalContext
import com.torlatro.sdk.feature.qrc.activation.QrcActivationModule
import com.torlatro.sdk.feature.qrc.analytics.ActivationAnalyticsReporter
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import com.torlatro.sdk.feature.qrc.paypal.activation.PayPalQrcInfoProvider
import com.torlatro.sdk.feature.qrc.ui.activation.QrcActivationViewModelBase
import java.util.UUID

/**
 * The PayPal activation screen's view model; it also hands the screen PayPal's texts.
 */
internal class PayPalQrcActivationViewModel(
    id: UUID,
    activationReporter: ActivationAnalyticsReporter,
    val qrcInfoProvider: PayPalQrcInfoProvider,
    module: QrcActivationModule,
) : QrcActivationViewModelBase(id, activationReporter, qrcInfoProvider, module) {

    /**
     * Each activation screen gets its own session id; the rest comes from PayPalQrcFeature's
     * registrations.
     */
    class Factory : ViewModelProvider.Factory {
        /**
         * modelClass is not checked: the factory always builds this type and casts it to T.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            val tag = QrcPaymentType.PayPal.toString()
            // ViewModelProvider calls create only when no instance is stored yet, so this id lasts
            // as long as the view model does.
            val id = UUID.randomUUID()
            // The reporter lookup gets a lambda yielding this session's id, while the other two
            // lookups pass null.
            return PayPalQrcActivationViewModel(
                id,
                TorlatroGlobalContext.get(KeyTag(ActivationAnalyticsReporter::class.java, tag)) { listOf(id) },
                TorlatroGlobalContext.get(KeyTag(PayPalQrcInfoProvider::class.java, tag), null),
                TorlatroGlobalContext.get(KeyTag(QrcActivationModule::class.java, tag), null),
            ) as T
        }
    }
}
