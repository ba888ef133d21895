/*
 * Help screen with two outbound links, buy a reader and contact support. Each link first reports
 * an analytics event and then opens a URL, translated for the account locale, with an ACTION_VIEW
 * intent. If no activity can handle the intent, the error is logged and the screen stays put. The
 * buy button is wired up in onViewCreated. The contact-support text is underlined there but only
 * gets a click listener once the shared view model emits an Info state, because the support URL
 * depends on the reader model in that state.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.transition.TransitionInflater
import com.torlatro.sdk.commons.ext.state.toLiveData
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.ui.InternalDependencyHolder
import com.torlatro.sdk.feature.cardreader.ui.R

/**
 * A help fragment with links to buy a card reader and to contact
 * reader support.
 */
class InfoFragment : Fragment() {

    private val viewModel: CardReadersViewModel by activityViewModels()

    private lateinit var buyCardReader: Button
    private lateinit var contactSupport: TextView

    private lateinit var toolbar: androidx.appcompat.widget.Toolbar

    private var transitionInflater: TransitionInflater? = null

    /**
     * Resolves the buy URL through the shared translations with the account locale source, then
     * hands it to whatever activity handles ACTION_VIEW.
     */
    private fun onBuyReaderClick() {
        /** Get access to translations */
        val readerFormatUrl = InternalDependencyHolder.instance.translations.translate(
            source = Translations.LocaleSource.Account,
            id = R.string.url_buy_card_reader
        )

        /** Begin activity to open an external browser */
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(readerFormatUrl)))
        } catch (e: ActivityNotFoundException) {
            // Catching this keeps the fragment alive on devices without a browser; the failing URL
            // is included in the log.
            Log.infoFragment.e("Error, no activity found to handle $readerFormatUrl", e)
        }
    }

    /**
     * Until the first Info state arrives, tapping the contact text does nothing; each later Info
     * state replaces the listener with one for its own model.
     */
    private fun onInfo(state: ReadersSettingsViewModel.State.Info) {

        // Only DatecsV2 selects the v2 support URL; every other ReaderModel value falls through to
        // the v1 URL.
        val isV2Reader = when (state.model) {
            ReaderModel.DatecsV2 -> true
            else -> false
        }

        contactSupport.setOnClickListener {
            reportClickedContactSupport()
            onReaderSupportClick(isV2Reader)
        }
    }

    /**
     * Follows the same translate-then-view path as the buy link, except that the string resource
     * is chosen by reader generation.
     */
    private fun onReaderSupportClick(isV2Reader: Boolean) {
        /** Get access to translations */
        val readerFormatUrl = InternalDependencyHolder.instance.translations.translate(
            source = Translations.LocaleSource.Account,
            id = when (isV2Reader) {
                true -> R.string.url_reader_v2_support
                else -> R.string.url_reader_v1_support
            }
        )

        /** Begin activity to open an external browser */
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(readerFormatUrl)))
        } catch (e: ActivityNotFoundException) {
            Log.infoFragment.e("Error, no activity found to handle $readerFormatUrl", e)
        }
    }

    /**
     * Called before navigation, so the click is reported even if no activity can open the link.
     */
    private fun reportClickedBuyReader() {
        InternalDependencyHolder.instance.analyticsReporter
            .report(InternalAnalyticsReporter.Event.ClickedBuyReaderInHelpView)
    }

    private fun reportClickedContactSupport() {
        InternalDependencyHolder.instance.analyticsReporter
            .report(InternalAnalyticsReporter.Event.ClickedContactSupport)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.pairing_fragment_info, container, false)

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        toolbar = view.findViewById(R.id.toolbar)
        toolbar.setNavigationOnClickListener { activity?.onBackPressed() }
        toolbar.setTitle(R.string.pairing_scanning_reader_help_title)

        buyCardReader = view.findViewById(R.id.pairing_available_reader_buy_reader_button)
        buyCardReader.setOnClickListener {
            reportClickedBuyReader()
            onBuyReaderClick()
        }

        contactSupport = view.findViewById(R.id.pairing_info_text_contact_support)

        // The builder starts empty, so start is 0 and the span covers the whole text; for a
        // 12-character string the underline spans 0 to 12.
        val spannableStringBuilder = SpannableStringBuilder()

        val underline = UnderlineSpan()
        val start = spannableStringBuilder.length
        val contactSupportText = getString(R.string.pairing_scanning_reader_help_contact)
        spannableStringBuilder.append(contactSupportText)
        spannableStringBuilder.setSpan(
            underline,
            start,
            spannableStringBuilder.length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        // Copied into an immutable SpannedString, so the span flags only matter for this copy
        // step.
        val styledText = SpannedString(spannableStringBuilder)

        contactSupport.setText(styledText)

        // Registered after contactSupport is assigned, because the Info handler sets its click
        // listener.
        viewModel.state.toLiveData().observe(viewLifecycleOwner, observer)
    }

    /**
     * Initialised when the fragment is constructed, so it already exists when onViewCreated
     * registers it, even though it is declared below.
     */
    private val observer = Observer { state: ReadersSettingsViewModel.State ->
        when (state) {
            is ReadersSettingsViewModel.State.Info -> onInfo(state)
            else -> {
                /** Not supposed to do anything */
            }
        }
    }

    companion object {

        fun newInstance(): Fragment = InfoFragment()
    }
}
