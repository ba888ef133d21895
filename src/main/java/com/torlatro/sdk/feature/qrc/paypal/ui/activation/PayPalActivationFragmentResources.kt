/*
 * Supplies PayPal string resource IDs to the shared activation screen through the
 * ActivationFragmentResources interface, so the generic flow shows PayPal wording for each state:
 * activation prompt, toggle on or off, activating, errors and the accessibility announcement.
 */
package com.torlatro.sdk.feature.qrc.paypal.ui.activation

import com.torlatro.sdk.feature.qrc.paypal.R
import com.torlatro.sdk.feature.qrc.ui.activation.ActivationFragmentResources

/**
 * Holds only resource IDs and no state, so one object serves every screen that asks for it.
 */
internal object PayPalActivationFragmentResources: ActivationFragmentResources {
    override val title = R.string.paypal_qrc_payment_method_name
    override val activateButton = R.string.paypal_qrc_activation_activate_button

    /**
     * The toggle-on pair points at the _sdk variants of these strings, unlike the toggle-off pair
     * below.
     */
    override val toggleOnTitle = R.string.paypal_qrc_activation_toggle_on_title_sdk
    override val toggleOnSubtitle = R.string.paypal_qrc_activation_toggle_on_subtitle_sdk

    override val toggleOffTitle = R.string.paypal_qrc_activation_toggle_off_title
    override val toggleOffSubtitle = R.string.paypal_qrc_activation_toggle_off_subtitle

    override val activateSubtitle = R.string.paypal_qrc_activation_activate_subtitle

    override val activatingTitle = R.string.paypal_qrc_activation_activating_title
    override val activatingSubtitleOne = R.string.paypal_qrc_activation_activating_subtitle1
    override val activatingSubtitleTwo = R.string.paypal_qrc_activation_activating_subtitle2
    override val readMoreSubtitle = R.string.paypal_qrc_activation_read_more_below

    override val unknownError = R.string.paypal_qrc_activation_failed_unknown_error
    override val locationError = R.string.paypal_qrc_activation_failed_location_fetching

    override val activatedAnnouncement = R.string.paypal_qrc_activation_accessibility_activated_announcement

    /**
     * Not an interface override, so only code that uses this object by its own type can read it.
     */
    val activationDetailsTitle = R.string.paypal_qrc_activation_details_title
}
