/*
 * Chooses country-specific activation texts and link URLs for the PayPal QR code activation
 * screen. Every property looks up the country again through getCountryId on each read, with no
 * caching, so a change in the simulate flag or the user config shows on the next access. Carousel
 * texts come back as string resource ids, while the details body and the URLs are read through the
 * context. Countries without a matching branch, including a null country, get the generic texts
 * and null URLs.
 */
package com.zalsavel.android.qrc.paypal.activation

import android.content.Context
import com.zalsavel.android.auth.model.CountryId
import com.zalsavel.android.commons.util.ExternalConfig
import com.zalsavel.android.qrc.paypal.sdk.R
import com.zalsavel.android.qrc.ui.activation.QrcLinkType
import com.torlatro.android.sdk.core.auth.MerchantConfig

class PayPalQrcActivationInfoProviderImpl(
    private val externalConfig: ExternalConfig,
    private val merchantConfig: MerchantConfig,
    private val context: Context
) : PayPalQrcActivationInfoProvider {
    /**
     * Returns a resource id rather than text, so the caller must resolve it; a null country takes
     * the else branch and gets the generic text.
     */
    override val activationCarouselText1: Int
        get() = when (merchantConfig.getCountryId(externalConfig)) {
            CountryId.US -> R.string.paypal_qrc_activation_carousel_text1_us
            else -> R.string.paypal_qrc_activation_carousel_text1
        }

    override val activationCarouselText4: Int
        get() = when (merchantConfig.getCountryId(externalConfig)) {
            CountryId.US -> R.string.paypal_qrc_activation_carousel_text4_us
            else -> R.string.paypal_qrc_activation_carousel_text4
        }

    /**
     * Only the five listed countries have general terms; any other or null country yields null
     * without touching the context.
     */
    private val generalTermsUrl: String?
        get() {
            val id: Int? = when (merchantConfig.getCountryId(externalConfig)) {
                CountryId.GB -> R.string.paypal_qrc_url_general_terms_uk
                CountryId.DE -> R.string.paypal_qrc_url_general_terms_de
                CountryId.FR -> R.string.paypal_qrc_url_general_terms_fr
                CountryId.IT -> R.string.paypal_qrc_url_general_terms_it
                CountryId.ES -> R.string.paypal_qrc_url_general_terms_es
                else -> null
            }
            // The ?.let skips getString when no id was chosen, so the URL stays null.
            return id?.let { resId -> context.getString(resId) }
        }

    private val paymentsTermsUrl: String?
        get() {
            val id: Int? = when (merchantConfig.getCountryId(externalConfig)) {
                CountryId.GB -> R.string.paypal_qrc_url_payment_terms_uk
                CountryId.DE -> R.string.paypal_qrc_url_payment_terms_de
                CountryId.FR -> R.string.paypal_qrc_url_payment_terms_fr
                CountryId.IT -> R.string.paypal_qrc_url_payment_terms_it
                CountryId.ES -> R.string.paypal_qrc_url_payment_terms_es
                else -> null
            }
            return id?.let { resId -> context.getString(resId) }
        }

    private val privacyTermsUrl: String?
        get() {
            val id: Int? = when (merchantConfig.getCountryId(externalConfig)) {
                CountryId.GB -> R.string.paypal_qrc_url_privacy_terms_uk
                CountryId.DE -> R.string.paypal_qrc_url_privacy_terms_de
                CountryId.FR -> R.string.paypal_qrc_url_privacy_terms_fr
                CountryId.IT -> R.string.paypal_qrc_url_privacy_terms_it
                CountryId.ES -> R.string.paypal_qrc_url_privacy_terms_es
                else -> null
            }
            return id?.let { resId -> context.getString(resId) }
        }

    /**
     * Built anew on each read, so the country is resolved four times. The map always holds all
     * four keys, with null values where a country has no URL: for US only READ_MORE is non-null,
     * since the terms getters have no US branch, while GB fills all four.
     */
    override val activationLinks: Map<QrcLinkType, String?>
        get() = mapOf(
            QrcLinkType.READ_MORE to readMoreUrl,
            QrcLinkType.GENERAL_TERMS to generalTermsUrl,
            QrcLinkType.PAYMENT_TERMS to paymentsTermsUrl,
            QrcLinkType.PRIVACY_TERMS to privacyTermsUrl
        )

    /**
     * Unlike the terms URLs, this one also has a US branch.
     */
    private val readMoreUrl: String?
        get() {
            val id: Int? = when (merchantConfig.getCountryId(externalConfig)) {
                CountryId.US -> R.string.paypal_qrc_url_read_more_us
                CountryId.GB -> R.string.paypal_qrc_url_read_more_uk
                CountryId.DE -> R.string.paypal_qrc_url_read_more_de
                CountryId.FR -> R.string.paypal_qrc_url_read_more_fr
                CountryId.IT -> R.string.paypal_qrc_url_read_more_it
                CountryId.ES -> R.string.paypal_qrc_url_read_more_es
                else -> null
            }
            return id?.let { resId -> context.getString(resId) }
        }

    override val detailsBody: String
        get() {
            // US gets its own body; every other or unknown country gets the default text.
            val resId = when (merchantConfig.getCountryId(externalConfig)) {
                CountryId.US -> R.string.paypal_qrc_activation_details_body_us
                else -> R.string.paypal_qrc_activation_details_body
            }
            return context.getString(resId)
        }
}
