/*
 * Shows the custom tip amount page inside the tipping settings. newInstance packs a
 * tipping-enabled flag and an image resource into the fragment arguments. Once the view exists,
 * the fragment sets its parent's title, resets the parent's accessibility focus and displays the
 * image.
 */
package com.torlatro.sdk.feature.cardreader.ui.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.annotation.DrawableRes
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

import com.torlatro.sdk.feature.cardreader.ui.R

class TerminalTippingCustomAmountFragment : Fragment() {

    companion object {
        val TAG = TerminalTippingCustomAmountFragment::class.java.simpleName
        private const val IMAGE_KEY = "TerminalTippingCustomAmountFragment.Image.Key"

        fun newInstance(isTippingEnabled: Boolean, @DrawableRes imgResId: Int) = TerminalTippingCustomAmountFragment().apply {
            arguments = bundleOf("TippingSettings.TippingEnabled.Key" to isTippingEnabled, IMAGE_KEY to imgResId)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_terminal_tipping_custom_amount, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A safe cast, so when the host is not a TerminalTippingSettingsFragment, the title and
        // focus calls are skipped.
        val fragment = parentFragment as? TerminalTippingSettingsFragment
        fragment?.setTitle(R.string.in_app_tipping_custom_tip_amount)
        fragment?.resetAccessibilityFocus()
        // getInt returns 0 for a missing key, so the fallback drawable applies only when there are
        // no arguments at all.
        val image = arguments?.getInt(IMAGE_KEY) ?: R.drawable.activation_touch_in_app_tipping_total
        view.findViewById<ImageView>(R.id.tipping_custom_image).setImageResource(image)
    }
}
