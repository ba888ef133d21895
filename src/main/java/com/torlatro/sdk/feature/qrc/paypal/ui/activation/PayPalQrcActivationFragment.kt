/*
 * Fills in the PayPal parts of ActivationFragment: its resources, a two-page carousel, and a
 * bottom sheet built from the info provider's texts. User actions from the base fragment are
 * forwarded to the activity-scoped view model. Its view state comes back through an observer
 * registered in onViewCreated.
 */
package com.torlatro.sdk.feature.qrc.paypal.ui.activation

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.torlatro.sdk.feature.qrc.ui.activation.ActivationFragment
import com.torlatro.sdk.feature.qrc.ui.activation.ActivationFragmentResources
import com.torlatro.sdk.feature.qrc.ui.activation.ActivationPagerContent
import com.torlatro.sdk.feature.qrc.ui.activation.ActivationPagerItem
import com.torlatro.sdk.feature.qrc.ui.activation.QrcActivationBottomSheetContentView
import com.torlatro.sdk.feature.qrc.ui.activation.QrcActivationViewState
import com.torlatro.sdk.feature.qrc.ui.activation.QrcLinkType
import com.zalsavel.ui.components.illustration.OttoIllustrationImages

/**
 * The PayPal activation screen: the carousel, and the terms in the bottom sheet.
 */
internal class PayPalQrcActivationFragment : ActivationFragment() {

    /**
     * Scoped to the activity, so the instance and its state survive this fragment's recreation and
     * are shared with other fragments of the same activity.
     */
    private val viewModel: PayPalQrcActivationViewModel by activityViewModels()

    override val fragmentResources: ActivationFragmentResources = PayPalActivationFragmentResources

    /**
     * Built anew on each read, with texts taken from the view model's info provider.
     */
    override val activationPagerContent: ActivationPagerContent
        get() = ActivationPagerContent(
            listOf(
                ActivationPagerItem(viewModel.qrcInfoProvider.activationCarouselText1, OttoIllustrationImages.SECURE_PAYMENTS),
                ActivationPagerItem(viewModel.qrcInfoProvider.activationCarouselText4, OttoIllustrationImages.ALL_PAYMENTS_IN_ONE_PLACE),
            )
        )

    /**
     * Only three states change the screen; any other view state is ignored here.
     */
    private val observer = Observer<QrcActivationViewState> { state ->
        when (state) {
            is QrcActivationViewState.NotActivated -> onNotActivated(state.error)
            is QrcActivationViewState.Activating -> onActivating(state.subtitleStep)
            is QrcActivationViewState.Activated -> onActivated(state.enabled)
            else -> Unit
        }
    }

    override fun onCreateBottomSheetContentView(): View = QrcActivationBottomSheetContentView.create(
        requireContext(),
        getString(PayPalActivationFragmentResources.activationDetailsTitle),
        viewModel.qrcInfoProvider.detailsBody,
    ).apply {
        // Bound to the view lifecycle. The view model turns each link click into what onOpenLink
        // opens.
        setListener(viewLifecycleOwner, object : QrcActivationBottomSheetContentView.Listener {
            override fun onLinkClick(type: QrcLinkType) = onOpenLink(viewModel.onLinkClick(type))
        })
    }

    override fun onBottomSheetExpanded() = viewModel.onBottomSheetExpanded()
    override fun onSwitchChanged(isChecked: Boolean) = viewModel.onSwitchChanged(isChecked)
    override fun onActivateClicked() = viewModel.onActivateClick()
    override fun onPageChanged(position: Int, isLastPage: Boolean) = viewModel.onPageChanged(position, isLastPage)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observed with the view lifecycle owner, so the observer is removed when the view is
        // destroyed and a recreated view does not get a second one.
        viewModel.viewState.observe(viewLifecycleOwner, observer)
    }
}
