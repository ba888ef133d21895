/*
 * A base fragment for the activation flow that reacts to view states. On Starting it replaces the
 * parent's root container with the subclass's activation fragment; on Invalid it finishes the SDK
 * view model. It also keeps accessibility focus on the newest child fragment whenever the child
 * back stack changes.
 */
package com.torlatro.sdk.feature.qrc.ui.activation

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.torlatro.sdk.feature.qrc.R
import com.torlatro.sdk.ui.TorlatroFragment

abstract class QrcActivationFragment : TorlatroFragment() {

    abstract fun onCreateActivationFragment(): ActivationFragment

    abstract val containerResources: ActivationContainerResources

    /**
     * commitAllowingStateLoss lets the replacement run even after state has been saved, at the
     * cost of it being lost on restore.
     */
    fun navigateTo(fragment: Fragment) {
        parentFragmentManager.beginTransaction()
            .replace(R.id.qrc_root_container, fragment)
            .commitAllowingStateLoss()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only the topmost child fragment with a view stays visible to accessibility services
        childFragmentManager.addOnBackStackChangedListener {
            var hasLastChildFragment = false
            // Walks from the newest fragment back; fragments without a view are skipped and do not
            // count. With children A, B and C, C stays AUTO while A and B are hidden.
            childFragmentManager.fragments.reversed().forEach {
                val fragmentView = it.view ?: return@forEach
                fragmentView.importantForAccessibility = when {
                    !hasLastChildFragment -> View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
                    else -> View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                }
                hasLastChildFragment = true
            }
        }
    }

    private fun onStarting() {
        navigateTo(onCreateActivationFragment())
    }

    private fun onInvalid() {
        sdkViewModel.finish()
    }

    /**
     * States other than Starting and Invalid leave the fragment unchanged.
     */
    fun setState(state: QrcActivationViewState) {
        when (state) {
            is QrcActivationViewState.Starting -> onStarting()
            is QrcActivationViewState.Invalid -> onInvalid()
            else -> Unit
        }
    }
}
