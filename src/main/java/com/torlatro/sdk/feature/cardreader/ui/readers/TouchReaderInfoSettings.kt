/*
 * Hosts the integrated reader's info screen and starts the shared card-reader view model when its
 * view is created. A Readers state selects the first integrated reader, and the resulting
 * ReaderSelected state adds ReaderInfoFragment to the child container. An Invalid state or a back
 * press finishes the SDK flow.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.torlatro.sdk.commons.ext.state.toLiveData
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel.State
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel.ViewIntent
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.ui.TorlatroFragment

internal class TouchReaderInfoSettings : TorlatroFragment() {

    private val viewModel by activityViewModels<CardReadersViewModel>()

    private val observer: Observer<ReadersSettingsViewModel.State> = Observer {
        when (it) {
            is State.Readers -> onReaders(it)
            is State.ReaderSelected -> onReaderSelected()
            is State.Invalid -> onInvalid()
            else -> Unit
        }
    }

    private fun onInvalid() {
        sdkViewModel.finish()
    }

    private fun onReaderSelected() {
        // The tag check keeps repeated ReaderSelected states from adding the fragment again.
        // commitAllowingStateLoss lets the commit go through even after state was saved, at the
        // risk of the change being lost on restore.
        if (childFragmentManager.findFragmentByTag(ReaderInfoFragment::class.java.canonicalName) == null) {
            childFragmentManager.beginTransaction()
                .replace(
                    R.id.cardreader_root_container,
                    ReaderInfoFragment.newInstance(),
                    ReaderInfoFragment::class.java.canonicalName
                )
                .commitAllowingStateLoss()
        }
    }

    private fun onReaders(state: State.Readers) {
        // first throws NoSuchElementException when no reader in the state is an integrated reader.
        val reader = state.readers.first { it.info.capabilities.isIntegratedReader }
        viewModel.intent(ViewIntent.SelectReader(reader.tag))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.cardreader_payment_container, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.state.toLiveData().observe(viewLifecycleOwner, observer)
        // Called on every view creation, so a recreated view starts the view model again with the
        // observer already attached.
        viewModel.onStart()

        // Registered enabled, so back presses while this view is shown finish the SDK flow.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, true) {
            sdkViewModel.finish()
        }
    }
}
