/*
 * The link types on the activation screen, each with a string tag.
 */
package com.torlatro.sdk.feature.qrc.ui.activation

enum class QrcLinkType(val tag: String) {
    READ_MORE("#ReadMoreLink"),
    GENERAL_TERMS("#GeneralTermsLink"),
    PAYMENT_TERMS("#PaymentTermsLink"),
    PRIVACY_TERMS("#PrivacyPolicyLink"),
}
