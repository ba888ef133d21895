/*
 * Venmo activation screen built on ActivationFragment. The base class's callbacks are forwarded to
 * the view model. Its view state comes back through the observer to the base class's
 * onNotActivated, onActivating and onActivated. The bottom sheet shows Venmo's terms, and its
 * links are resolved by the view model and then opened.
 */
package com.torlatro.sdk.feature.qrc.venmo.ui.activation

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.torlatro.sdk.feature.qrc.ui.activation.ActivationFragment
import com.torlatro.sdk.feature.qrc.ui.activation.ActivationFragmentResources
import com.torlatro.sdk.feature.qrc.ui.activation.ActivationPagerContent
import com.torlatro.sdk.feature.qrc.ui.activation.QrcActivationBottomSheetContentView
import com.torlatro.sdk.feature.qrc.ui.activation.QrcActivationViewState
import com.torlatro.sdk.feature.qrc.ui.activation.QrcLinkType

/**
 * The Venmo activation screen. Venmo has no carousel; the bottom sheet holds its terms.
 */
internal class VenmoQrcActivationFragment : ActivationFragment() {

    /**
     * The view model is scoped to the activity, so other fragments of the same activity share this
     * instance and its state.
     */
    private val viewModel: VenmoQrcActivationViewModel by activityViewModels()

    override val fragmentResources: ActivationFragmentResources = VenmoActivationFragmentResources

    /**
     * The page list is empty, so the carousel has no pages.
     */
    override val activationPagerContent: ActivationPagerContent = ActivationPagerContent(emptyList())

    /**
     * Only three states update the screen. Any other state is ignored.
     */
    private val observer = Observer<QrcActivationViewState> { state ->
        when (state) {
            is QrcActivationViewState.NotActivated -> onNotActivated(state.error)
            is QrcActivationViewState.Activating -> onActivating(state.subtitleStep)
            is QrcActivationViewState.Activated -> onActivated(state.enabled)
            else -> Unit
        }
    }

    /**
     * The sheet is built from Venmo's details title and body strings.
     */
    override fun onCreateBottomSheetContentView(): View = QrcActivationBottomSheetContentView.create(
        requireContext(),
        getString(VenmoActivationFragmentResources.activationDetailsTitle),
        getString(VenmoActivationFragmentResources.activationDetailsBody),
    ).apply {
        // The listener is tied to the view's lifecycle. A link click asks the view model which
        // link to use, then opens it through the base class.
        setListener(viewLifecycleOwner, object : QrcActivationBottomSheetContentView.Listener {
            override fun onLinkClick(type: QrcLinkType) = onOpenLink(viewModel.onLinkClick(type))
        })
    }

    /**
     * These base callbacks go to the view model unchanged. Their results come back as view states
     * to the observer.
     */
    override fun onBottomSheetExpanded() = viewModel.onBottomSheetExpanded()
    override fun onSwitchChanged(isChecked: Boolean) = viewModel.onSwitchChanged(isChecked)
    override fun onActivateClicked() = viewModel.onActivateClick()
    override fun onPageChanged(position: Int, isLastPage: Boolean) = viewModel.onPageChanged(position, isLastPage)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This is observed with the view's lifecycle, so updates stop when the view is destroyed.
        viewModel.viewState.observe(viewLifecycleOwner, observer)
    }
}
