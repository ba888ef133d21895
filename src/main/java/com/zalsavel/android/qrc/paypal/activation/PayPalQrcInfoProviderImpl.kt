/*
 * Supplies the same country-dependent activation texts and links as the activation provider,
 * exposing the link map as links and building the URLs in private functions. Each property and
 * function calls getCountryId on every use, and the class keeps no state beyond its three
 * constructor values. Carousel text resource ids are returned unresolved, while the body and the
 * URLs are read through the context. US and unmatched countries are handled by else branches,
 * giving generic texts and null for any URL without a branch.
 */
package com.zalsavel.android.qrc.paypal.activation

import android.content.Context
import com.zalsavel.android.auth.model.CountryId
import com.zalsavel.android.commons.util.ExternalConfig
import com.zalsavel.android.qrc.paypal.sdk.R
import com.zalsavel.android.qrc.ui.activation.QrcLinkType
import com.torlatro.android.sdk.core.auth.MerchantConfig

class PayPalQrcInfoProviderImpl(
    private val externalConfig: ExternalConfig,
    private val merchantConfig: MerchantConfig,
    private val context: Context
) : PayPalQrcInfoProvider {
    /**
     * A null country from a failed config falls to the else branch, as does any non-US country.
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

    override val detailsBody: String
        get() {
            // US picks its own body resource; any other country, or none, gets the default.
            val resId = when (merchantConfig.getCountryId(externalConfig)) {
                CountryId.US -> R.string.paypal_qrc_activation_details_body_us
                else -> R.string.paypal_qrc_activation_details_body
            }
            return context.getString(resId)
        }

    /**
     * Each read calls the four getters, resolving the country four times; all four keys are
     * present even when a value is null. For example, DE gives four URLs, US gives only READ_MORE,
     * and a null country gives four nulls.
     */
    override val links: Map<QrcLinkType, String?>
        get() = mapOf(
            QrcLinkType.READ_MORE to getReadMoreUrl(),
            QrcLinkType.GENERAL_TERMS to getGeneralTermsUrl(),
            QrcLinkType.PAYMENT_TERMS to getPaymentsTermsUrl(),
            QrcLinkType.PRIVACY_TERMS to getPrivacyTermsUrl()
        )

    /**
     * Only GB, DE, FR, IT and ES map to a privacy URL; US and all other countries get null.
     */
    private fun getPrivacyTermsUrl(): String? {
        val id: Int? = when (merchantConfig.getCountryId(externalConfig)) {
            CountryId.GB -> R.string.paypal_qrc_url_privacy_terms_uk
            CountryId.DE -> R.string.paypal_qrc_url_privacy_terms_de
            CountryId.FR -> R.string.paypal_qrc_url_privacy_terms_fr
            CountryId.IT -> R.string.paypal_qrc_url_privacy_terms_it
            CountryId.ES -> R.string.paypal_qrc_url_privacy_terms_es
            else -> null
        }
        // getString runs only when an id was picked.
        return id?.let { resId -> context.getString(resId) }
    }

    private fun getGeneralTermsUrl(): String? {
        val id: Int? = when (merchantConfig.getCountryId(externalConfig)) {
            CountryId.GB -> R.string.paypal_qrc_url_general_terms_uk
            CountryId.DE -> R.string.paypal_qrc_url_general_terms_de
            CountryId.FR -> R.string.paypal_qrc_url_general_terms_fr
            CountryId.IT -> R.string.paypal_qrc_url_general_terms_it
            CountryId.ES -> R.string.paypal_qrc_url_general_terms_es
            else -> null
        }
        return id?.let { resId -> context.getString(resId) }
    }

    private fun getPaymentsTermsUrl(): String? {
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

    /**
     * This is the one URL with a US branch, so US users still get a read-more link.
     */
    private fun getReadMoreUrl(): String? {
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
}
