/*
 * Hosts the tipping settings screen for the DatecsV3 reader: a toolbar, an optional "read more"
 * link with an info banner, and a container that child fragments are swapped into. The first time
 * the view is created, a V3TippingSelectionFragment is placed in the container. Child screens then
 * call replaceFragment to push further screens, and setToolbarTitle and resetAccessibilityFocus to
 * update the shared toolbar. The arguments come from newInstance: an optional market data URL,
 * which controls whether the link and banner are shown, and a refund-tip flag that is passed on to
 * the selection fragment. The toolbar field is only assigned in onViewCreated, so the public
 * methods must not be called before the view exists.
 */
package com.torlatro.sdk.feature.cardreader.ui.settings.v3

import android.content.Intent
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.children
import androidx.fragment.app.Fragment
import com.zalsavel.ui.components.message.OttoMessageComponent
import com.torlatro.sdk.commons.accessibility.requestAccessibilityFocus
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.ui.InternalDependencyHolder
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.ui.TorlatroFragment

class V3TippingSettingsFragment : TorlatroFragment() {

    private lateinit var toolbar: Toolbar

    private fun reportReadMoreClicked() {
        // Reads the flag from whichever child fragment currently sits in the container, not from
        // this fragment. It falls back to false when there is no child, no arguments or no stored
        // key.
        val isTippingEnabled = (childFragmentManager.findFragmentById(R.id.tipping_settings_container)?.arguments?.getBoolean(TIPPING_ENABLED_KEY)
            ?: false)

        InternalDependencyHolder.instance.analyticsReporter.report(
            InternalAnalyticsReporter.Event.ClickedTippingSettingsReadMore(
                isTippingEnabled,
                ReaderModel.DatecsV3
            )
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Switches the host activity's theme, not just this fragment's, and does it before the
        // layout is inflated.
        requireActivity().setTheme(R.style.Theme_Contrast_Default)
        return inflater.inflate(R.layout.fragment_v3_tipping_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val marketDataUrl = arguments?.getString(V3_TIPPING_SETTINGS_MARKET_DATA_URI)
        val shouldEnableRefundTip = this.arguments?.getBoolean(V3_TIPPING_SETTINGS_SHOW_REFUND_TIP) ?: false

        toolbar = view.findViewById(R.id.tipping_settings_toolbar)
        toolbar.setNavigationIcon(R.drawable.otto_icon_simpleandarrows_arrow_left_m)
        // BlendModeColorFilter exists only from API 29, so older devices use the deprecated
        // PorterDuff overload. mutate() keeps the tint from spreading to other users of the same
        // drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            toolbar.navigationIcon?.mutate()?.colorFilter = BlendModeColorFilter(requireContext().getColor(R.color.iconDefault), BlendMode.SRC_IN)
        } else {
            @Suppress("DEPRECATION")
            toolbar.navigationIcon?.mutate()?.setColorFilter(ContextCompat.getColor(requireContext(), R.color.iconDefault), PorterDuff.Mode.SRC_IN)
        }
        toolbar.setNavigationOnClickListener {
            requireActivity().onBackPressed()
        }

        // "Read more" and info banner
        view.findViewById<TextView>(R.id.tipping_read_more).also {
            // The link is shown whenever a URL argument is present. A blank URL still shows the
            // link, but a click on it then only reports analytics.
            it.visibility = if (marketDataUrl != null) View.VISIBLE else View.GONE

            val spannableStringBuilder = SpannableStringBuilder()
            val underlinSpan = UnderlineSpan()
            val spanStart = spannableStringBuilder.length
            spannableStringBuilder.append(getString(R.string.in_app_tipping_read_more))
            // spanStart is 0 on the fresh builder, so the underline covers the whole appended
            // string.
            spannableStringBuilder.setSpan(
                underlinSpan,
                spanStart,
                spannableStringBuilder.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )

            it.text = SpannedString(spannableStringBuilder)
            it.setOnClickListener {
                reportReadMoreClicked()
                // we want to open the web page coming from marketDataUrl in a browser
                marketDataUrl?.let { url ->
                    if (url.isNotBlank()) {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        // The browser is started in a task of its own.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                    }
                }
            }
        }

        view.findViewById<OttoMessageComponent>(R.id.tipping_info_message).also {
            // Follows the same rule as the link, so the banner and the link always appear
            // together.
            it.visibility = if (marketDataUrl != null) View.VISIBLE else View.GONE
            it.setLeadingMessageIconDrawable(0)
        }

        // On recreation the child fragment is restored by the fragment manager, so a new one is
        // added only when the container is empty; otherwise the screen would hold two children.
        if (childFragmentManager.findFragmentById(R.id.tipping_settings_container) == null) childFragmentManager.beginTransaction().apply {
            add(
                R.id.tipping_settings_container,
                V3TippingSelectionFragment.newInstance(shouldEnableRefundTip)
            )
        }.commit()
    }

    fun replaceFragment(fragment: Fragment, stackTag: String?) {
        childFragmentManager.beginTransaction().apply {
            replace(R.id.tipping_settings_container, fragment)
            // Each replacement goes on the back stack, so it can be popped to return to the screen
            // it replaced.
            addToBackStack(stackTag)
        }.commit()
    }

    fun resetAccessibilityFocus() {
        // Requires the toolbar to have at least one child view; first() throws if it has none.
        toolbar.children.first().requestAccessibilityFocus(delayed = false)
    }

    fun setToolbarTitle(@StringRes titleResId: Int, @StringRes subtitleResId: Int? = null) {
        toolbar.setTitle(titleResId)
        // The back button's description includes the current title, so screen readers announce
        // which screen the button leaves.
        toolbar.setNavigationContentDescription(getString(R.string.touch_settings_tipping_activity_back_content_desc, getString(titleResId)))
        if (subtitleResId != null) {
            toolbar.setSubtitle(subtitleResId)
        } else {
            // Clears any subtitle that an earlier screen set.
            toolbar.setSubtitle(null)
        }
    }

    companion object {
        const val V3_TIPPING_SETTINGS_MARKET_DATA_URI = "V3TippingSettings.MarketData.Uri"
        const val V3_TIPPING_SETTINGS_SHOW_REFUND_TIP = "V3TippingSettings.RefundTip.toggle"
        /**
         * This key is read from the child fragment's arguments, not from this fragment's.
         */
        const val TIPPING_ENABLED_KEY = "TippingSettings.TippingEnabled.Key"

        /**
         * showRefundTipToggle may be null; it is then stored as null, and getBoolean reads it back
         * as false.
         */
        fun newInstance(marketData: String?, showRefundTipToggle: Boolean? = false) = V3TippingSettingsFragment().apply {
            arguments = bundleOf(
                V3_TIPPING_SETTINGS_MARKET_DATA_URI to marketData,
                V3_TIPPING_SETTINGS_SHOW_REFUND_TIP to showRefundTipToggle
            )
        }
    }
}
