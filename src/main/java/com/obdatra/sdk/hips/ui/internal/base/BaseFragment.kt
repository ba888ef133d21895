/*
 * Base class for the SDK's screens. It exposes the shared logger and theme options, and it routes
 * system back presses to an overridable handler whose default pops the navigation back stack.
 */
package com.obdatra.sdk.hips.ui.internal.base

import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.navigation.fragment.findNavController
import com.obdatra.sdk.hips.ui.internal.HipsSdkUi
import com.trello.rxlifecycle4.components.support.RxFragment

abstract class BaseFragment : RxFragment() {
    val logger by lazy { HipsSdkUi.instance.logger }
    val themeOptions by lazy { HipsSdkUi.instance.themeOptions }

    open fun onBackPressCallback() {
        logger.log(this.toString(), "Back press in Base called...")
        // popBackStack returns false when nothing is left to pop, so pressing back on the first
        // screen closes the hosting activity.
        if (!findNavController().popBackStack()) {
            requireActivity().finish()
        }
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)

        // Route system back presses to onBackPressCallback
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    onBackPressCallback()
                }
            },
        )
    }
}
