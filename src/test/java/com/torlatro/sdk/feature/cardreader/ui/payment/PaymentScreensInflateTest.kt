/*
 * Inflates each payment layout in a themed context and checks that every listed view id is found
 * and is an instance of the listed class. It then hosts the V3 tipping settings fragment in a bare
 * activity and recreates it. The screens table drives the first test: one entry per layout, each
 * with the id and class pairs to check, and failures are reported by resource entry name. The host
 * activity builds every view model by reflection with a payment configuration manager fixed at
 * NoConfiguration. It adds the settings fragment only on first creation, so the recreation test
 * can count the child fragments restored with it.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment

import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.settings.v3.V3TippingSettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Every payment screen's layout inflates in the payment theme, and holds each view its fragment
 * looks up, of the type the fragment takes it as.
 */
@RunWith(RobolectricTestRunner::class)
class PaymentScreensInflateTest {

    /**
     * Maps each layout resource to the ids to look up in it and the class each view must be. The
     * class check also accepts subclasses, so a View entry only requires the id to exist, while
     * narrower entries such as Guideline or RecyclerView pin the widget type. Ids repeat across
     * layouts, for example payment_terms and back_button, because each layout is inflated and
     * searched on its own. The same id may expect different classes per layout:
     * guide_line_outer_area_bottom is a Guideline in most layouts but only a View in the spinner
     * layout.
     */
    private val screens: List<Pair<Int, List<Pair<Int, Class<out View>>>>> = listOf(
        // The accessibility-mode sheet: the modal it extends, and its rows merged into the modal.
        R.layout.component_modal to listOf(
            R.id.contentViewGroup to androidx.coordinatorlayout.widget.CoordinatorLayout::class.java,
            R.id.mc_container to android.widget.RelativeLayout::class.java,
            R.id.mc_content_container to android.widget.FrameLayout::class.java,
            R.id.mc_footer_primary_btn to android.widget.Button::class.java,
            R.id.mc_footer_secondary_btn to android.widget.Button::class.java,
            R.id.mc_toolbar to androidx.appcompat.widget.Toolbar::class.java,
            R.id.mc_toolbar_container to com.google.android.material.appbar.AppBarLayout::class.java,
        ),
        R.layout.accessibility_selection_layout to listOf(
            R.id.cancel_button to android.widget.Button::class.java,
            R.id.dc_container to android.view.View::class.java,
            R.id.row_high_contrast to android.view.View::class.java,
            R.id.row_speech to android.view.View::class.java,
        ),
        R.layout.cardreader_payment_container to listOf(
            R.id.cardreader_root_container to android.widget.FrameLayout::class.java,
        ),
        R.layout.payment_fragment_connect_card_reader to listOf(
            R.id.back_button to android.view.View::class.java,
            R.id.cardreader_root_container to android.view.View::class.java,
            R.id.payment_connect_card_reader_button to android.view.View::class.java,
        ),
        R.layout.payment_fragment_failed to listOf(
            R.id.payment_failed_description to android.widget.TextView::class.java,
            R.id.payment_failed_done to android.widget.Button::class.java,
            R.id.payment_failed_title to android.widget.TextView::class.java,
        ),
        R.layout.payment_fragment_installments to listOf(
            R.id.appBarLayout to android.view.View::class.java,
            R.id.backButton to android.view.View::class.java,
            R.id.collapsingToolbar to android.view.View::class.java,
            R.id.content to android.widget.TextView::class.java,
            R.id.listInstallmentsOptions to androidx.recyclerview.widget.RecyclerView::class.java,
            R.id.totalAmount to com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent::class.java,
            R.id.totalHeader to android.view.View::class.java,
        ),
        R.layout.payment_fragment_onreader_accessibility_high_contrast_selector to listOf(
            R.id.frame_a11y_1 to android.view.View::class.java,
            R.id.frame_a11y_2 to android.view.View::class.java,
            R.id.frame_a11y_3 to android.view.View::class.java,
            R.id.frame_a11y_4 to android.view.View::class.java,
            R.id.payment_accessibility_cancel_btn to android.widget.Button::class.java,
            R.id.payment_accessibility_mode_animation_root to androidx.constraintlayout.widget.ConstraintLayout::class.java,
        ),
        R.layout.payment_fragment_onreader_authorizing to listOf(
            R.id.guide_line_outer_area_bottom to androidx.constraintlayout.widget.Guideline::class.java,
            R.id.payment_authorizing_amount to com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent::class.java,
            R.id.payment_authorizing_animation to com.torlatro.sdk.feature.cardreader.ui.view.ContrastSpinnerView::class.java,
            R.id.payment_authorizing_installment_option to android.widget.TextView::class.java,
            R.id.payment_authorizing_methods_footer to androidx.constraintlayout.widget.ConstraintLayout::class.java,
            R.id.payment_authorizing_methods_header to androidx.constraintlayout.widget.ConstraintLayout::class.java,
            R.id.payment_authorizing_reader_battery_status to android.widget.ImageView::class.java,
            R.id.payment_authorizing_root_view to android.view.ViewGroup::class.java,
            R.id.payment_authorizing_type_status to android.widget.TextView::class.java,
            R.id.payment_terms to android.widget.TextView::class.java,
        ),
        R.layout.payment_fragment_onreader_failed to listOf(
            R.id.payment_onreader_failed_description to android.widget.TextView::class.java,
            R.id.payment_onreader_failed_done to android.widget.Button::class.java,
            R.id.payment_onreader_failed_title to android.widget.TextView::class.java,
        ),
        R.layout.payment_fragment_onreader_insert to listOf(
            R.id.guide_line_outer_area_bottom to androidx.constraintlayout.widget.Guideline::class.java,
            R.id.payment_insert_accab_btn to android.view.View::class.java,
            R.id.payment_insert_amount to com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent::class.java,
            R.id.payment_insert_animation to android.widget.ImageView::class.java,
            R.id.payment_insert_back_button to android.view.View::class.java,
            R.id.payment_insert_back_button_contrast to android.view.View::class.java,
            R.id.payment_insert_contrast_group to android.view.View::class.java,
            R.id.payment_insert_footer_barrier to androidx.constraintlayout.widget.Barrier::class.java,
            R.id.payment_insert_gratuity_subtotal to android.widget.TextView::class.java,
            R.id.payment_insert_gratuity_tip to android.widget.TextView::class.java,
            R.id.payment_insert_installment_option to android.widget.TextView::class.java,
            R.id.payment_insert_methods_footer to androidx.constraintlayout.widget.ConstraintLayout::class.java,
            R.id.payment_insert_methods_header to androidx.constraintlayout.widget.ConstraintLayout::class.java,
            R.id.payment_insert_non_contrast_group to android.view.View::class.java,
            R.id.payment_insert_reader_battery_status to android.widget.ImageView::class.java,
            R.id.payment_insert_root_view to android.view.ViewGroup::class.java,
            R.id.payment_insert_type_status to android.widget.TextView::class.java,
            R.id.payment_terms to android.widget.TextView::class.java,
        ),
        R.layout.payment_fragment_onreader_message to listOf(
            R.id.button_cancel to android.view.View::class.java,
            R.id.guide_line_outer_area_bottom to androidx.constraintlayout.widget.Guideline::class.java,
            R.id.payment_reader_message_description to android.widget.TextView::class.java,
            R.id.payment_reader_message_icon to android.widget.ImageView::class.java,
            R.id.payment_reader_message_title to android.widget.TextView::class.java,
        ),
        R.layout.payment_fragment_onreader_present_card to listOf(
            R.id.guide_line_outer_area_bottom to androidx.constraintlayout.widget.Guideline::class.java,
            R.id.payment_pulse_accab_btn to android.view.View::class.java,
            R.id.payment_pulse_amount to com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent::class.java,
            R.id.payment_pulse_animation to android.widget.ImageView::class.java,
            R.id.payment_pulse_back_button to android.view.View::class.java,
            R.id.payment_pulse_back_button_contrast to android.view.View::class.java,
            R.id.payment_pulse_contrast_group to android.view.View::class.java,
            R.id.payment_pulse_footer_barrier to androidx.constraintlayout.widget.Barrier::class.java,
            R.id.payment_pulse_gratuity_subtotal to android.widget.TextView::class.java,
            R.id.payment_pulse_gratuity_tip to android.widget.TextView::class.java,
            R.id.payment_pulse_installment_option to android.widget.TextView::class.java,
            R.id.payment_pulse_methods_footer to androidx.constraintlayout.widget.ConstraintLayout::class.java,
            R.id.payment_pulse_methods_header to androidx.constraintlayout.widget.ConstraintLayout::class.java,
            R.id.payment_pulse_non_contrast_group to android.view.View::class.java,
            R.id.payment_pulse_reader_battery_status to android.widget.ImageView::class.java,
            R.id.payment_pulse_root_view to android.view.ViewGroup::class.java,
            R.id.payment_pulse_type_status to android.widget.TextView::class.java,
            R.id.payment_terms to android.widget.TextView::class.java,
        ),
        R.layout.payment_fragment_onreader_remove_card to listOf(
            R.id.payment_remove_card_icon to android.widget.ImageView::class.java,
        ),
        R.layout.payment_fragment_onreader_spinner to listOf(
            R.id.app_name to android.view.View::class.java,
            R.id.apps_list_accessibility_layer to android.view.View::class.java,
            R.id.apps_list_cancel to android.view.View::class.java,
            R.id.apps_list_dialog to android.view.View::class.java,
            R.id.apps_list_dialog_overlay_background to android.view.View::class.java,
            R.id.apps_list_dialog_overlay_speech to android.view.View::class.java,
            R.id.card_types_list to android.view.View::class.java,
            R.id.guide_line_outer_area_bottom to android.view.View::class.java,
            R.id.payment_spinner_card_root_view to androidx.constraintlayout.widget.ConstraintLayout::class.java,
            R.id.payment_spinner_type_status to android.widget.TextView::class.java,
            R.id.payment_spinner_type_status_subtitle to android.widget.TextView::class.java,
        ),
        R.layout.payment_fragment_onreader_waiting_customer_confirmation to listOf(
            R.id.guide_line_outer_area_bottom to androidx.constraintlayout.widget.Guideline::class.java,
        ),
        R.layout.payment_fragment_pin to listOf(
            R.id.payment_pin_amount to android.widget.TextView::class.java,
            R.id.payment_pin_cancel to android.widget.Button::class.java,
            R.id.payment_pin_digits to android.widget.TextView::class.java,
            R.id.payment_pin_reader_image to android.widget.ImageView::class.java,
        ),
        R.layout.payment_fragment_power_on to listOf(
            R.id.back_button to android.view.View::class.java,
            R.id.payment_power_on_animation_side to android.widget.ImageView::class.java,
            R.id.payment_power_on_animation_top to android.widget.ImageView::class.java,
            R.id.payment_power_on_animation_v3 to android.widget.ImageView::class.java,
            R.id.payment_power_on_reader_background to android.view.View::class.java,
            R.id.payment_power_on_reader_image to android.widget.ImageView::class.java,
        ),
        R.layout.payment_fragment_present_card to listOf(
            R.id.accessibility_group to android.view.View::class.java,
            R.id.app_name to android.view.View::class.java,
            R.id.apps_list_dialog to android.view.View::class.java,
            R.id.apps_list_dialog_overlay to android.view.View::class.java,
            R.id.back_button to android.view.View::class.java,
            R.id.card_types_list to androidx.recyclerview.widget.RecyclerView::class.java,
            R.id.deprecationBanner to android.view.View::class.java,
            R.id.payment_amount to com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent::class.java,
            R.id.payment_background_animation to android.widget.ImageView::class.java,
            R.id.payment_card_present_type_status to android.widget.TextView::class.java,
            R.id.payment_footer_content_description_view to android.view.View::class.java,
            R.id.payment_front_animation to android.widget.ImageView::class.java,
            R.id.payment_group_contacless_payment_providers to android.view.View::class.java,
            R.id.payment_image_inner_area_bottom to android.view.View::class.java,
            R.id.payment_image_inner_area_top to android.view.View::class.java,
            R.id.payment_image_outer_area_above_top to android.view.View::class.java,
            R.id.payment_image_outer_area_center to android.view.View::class.java,
            R.id.payment_installment_option to android.widget.TextView::class.java,
            R.id.payment_present_card_background to android.widget.ImageView::class.java,
            R.id.payment_present_card_reader_image to android.widget.ImageView::class.java,
            R.id.payment_present_card_root_view to androidx.constraintlayout.widget.ConstraintLayout::class.java,
            R.id.payment_reader_battery_status to android.widget.ImageView::class.java,
            R.id.payment_reader_previous_background to android.widget.ImageView::class.java,
        ),
        R.layout.payment_fragment_processing to listOf(
            R.id.payment_processing_amount to com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent::class.java,
            R.id.payment_processing_installment_option to android.widget.TextView::class.java,
            R.id.payment_processing_progress to android.widget.ImageView::class.java,
            R.id.payment_processing_reader_image to android.widget.ImageView::class.java,
        ),
        R.layout.payment_fragment_restoring_connection to listOf(
            R.id.back_button to android.view.View::class.java,
            R.id.payment_connecting_description to android.widget.TextView::class.java,
            R.id.payment_connecting_enter_from_present_card_animation_helper to android.view.View::class.java,
            R.id.payment_connecting_previous_reader_background to android.widget.ImageView::class.java,
            R.id.payment_connecting_reader_image to android.widget.ImageView::class.java,
            R.id.payment_connecting_sub_title to android.widget.TextView::class.java,
            R.id.payment_connecting_title to android.widget.TextView::class.java,
            R.id.payment_pulse_animation to android.widget.ImageView::class.java,
            R.id.payment_reconnect_root_view to android.view.ViewGroup::class.java,
            R.id.payment_wake_up_description to android.widget.TextView::class.java,
        ),
        R.layout.payment_fragment_signature to listOf(
            R.id.payment_signature_amount to android.widget.TextView::class.java,
            R.id.payment_signature_arrow_back to android.widget.ImageView::class.java,
            R.id.payment_signature_clear to android.widget.TextView::class.java,
            R.id.payment_signature_merchant_name to android.widget.TextView::class.java,
            R.id.payment_signature_next to android.widget.Button::class.java,
            R.id.payment_signature_widget to com.torlatro.sdk.feature.cardreader.models.view.SignatureView::class.java,
            R.id.signature_card_last_four_digits to android.widget.TextView::class.java,
        ),
        R.layout.payment_fragment_tipping to listOf(
            R.id.back_button to android.view.View::class.java,
            R.id.error_view_back_button to android.view.View::class.java,
            R.id.payment_tipping_amount to com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent::class.java,
            R.id.payment_tipping_background to android.widget.ImageView::class.java,
            R.id.payment_tipping_description to android.widget.TextView::class.java,
            R.id.payment_tipping_error_message to android.widget.TextView::class.java,
            R.id.payment_tipping_error_title to android.widget.TextView::class.java,
            R.id.payment_tipping_error_view to android.view.View::class.java,
            R.id.payment_tipping_overlay to android.view.View::class.java,
            R.id.payment_tipping_previous_reader_background to android.widget.ImageView::class.java,
            R.id.payment_tipping_progress_animation to android.widget.ImageView::class.java,
            R.id.payment_tipping_reader_image to android.widget.ImageView::class.java,
            R.id.payment_tipping_request_view to android.view.View::class.java,
            R.id.payment_tipping_root_view to android.view.ViewGroup::class.java,
            R.id.payment_tipping_title to android.widget.TextView::class.java,
        ),
        R.layout.payment_fragment_tipping_not_supported to listOf(
            R.id.back_button to android.view.View::class.java,
            R.id.cancel_tipping_button to android.view.View::class.java,
            R.id.payment_tipping_progress_animation to android.widget.ImageView::class.java,
            R.id.payment_tipping_reader_image to android.widget.ImageView::class.java,
        ),
        R.layout.payment_fragment_transaction_approved to listOf(
            R.id.payment_approved_transaction_root to android.view.ViewGroup::class.java,
            R.id.payment_reader_approved_icon to android.widget.ImageView::class.java,
            R.id.payment_reader_approved_title to android.widget.TextView::class.java,
            R.id.payment_reader_thankyou_title to android.widget.TextView::class.java,
        ),
        R.layout.payment_fragment_updating_reader to listOf(
            R.id.back_button to android.view.View::class.java,
            R.id.payment_updating_alternate_payments to android.view.View::class.java,
            R.id.payment_updating_hint to android.view.View::class.java,
            R.id.payment_updating_progress to android.widget.ProgressBar::class.java,
            R.id.payment_updating_progress_value to android.widget.TextView::class.java,
            R.id.payment_updating_reader_image to android.widget.ImageView::class.java,
            R.id.payment_updating_status_text to android.widget.TextView::class.java,
            R.id.payment_updating_title to android.widget.TextView::class.java,
            R.id.progress_bar_tint_color to android.view.View::class.java,
        ),
    )

    /**
     * All layouts are checked in one test, and the first failing assertion stops it, so later
     * layouts stay unchecked until that one passes.
     */
    @Test
    fun everyPaymentScreenInflatesWithTheViewsItsFragmentUses() {
        // One themed context wraps the application for every layout, so any theme attribute a
        // layout refers to resolves against this theme.
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Contrast_Default)
        // Each entry is destructured into the layout resource and its expected pairs; the layout
        // is inflated with a null parent, so it must stand as its own root.
        screens.forEach { (layout, views) ->
            val root = LayoutInflater.from(context).inflate(layout, null)
            // Resolved once per layout and used only to label assertion messages.
            val name = context.resources.getResourceEntryName(layout)
            // Each expected id is searched for in the whole inflated tree, so views brought in by
            // included layouts count too.
            views.forEach { (id, type) ->
                val view = root.findViewById<View>(id)
                // A missing id fails with both the layout and id names, before the type check
                // would touch a null view.
                assertNotNull("$name lacks ${context.resources.getResourceEntryName(id)}", view)
                // isInstance accepts the listed class or any subclass; the message names the class
                // that was actually inflated.
                assertTrue("$name: ${context.resources.getResourceEntryName(id)} is ${view.javaClass}", type.isInstance(view))
            }
        }
    }

    /** Shows the V3 reader's tipping settings; its view models see no payment configuration. */
    class SettingsHost : FragmentActivity() {
        /**
         * Overrides the activity's default factory, so every view model asked of it is built here
         * rather than by the platform default.
         */
        override val defaultViewModelProviderFactory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // Reflection needs a public constructor taking exactly a PaymentConfigurationManager;
            // a view model class without one makes getConstructor throw NoSuchMethodException.
            // Each call creates a fresh stub manager.
            override fun <T : ViewModel> create(modelClass: Class<T>): T = modelClass
                .getConstructor(PaymentConfigurationManager::class.java)
                .newInstance(object : PaymentConfigurationManager {
                    // Starts at NoConfiguration, and nothing in the stub ever changes it.
                    override val state = MutableState.create<PaymentConfigurationManager.State>(PaymentConfigurationManager.State.NoConfiguration)
                    // Actions are ignored, so the state stays NoConfiguration whatever a view
                    // model asks for.
                    override fun action(action: PaymentConfigurationManager.Action) {}
                })
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // After recreation the fragment manager restores the fragment from the now non-null
            // saved state; adding another here would leave two settings fragments.
            if (savedInstanceState == null) {
                // The fragment goes into the platform content container, and the recreation test
                // looks it up by that same id.
                supportFragmentManager.beginTransaction().add(android.R.id.content, V3TippingSettingsFragment.newInstance(null)).commit()
            }
        }
    }

    @Test
    fun aRecreatedTippingSettingsScreenShowsOneSelectionScreen() {
        // setup takes the activity through creation to the resumed, visible state. recreate then
        // destroys it and builds a new instance from its saved state, and get returns that new
        // instance.
        val host = Robolectric.buildActivity(SettingsHost::class.java).setup().recreate().get()
        // The restored settings fragment, found by its container id; the !! fails the test if
        // nothing was restored there.
        val settings = host.supportFragmentManager.findFragmentById(android.R.id.content)!!
        // A fragment that added its selection screen again on top of the restored one would leave
        // two children here.
        assertEquals(1, settings.childFragmentManager.fragments.size)
    }
}
