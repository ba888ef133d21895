/*
 * Chooses PayPal QR activation texts and legal link URLs from a country fixed at construction, and
 * resolves strings through the given Context. Every member is a computed getter, so each access
 * reads resources again and builds a new links map. The US gets its own carousel and body
 * variants, while any other country, or null, falls back to the generic ones. Link URLs exist only
 * for the countries listed in each lookup, and the rest get null.
 */
package com.torlatro.sdk.feature.qrc.paypal.activation

import android.content.Context
import com.torlatro.android.entities.CountryId
import com.torlatro.sdk.feature.qrc.paypal.R
import com.torlatro.sdk.feature.qrc.ui.activation.QrcLinkType

internal class PayPalQrcActivationInfoProviderImpl(
    private val countryId: CountryId?,
    private val context: Context
) : PayPalQrcActivationInfoProvider {

    /**
     * Returns a string resource ID, not text, so the caller must resolve it. A null countryId is
     * not equal to US, so it gets the generic ID.
     */
    override val activationCarouselText1: Int
        get() = if (countryId == CountryId.US) {
            R.string.paypal_qrc_activation_carousel_text1_us
        } else {
            R.string.paypal_qrc_activation_carousel_text1
        }

    override val activationCarouselText4: Int
        get() = if (countryId == CountryId.US) {
            R.string.paypal_qrc_activation_carousel_text4_us
        } else {
            R.string.paypal_qrc_activation_carousel_text4
        }

    /**
     * Always has four entries, one per link type, but the values can be null. For US only
     * READ_MORE is non-null, and for a null country all four are null.
     */
    override val activationLinks: Map<QrcLinkType, String?>
        get() = mapOf(
            QrcLinkType.READ_MORE to getReadMoreUrl(),
            QrcLinkType.GENERAL_TERMS to getGeneralTermsUrl(),
            QrcLinkType.PAYMENT_TERMS to getPaymentsTermsUrl(),
            QrcLinkType.PRIVACY_TERMS to getPrivacyTermsUrl()
        )

    /**
     * Unlike the carousel getters, this returns the resolved text from context.getString rather
     * than a resource ID.
     */
    override val detailsBody: String
        get() = context.getString(
            if (countryId == CountryId.US) {
                R.string.paypal_qrc_activation_details_body_us
            } else {
                R.string.paypal_qrc_activation_details_body
            }
        )

    /**
     * GB, DE, FR, IT and ES each map to their own terms URL. US and every other country, including
     * null, fall to else and yield null.
     */
    fun getGeneralTermsUrl(): String? = when (countryId) {
        CountryId.GB -> context.getString(R.string.paypal_qrc_url_general_terms_uk)
        CountryId.DE -> context.getString(R.string.paypal_qrc_url_general_terms_de)
        CountryId.FR -> context.getString(R.string.paypal_qrc_url_general_terms_fr)
        CountryId.IT -> context.getString(R.string.paypal_qrc_url_general_terms_it)
        CountryId.ES -> context.getString(R.string.paypal_qrc_url_general_terms_es)
        else -> null
    }

    /**
     * Covers the same five countries as getGeneralTermsUrl. A country missing here gets a null
     * PAYMENT_TERMS value in activationLinks.
     */
    fun getPaymentsTermsUrl(): String? = when (countryId) {
        CountryId.GB -> context.getString(R.string.paypal_qrc_url_payment_terms_uk)
        CountryId.DE -> context.getString(R.string.paypal_qrc_url_payment_terms_de)
        CountryId.FR -> context.getString(R.string.paypal_qrc_url_payment_terms_fr)
        CountryId.IT -> context.getString(R.string.paypal_qrc_url_payment_terms_it)
        CountryId.ES -> context.getString(R.string.paypal_qrc_url_payment_terms_es)
        else -> null
    }

    /**
     * Same five-country lookup, and it feeds the PRIVACY_TERMS entry.
     */
    fun getPrivacyTermsUrl(): String? = when (countryId) {
        CountryId.GB -> context.getString(R.string.paypal_qrc_url_privacy_terms_uk)
        CountryId.DE -> context.getString(R.string.paypal_qrc_url_privacy_terms_de)
        CountryId.FR -> context.getString(R.string.paypal_qrc_url_privacy_terms_fr)
        CountryId.IT -> context.getString(R.string.paypal_qrc_url_privacy_terms_it)
        CountryId.ES -> context.getString(R.string.paypal_qrc_url_privacy_terms_es)
        else -> null
    }

    /**
     * This is the only URL lookup that also covers US, so READ_MORE is the single non-null link
     * for a US user.
     */
    fun getReadMoreUrl(): String? = when (countryId) {
        CountryId.US -> context.getString(R.string.paypal_qrc_url_read_more_us)
        CountryId.GB -> context.getString(R.string.paypal_qrc_url_read_more_uk)
        CountryId.DE -> context.getString(R.string.paypal_qrc_url_read_more_de)
        CountryId.FR -> context.getString(R.string.paypal_qrc_url_read_more_fr)
        CountryId.IT -> context.getString(R.string.paypal_qrc_url_read_more_it)
        CountryId.ES -> context.getString(R.string.paypal_qrc_url_read_more_es)
        else -> null
    }
}
