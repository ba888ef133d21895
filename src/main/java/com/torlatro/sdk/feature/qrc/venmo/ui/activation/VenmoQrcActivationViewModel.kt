/*
 * View model for the Venmo activation screen. Its factory builds each instance with a fresh
 * session id and fetches the reporter, info provider and activation module from
 * TorlatroGlobalContext under the Venmo payment type's tag.
 */
package com.torlatro.sdk.feature.qrc.venmo.ui.activation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.torlatro.sdk.core.context.KeyTag
import com.torlatro.sdk.core.context.TorlatroGlobalContext
import com.torlatro.sdk.feature.qrc.activation.QrcActivationModule
import com.torlatro.sdk.feature.qrc.analytics.ActivationAnalyticsReporter
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import com.torlatro.sdk.feature.qrc.ui.activation.QrcActivationViewModelBase
import com.torlatro.sdk.feature.qrc.venmo.activation.VenmoQrcInfoProvider
import java.util.UUID

/**
 * The Venmo activation screen's view model.
 */
internal class VenmoQrcActivationViewModel(
    id: UUID,
    activationReporter: ActivationAnalyticsReporter,
    infoProvider: VenmoQrcInfoProvider,
    module: QrcActivationModule,
) : QrcActivationViewModelBase(id, activationReporter, infoProvider, module) {

    /**
     * Each activation screen gets its own session id; the rest comes from VenmoQrcFeature's
     * registrations.
     */
    class Factory : ViewModelProvider.Factory {
        /**
         * create returns the Venmo view model whatever modelClass asks for, so the cast to T is
         * unchecked.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // All three lookups use this tag, so they must have been registered under the Venmo
            // payment type's string.
            val tag = QrcPaymentType.Venmo.toString()
            // A new id is made on each create call. It is the view model's id and is also passed
            // in the reporter lookup's lambda.
            val id = UUID.randomUUID()
            return VenmoQrcActivationViewModel(
                id,
                TorlatroGlobalContext.get(KeyTag(ActivationAnalyticsReporter::class.java, tag)) { listOf(id) },
                TorlatroGlobalContext.get(KeyTag(VenmoQrcInfoProvider::class.java, tag), null),
                TorlatroGlobalContext.get(KeyTag(QrcActivationModule::class.java, tag), null),
            ) as T
        }
    }
}
