/*
 * Shows a tipping settings screen with a toolbar, an underlined "read more" link, an info message
 * and a child container. onViewCreated sets up these views and, on first creation only, puts
 * TerminalTippingSelectionFragment into the container. replaceFragment swaps the container's
 * content and adds the change to the back stack. setTitle and resetAccessibilityFocus use the
 * toolbar set in onViewCreated, so calling them earlier throws because it is lateinit. Each click
 * on the link reports an analytics event and then opens the market data URI from the fragment
 * arguments.
 */
package com.torlatro.sdk.feature.cardreader.ui.settings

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
import com.torlatro.sdk.feature.cardreader.ui.util.spToPx
import com.torlatro.sdk.ui.TorlatroFragment

class TerminalTippingSettingsFragment : TorlatroFragment() {
    private lateinit var toolbar: Toolbar

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // This sets the theme on the whole host activity, not just this fragment, and it runs
        // before inflation so the layout picks up attributes from that style.
        requireActivity().setTheme(R.style.Theme_Contrast_Default)
        return inflater.inflate(R.layout.fragment_terminal_tipping_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Missing arguments and a missing or null URI throw the same exception, so
        // newInstance(null) fails here.
        val args = arguments ?: throw IllegalArgumentException("Unknown market data URI")

        val marketDataUri =
            args.getString(TIPPING_SETTINGS_MARKET_DATA_URI) ?: throw IllegalArgumentException("Unknown market data URI")

        toolbar = view.findViewById(R.id.tipping_settings_toolbar)
        toolbar.setNavigationIcon(R.drawable.otto_icon_simpleandarrows_arrow_left_m)
        // Q and later tint with BlendModeColorFilter and older versions use PorterDuff, both with
        // SRC_IN. mutate() keeps the tint from reaching other users of the same drawable's shared
        // state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            toolbar.navigationIcon?.mutate()?.colorFilter = BlendModeColorFilter(
                requireContext().getColor(com.torlatro.sdk.feature.cardreader.ui.R.color.iconDefault),
                BlendMode.SRC_IN
            )
        } else {
            toolbar.navigationIcon?.mutate()?.setColorFilter(
                ContextCompat.getColor(requireContext(), com.torlatro.sdk.feature.cardreader.ui.R.color.iconDefault),
                PorterDuff.Mode.SRC_IN
            )
        }
        toolbar.setNavigationOnClickListener {
            requireActivity().onBackPressed()
        }

        val readMoreView: TextView = view.findViewById(R.id.tipping_read_more)
        val spannableStringBuilder = SpannableStringBuilder().apply {
            val underlineSpan = UnderlineSpan()
            // On a new builder, length is 0, so the underline covers the whole appended text.
            val position = length
            append(getString(R.string.in_app_tipping_read_more))
            setSpan(underlineSpan, position, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        // This gives the view a fixed copy of the styled text rather than the builder itself.
        readMoreView.text = SpannedString(spannableStringBuilder)
        readMoreView.setOnClickListener {
            reportReadMoreClicked()
            val marketDataIntent = Intent(Intent.ACTION_VIEW, Uri.parse(marketDataUri)).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            startActivity(marketDataIntent)
        }

        val messageComponent = view.findViewById<OttoMessageComponent>(R.id.tipping_info_message)
        messageComponent.setLeadingMessageIconDrawable(0)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Resources.getFont needs API 26, so on older versions the title keeps its default
            // typeface.
            val typeface = messageComponent.resources.getFont(R.font.paypal_open_regular)
            messageComponent.messageTitleView.typeface = typeface
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // 20 sp goes through spToPx and is truncated to whole pixels. setLineHeight needs API
            // 28.
            val pxHeight = 20.spToPx(messageComponent.context).toInt()
            messageComponent.messageTitleView.setLineHeight(pxHeight)
        }

        // After a restore, the fragment manager brings back the child itself, so adding it again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction().run {
                add(R.id.tipping_settings_container, TerminalTippingSelectionFragment())
                commit()
            }
        }
    }

    fun replaceFragment(fragment: Fragment, stackTag: String) {
        // Because of addToBackStack, a back press pops this change and shows the previous child
        // again.
        childFragmentManager.beginTransaction().run {
            replace(R.id.tipping_settings_container, fragment)
            addToBackStack(stackTag)
            commit()
        }
    }

    fun resetAccessibilityFocus() {
        // first() throws when the toolbar has no child views.
        toolbar.children.first().requestAccessibilityFocus()
    }

    fun setTitle(@StringRes titleResId: Int) {
        toolbar.setTitle(titleResId)
        // The back button's description is built from the same title string, so screen readers
        // announce the current screen.
        toolbar.navigationContentDescription =
            getString(R.string.touch_settings_tipping_activity_back_content_desc, getString(titleResId))
    }

    private fun reportReadMoreClicked() {
        val tippingSettingsFragment =
            childFragmentManager.findFragmentById(R.id.tipping_settings_container)
        // This is false when there is no child, when the child has no arguments, or when the key
        // is absent, because getBoolean defaults to false.
        val tippingEnabled =
            tippingSettingsFragment?.arguments?.getBoolean(TIPPING_ENABLED_KEY) ?: false

        // The reader model is fixed, whatever reader is in use.
        InternalDependencyHolder.instance.analyticsReporter.report(
            InternalAnalyticsReporter.Event.ClickedTippingSettingsReadMore(
                tippingEnabled,
                ReaderModel.DatecsTouchV1
            )
        )
    }

    companion object {
        const val TIPPING_SETTINGS_MARKET_DATA_URI = "TippingSettings.MarketData.Uri"

        const val TIPPING_ENABLED_KEY = "TippingSettings.TippingEnabled.Key"

        /**
         * A null marketData is still stored, but onViewCreated rejects it.
         */
        fun newInstance(marketData: String?) = TerminalTippingSettingsFragment().apply {
            arguments = bundleOf(TIPPING_SETTINGS_MARKET_DATA_URI to marketData)
        }
    }
}
