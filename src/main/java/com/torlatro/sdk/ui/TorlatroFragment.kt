package com.torlatro.sdk.ui

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels

/**
 * A Fragment subclass that links to the SDK ViewModel
 */
abstract class TorlatroFragment : Fragment() {
    /**
     * Scoped to the host activity, so every fragment in the flow shares one TorlatroViewModel.
     */
    private val viewModel by activityViewModels<TorlatroViewModel>()

    /** Returns the SDK ViewModel related to the flow */
    val sdkViewModel: SdkViewModel get() = viewModel

    /** Returns the parent FragmentManager, or null if it is not available */
    val parentFragmentManagerOrNull: FragmentManager?
        get() {
            // parentFragmentManager throws when the fragment is not attached; that becomes null
            // here.
            @Suppress("TooGenericExceptionCaught")
            return try {
                parentFragmentManager
            } catch (e: Exception) {
                null
            }
        }
}
