/*
 * Shows a screen explaining how a custom tip is applied, choosing an illustration and a
 * description from the gratuity type passed in its arguments. Instances are built through
 * newInstance so that onViewCreated can read that type back. Once the view exists, it updates the
 * parent settings fragment's toolbar and accessibility focus, binds the image and text, and logs
 * an analytics view event.
 */
package com.torlatro.sdk.feature.cardreader.ui.settings.v3

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.ui.InternalDependencyHolder
import com.torlatro.sdk.feature.cardreader.ui.R

internal class V3TippingCustomAmountFragment : Fragment() {

    companion object {

        val TAG = "V3TippingCustomAmountFragment"
        private const val GRATUITY_TYPE = "V3TippingCustomAmountFragment.Gratuity.Type"

        /**
         * The gratuity type is stored as an Int under GRATUITY_TYPE and read back with getInt in
         * onViewCreated. A fragment created without this method therefore falls into the non-1
         * branches below.
         */
        fun newInstance(isTippingEnabled: Boolean, gratuityType: Int): V3TippingCustomAmountFragment {
            return V3TippingCustomAmountFragment()
                .apply {
                    arguments = bundleOf("TippingSettings.TippingEnabled.Key" to isTippingEnabled, GRATUITY_TYPE to gratuityType)
                }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_v3_tipping_custom_amount, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The as? cast yields null when the fragment is hosted by any other parent, so the toolbar
        // title and accessibility focus are then left unchanged.
        val parentFragment = (parentFragment as? V3TippingSettingsFragment)
        parentFragment?.setToolbarTitle(R.string.v3_settings_tipping_style_custom_tip_title)
        parentFragment?.resetAccessibilityFocus()

        // This is null when no arguments were set, and Bundle.getInt returns 0 when the key is
        // absent. Both cases reach the else branches below, so type 0 or null shows the
        // total-amount image and text.
        val gratuityType = arguments?.getInt(GRATUITY_TYPE)

        val customTipImageResId = getCustomAmountImageResId(gratuityType)
        view.findViewById<ImageView>(R.id.tipping_custom_image).setImageResource(customTipImageResId)

        val customTipDescriptionResId = getCustomAmountDescriptionResId(gratuityType)
        view.findViewById<TextView>(R.id.tipping_custom_description).setText(customTipDescriptionResId)

        // This runs on every view creation, so returning to this fragment from the back stack
        // reports the event again.
        reportViewedCustomTipScreen()
    }

    // Gratuity type 1 means the tip is added on top of the amount
    @StringRes
    private fun getCustomAmountDescriptionResId(gratuityType: Int?): Int {
        return when (gratuityType) {
            1 -> R.string.v3_settings_tipping_extra_amount_description
            else -> R.string.v3_settings_tipping_total_amount_description
        }
    }

    /**
     * Uses the same mapping as getCustomAmountDescriptionResId so the image and text stay paired:
     * 1 gives the extra-amount drawable, and any other value or null gives the total one.
     */
    @DrawableRes
    private fun getCustomAmountImageResId(gratuityType: Int?): Int {
        return when (gratuityType) {
            1 -> R.drawable.activation_v3_in_app_tipping_extra
            else -> R.drawable.activation_v3_in_app_tipping_total
        }
    }

    /**
     * The event is always tagged with ReaderModel.DatecsV3.
     */
    private fun reportViewedCustomTipScreen() {
        InternalDependencyHolder.instance.analyticsReporter
            .report(InternalAnalyticsReporter.Event.ViewedCustomTipScreen(ReaderModel.DatecsV3))
    }
}
