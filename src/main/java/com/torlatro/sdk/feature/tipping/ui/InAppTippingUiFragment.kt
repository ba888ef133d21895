/*
 * Hosts the tipping flow in one child container and swaps the child fragment to match each state
 * emitted by the activity-scoped TippingViewModel. The observer maps each state to a fragment
 * class, and replaceIfNeeded commits a replacement only when that class differs from the last one
 * shown. States that share a screen, such as an entry state and its not-valid counterpart,
 * therefore keep the current fragment instead of recreating it.
 */
package com.torlatro.sdk.feature.tipping.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer

class InAppTippingUiFragment : Fragment() {

    /**
     * Class name of the child last committed; it is not saved, so after recreation the first state
     * always replaces the child again.
     */
    private var lastFragmentTag: String? = null
    private val viewModel: TippingViewModel by activityViewModels()

    private fun <T : Fragment> replaceIfNeeded(clazz: Class<out T>, factory: () -> T) {
        if (lastFragmentTag != clazz.name) {
            childFragmentManager
                .beginTransaction()
                .replace(R.id.fragmentContainer, factory.invoke(), clazz.name)
                .commitNowAllowingStateLoss()
            lastFragmentTag = clazz.name
        }
    }

    private val observer = Observer<TippingViewModel.State> { state ->
        when (state) {
            is TippingViewModel.State.OfferTipping -> replaceIfNeeded(TippingOfferFragment::class.java, TippingOfferFragment::newInstance)
            is TippingViewModel.State.ChooseTipping -> replaceIfNeeded(TippingOptionFragment::class.java, TippingOptionFragment::newInstance)
            is TippingViewModel.State.EnteringTipAmount -> replaceIfNeeded(TippingAmountFragment::class.java, TippingAmountFragment::newInstance)
            is TippingViewModel.State.NotValidTipAmount -> replaceIfNeeded(TippingAmountFragment::class.java, TippingAmountFragment::newInstance)
            is TippingViewModel.State.EnteringCustomPercentOption -> replaceIfNeeded(TippingCustomOptionFragment::class.java, TippingCustomOptionFragment::newInstance)
            is TippingViewModel.State.NotValidCustomPercentOption -> replaceIfNeeded(TippingCustomOptionFragment::class.java, TippingCustomOptionFragment::newInstance)
            is TippingViewModel.State.EnteringCustomAmountOption -> replaceIfNeeded(TippingCustomOptionFragment::class.java, TippingCustomOptionFragment::newInstance)
            is TippingViewModel.State.NotValidCustomAmountOption -> replaceIfNeeded(TippingCustomOptionFragment::class.java, TippingCustomOptionFragment::newInstance)
            else -> {}
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.state.observe(this, observer)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_tipping, container, false)
    }
}
