package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.Translations.LocaleSource.Device
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagError

/**
 * Gratuity amount is invalid
 */
sealed class GratuityValueError {

    /**
     * Whether the error screen should stay
     */
    abstract val shouldErrorScreenStay: Boolean

    /**
     * Error title
     */
    abstract val title: String

    /**
     * Detailed description
     */
    abstract val description: String

    /**
     * Total transaction amount
     */
    abstract val totalAmount: Long

    /**
     * Error type as per tipping.v3 spec
     */
    abstract val v3ErrorType: TippingEventTagError

    /**
     * Tip amount is below minimum value
     */
    class TooLow(
        translations: Translations,
        override val totalAmount: Long,
        override val shouldErrorScreenStay: Boolean = false,
        override val v3ErrorType: TippingEventTagError = TippingEventTagError.TooLow,
    ) : GratuityValueError() {

        /**
         * Title and description are translated once, at construction, using the device locale.
         */
        override val title = translations.translate(Device, R.string.gratuity_under_limit_title)

        override val description = translations.translate(Device, R.string.gratuity_under_limit_body)
    }

    /**
     * Tip amount is above maximum value
     */
    class TooHigh(
        translations: Translations,
        message: Int,
        override val totalAmount: Long,
        override val shouldErrorScreenStay: Boolean = false,
        override val v3ErrorType: TippingEventTagError = TippingEventTagError.TooHigh,
    ) : GratuityValueError() {

        override val title = translations.translate(Device, R.string.gratuity_over_limit_title)

        /**
         * The caller passes a string resource id, so the body text can vary while the title stays
         * fixed.
         */
        override val description = translations.translate(Device, message)
    }
}
