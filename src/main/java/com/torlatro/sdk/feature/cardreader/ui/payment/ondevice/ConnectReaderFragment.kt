/*
 * Shows the payment step that asks the user to connect a card reader. onCreateView holds back the
 * enter transition for at most one second, and onConnectReader releases it once the ConnectReader
 * state arrives. The back button sends a Cancel intent. The connect button replaces this fragment
 * in the root container with CardReadersActivity, carrying over the arguments from
 * prepareArguments.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.ondevice

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import androidx.fragment.app.commitNow
import com.torlatro.sdk.commons.accessibility.announceText
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel.State
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel.ViewIntent
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment
import com.torlatro.sdk.feature.cardreader.ui.readers.CardReadersActivity
import java.util.concurrent.TimeUnit

/**
 * Fragment where user can connect to reader.
 */
internal class ConnectReaderFragment : PaymentFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The enter transition waits until onConnectReader starts it, or runs anyway after one
        // second.
        postponeEnterTransition(1, TimeUnit.SECONDS)
        return inflater.inflate(R.layout.payment_fragment_connect_card_reader, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (requireContext().getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager)
            ?.announceText(getString(R.string.insert_card_reader_text))

        view.findViewById<View>(R.id.back_button)
            .setOnClickListener { viewIntent(ViewIntent.Cancel) }

        view.findViewById<View>(R.id.payment_connect_card_reader_button)
            .setOnClickListener { navigateToCardReaders() }
    }

    override fun onConnectReader(state: State.ConnectReader) {
        startPostponedEnterTransition()
    }

    private fun navigateToCardReaders() {
        val nextFragment = CardReadersActivity()
        // The arguments from prepareArguments are merged into any the new fragment already has,
        // overwriting only keys present in both.
        val arguments = Bundle().also { prepareArguments(it) }
        nextFragment.arguments = (nextFragment.arguments ?: Bundle()).apply { putAll(arguments) }

        // onDetaching runs before the transaction, while this fragment is still attached.
        onDetaching()

        // commitNow performs the replacement synchronously, and allowStateLoss lets it go ahead
        // even after the fragment manager has saved its state.
        parentFragmentManager.commitNow(allowStateLoss = true) {
            setReorderingAllowed(true)
            replace(R.id.cardreader_root_container, nextFragment)
        }
    }

    /**
     * The companion is itself a function type, so ConnectReaderFragment can be passed or invoked
     * as a factory that returns a new instance.
     */
    companion object Factory : () -> ConnectReaderFragment {
        override fun invoke(): ConnectReaderFragment = ConnectReaderFragment()
    }
}
