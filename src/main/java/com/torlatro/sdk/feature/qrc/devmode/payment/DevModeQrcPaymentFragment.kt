/*
 * Base fragment for the dev-mode payment screen. It shows a toolbar titled from the subclass's
 * titleResId and swaps a selection, loading or failed child into child_container according to the
 * state passed to setState. Subclasses supply the title and all three child fragments. setState
 * must come after onViewCreated, because toolbar is lateinit and only assigned in setupToolbar.
 */
package com.torlatro.sdk.feature.qrc.devmode.payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.torlatro.sdk.core.devmode.DevModeLoadingFragment
import com.torlatro.sdk.core.devmode.DevModeSelectionFragment
import com.torlatro.sdk.feature.qrc.R
import com.torlatro.sdk.feature.qrc.ui.payment.FailedFragment

internal abstract class DevModeQrcPaymentFragment : Fragment() {

    abstract val titleResId: Int

    private var lastTag: String? = null

    lateinit var toolbar: Toolbar

    abstract fun onCreateSelectionFragment(): DevModeSelectionFragment

    abstract fun onCreateLoadingFragment(): DevModeLoadingFragment

    abstract fun onCreateFailedFragment(): FailedFragment

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.qrc_payment_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolbar(view)
    }

    /**
     * Uses the fully qualified class name to skip repeat navigation. The child is replaced with no
     * back stack entry and a fade, and the commit runs synchronously even after state is saved.
     */
    private fun navigateTo(fragment: Fragment) {
        val name = fragment.javaClass.name
        if (lastTag == name) {
            return
        }

        childFragmentManager.beginTransaction()
            .disallowAddToBackStack()
            .setReorderingAllowed(true)
            .replace(R.id.child_container, fragment)
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            .commitNowAllowingStateLoss()

        lastTag = name
    }

    private fun setupToolbar(view: View) {
        toolbar = view.findViewById(R.id.toolbar)
        toolbar.title = getString(titleResId)
        // The toolbar's navigation icon behaves like the system back button.
        toolbar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }
    }

    /**
     * Any other state, or null, leaves the toolbar and child unchanged.
     */
    fun setState(state: DevModeQrcPaymentState?) {
        when (state) {
            is DevModeQrcPaymentState.Selection -> {
                onSelection()
            }
            is DevModeQrcPaymentState.Loading -> {
                onLoading()
            }
            is DevModeQrcPaymentState.Failed -> {
                onFailed(state)
            }
            else -> Unit
        }
    }

    open fun onSelection() {
        toolbar.isVisible = true
        toolbar.isEnabled = true
        navigateTo(onCreateSelectionFragment())
    }

    open fun onLoading() {
        // Invisible keeps the toolbar's layout space, so content doesn't shift when moving between
        // selection and loading.
        toolbar.isInvisible = true
        toolbar.isEnabled = true
        navigateTo(onCreateLoadingFragment())
    }

    open fun onFailed(state: DevModeQrcPaymentState.Failed) {
        toolbar.isInvisible = true
        toolbar.isEnabled = false
        // When finish is set, the container closes the screen, so no failed child is shown. The
        // toolbar is still hidden and disabled.
        if (!state.finish) {
            navigateTo(onCreateFailedFragment())
        }
    }
}
