/*
 * Lists the ways fetching a past card payment can fail, each kind holding a ready description
 * string. Every kind has a primary constructor taking that text, which Parcelize writes and reads,
 * and a secondary constructor that looks the text up in Translations, using the device locale and
 * a fixed string resource.
 */
package com.torlatro.sdk.feature.cardreader.payment.refunds

import com.torlatro.sdk.feature.cardreader.payment.R
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.ui.FailureReason
import kotlinx.parcelize.Parcelize

/**
 * Why a past card payment could not be fetched. Each kind carries the text to show.
 */
sealed class RetrieveCardPaymentFailureReason : FailureReason {

    /**
     * This is already translated text. Parcelling carries the string, not the resource, so a
     * restored reason keeps the language it was created in.
     */
    abstract val description: String

    @Parcelize
    class NetworkError(override val description: String) : RetrieveCardPaymentFailureReason() {
        constructor(translations: Translations) :
            this(translations.translate(Translations.LocaleSource.Device, R.string.no_internet_connection_error))
    }

    @Parcelize
    class NotAuthorized(override val description: String) : RetrieveCardPaymentFailureReason() {
        constructor(translations: Translations) :
            this(translations.translate(Translations.LocaleSource.Device, R.string.refunds_failure_not_authorized))
    }

    @Parcelize
    class NotFound(override val description: String) : RetrieveCardPaymentFailureReason() {
        constructor(translations: Translations) :
            this(translations.translate(Translations.LocaleSource.Device, R.string.refunds_failure_not_found))
    }

    @Parcelize
    class TechnicalError(override val description: String) : RetrieveCardPaymentFailureReason() {
        /**
         * TechnicalError reuses the technical abort title string as its description.
         */
        constructor(translations: Translations) :
            this(translations.translate(Translations.LocaleSource.Device, R.string.technical_error_abort_title))
    }
}
