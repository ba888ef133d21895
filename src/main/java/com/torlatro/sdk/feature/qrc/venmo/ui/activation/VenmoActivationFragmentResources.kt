/*
 * Supplies the Venmo string resource IDs that the shared activation screen reads through
 * ActivationFragmentResources, as one stateless object. The title, toggle, progress and error
 * texts override the interface, while the two details entries at the end are extra members on this
 * object alone.
 */
package com.torlatro.sdk.feature.qrc.venmo.ui.activation

import androidx.annotation.StringRes

import com.torlatro.sdk.feature.qrc.ui.activation.ActivationFragmentResources
import com.torlatro.sdk.feature.qrc.venmo.R

internal object VenmoActivationFragmentResources : ActivationFragmentResources {
    @StringRes
    override val title: Int = R.string.venmo_qrc_payment_method_name

    /**
     * The only nullable entry, set to null so no Venmo string is given for the read-more subtitle.
     */
    @StringRes
    override val readMoreSubtitle: Int? = null

    @StringRes
    override val activateButton: Int = R.string.venmo_qrc_activation_activate_button

    @StringRes
    override val toggleOnTitle: Int = R.string.venmo_qrc_activation_toggle_on_title

    @StringRes
    override val toggleOffTitle: Int = R.string.venmo_qrc_activation_toggle_off_title

    @StringRes
    override val toggleOnSubtitle: Int = R.string.venmo_qrc_activation_toggle_on_subtitle

    @StringRes
    override val toggleOffSubtitle: Int = R.string.venmo_qrc_activation_toggle_off_subtitle

    @StringRes
    override val activateSubtitle: Int = R.string.venmo_qrc_activation_activate_subtitle

    @StringRes
    override val activatingTitle: Int = R.string.venmo_qrc_activation_activating_title

    @StringRes
    override val activatingSubtitleOne: Int = R.string.venmo_qrc_activation_activating_subtitle1

    @StringRes
    override val activatingSubtitleTwo: Int = R.string.venmo_qrc_activation_activating_subtitle2

    @StringRes
    override val unknownError: Int = R.string.venmo_qrc_activation_failed_unknown_error

    /**
     * Separate from unknownError so a failure while fetching location can show its own text.
     */
    @StringRes
    override val locationError: Int = R.string.venmo_qrc_activation_failed_location_fetching

    @StringRes
    override val activatedAnnouncement: Int = R.string.venmo_qrc_activation_accessibility_activated_announcement

    /**
     * Not declared by the interface, so code typed as ActivationFragmentResources cannot reach
     * this or activationDetailsBody without referring to this object directly.
     */
    @StringRes
    val activationDetailsTitle: Int = R.string.venmo_qrc_activation_details_title

    @StringRes
    val activationDetailsBody: Int = R.string.venmo_qrc_activation_details_body
}
