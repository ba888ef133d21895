/*
 * Produces the same country-dependent PayPal QR texts and link URLs as the activation provider,
 * but reads the country from UserModule on every access instead of taking it at construction.
 * Because each getter queries userModule.countryId again, the next read sees whatever value it has
 * by then, without rebuilding the object. Texts and URLs are resolved through the Context, while
 * the carousel values stay resource IDs. The links map is exposed as links, to match the
 * QrcInfoProvider contract.
 */
package com.torlatro.sdk.feature.qrc.paypal.activation

import android.content.Context
import com.torlatro.android.entities.CountryId
import com.torlatro.sdk.core.user.UserModule
import com.torlatro.sdk.feature.qrc.paypal.R
import com.torlatro.sdk.feature.qrc.ui.activation.QrcLinkType

internal class PayPalQrcInfoProviderImpl(
    private val userModule: UserModule,
    private val context: Context
) : PayPalQrcInfoProvider {

    /**
     * Returns a resource ID only. US selects the _us variant, and any other value selects the
     * generic one.
     */
    override val activationCarouselText1: Int
        get() = if (userModule.countryId == CountryId.US) {
            R.string.paypal_qrc_activation_carousel_text1_us
        } else {
            R.string.paypal_qrc_activation_carousel_text1
        }

    override val activationCarouselText4: Int
        get() = if (userModule.countryId == CountryId.US) {
            R.string.paypal_qrc_activation_carousel_text4_us
        } else {
            R.string.paypal_qrc_activation_carousel_text4
        }

    /**
     * Returns resolved text, unlike the carousel IDs, and US gets the _us body.
     */
    override val detailsBody: String
        get() = context.getString(
            if (userModule.countryId == CountryId.US) {
                R.string.paypal_qrc_activation_details_body_us
            } else {
                R.string.paypal_qrc_activation_details_body
            }
        )

    /**
     * Non-null only for GB, DE, FR, IT and ES. US and all other values return null.
     */
    fun getGeneralTermsUrl(): String? = when (userModule.countryId) {
        CountryId.GB -> context.getString(R.string.paypal_qrc_url_general_terms_uk)
        CountryId.DE -> context.getString(R.string.paypal_qrc_url_general_terms_de)
        CountryId.FR -> context.getString(R.string.paypal_qrc_url_general_terms_fr)
        CountryId.IT -> context.getString(R.string.paypal_qrc_url_general_terms_it)
        CountryId.ES -> context.getString(R.string.paypal_qrc_url_general_terms_es)
        else -> null
    }

    /**
     * Each read builds a new four-entry map by calling all four lookups, so countryId is read four
     * times. For example, for DE all four values are non-null.
     */
    override val links: Map<QrcLinkType, String?> get() = mapOf(
            QrcLinkType.READ_MORE to getReadMoreUrl(),
            QrcLinkType.GENERAL_TERMS to getGeneralTermsUrl(),
            QrcLinkType.PAYMENT_TERMS to getPaymentsTermsUrl(),
            QrcLinkType.PRIVACY_TERMS to getPrivacyTermsUrl()
        )

    /**
     * Uses the same five countries as getGeneralTermsUrl, and every other country gives null.
     */
    fun getPaymentsTermsUrl(): String? = when (userModule.countryId) {
        CountryId.GB -> context.getString(R.string.paypal_qrc_url_payment_terms_uk)
        CountryId.DE -> context.getString(R.string.paypal_qrc_url_payment_terms_de)
        CountryId.FR -> context.getString(R.string.paypal_qrc_url_payment_terms_fr)
        CountryId.IT -> context.getString(R.string.paypal_qrc_url_payment_terms_it)
        CountryId.ES -> context.getString(R.string.paypal_qrc_url_payment_terms_es)
        else -> null
    }

    /**
     * Also limited to the same five countries, and it feeds PRIVACY_TERMS.
     */
    fun getPrivacyTermsUrl(): String? = when (userModule.countryId) {
        CountryId.GB -> context.getString(R.string.paypal_qrc_url_privacy_terms_uk)
        CountryId.DE -> context.getString(R.string.paypal_qrc_url_privacy_terms_de)
        CountryId.FR -> context.getString(R.string.paypal_qrc_url_privacy_terms_fr)
        CountryId.IT -> context.getString(R.string.paypal_qrc_url_privacy_terms_it)
        CountryId.ES -> context.getString(R.string.paypal_qrc_url_privacy_terms_es)
        else -> null
    }

    /**
     * Adds US to the five European countries, so it is the only link a US user gets.
     */
    fun getReadMoreUrl(): String? = when (userModule.countryId) {
        CountryId.US -> context.getString(R.string.paypal_qrc_url_read_more_us)
        CountryId.GB -> context.getString(R.string.paypal_qrc_url_read_more_uk)
        CountryId.DE -> context.getString(R.string.paypal_qrc_url_read_more_de)
        CountryId.FR -> context.getString(R.string.paypal_qrc_url_read_more_fr)
        CountryId.IT -> context.getString(R.string.paypal_qrc_url_read_more_it)
        CountryId.ES -> context.getString(R.string.paypal_qrc_url_read_more_es)
        else -> null
    }
}
