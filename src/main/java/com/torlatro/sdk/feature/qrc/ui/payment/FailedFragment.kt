/*
 * Base failure screen. Subclasses supply the strings and the dismiss action. setState filters for
 * the Failed state and updateFailedViews maps its reason to a title and an optional subtitle. Both
 * need onViewCreated to have run first, because the text views are bound there.
 */
package com.torlatro.sdk.feature.qrc.ui.payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.torlatro.sdk.feature.qrc.R
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionFailureReason

/**
 * Tells why the payment failed and offers to dismiss the flow.
 */
abstract class FailedFragment : Fragment() {

    /**
     * The subclass supplies these. They are read when the view is created and again on each
     * update.
     */
    abstract val fragmentResources: FailedFragmentResources

    abstract fun onDismissButtonClicked()

    /**
     * These are bound in onViewCreated. Calling setState or updateFailedViews before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var title: TextView
    private lateinit var subtitle: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.qrc_failed_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        title = view.findViewById(R.id.qrc_failed_title)
        subtitle = view.findViewById(R.id.qrc_failed_subtitle)
        view.findViewById<Button>(R.id.qrc_failed_dismiss_button).apply {
            setText(fragmentResources.dismissButton)
            setOnClickListener { onDismissButtonClicked() }
        }
    }

    /**
     * A null state and every state other than Failed leave the views unchanged.
     */
    fun setState(state: QrcPaymentViewState?) {
        if (state is QrcPaymentViewState.Failed) updateFailedViews(state.reason)
    }

    /**
     * A reason without a text of its own is shown as a technical error; some titles come without
     * a body.
     */
    fun updateFailedViews(reason: QrcTransactionFailureReason) {
        // Reasons are matched by object identity. For example, CancelledByMerchant gives
        // cancelledTitle and a hidden subtitle. BelowMinimum(500) and AboveMaximum fall to the
        // else branch and show the technical error texts, with the amount unused.
        val (titleRes, subtitleRes) = with(fragmentResources) {
            when (reason) {
                QrcTransactionFailureReason.CancelledByBuyer -> cancelledTitle to cancelledByCustomerBody
                QrcTransactionFailureReason.CancelledByMerchant -> cancelledTitle to null
                QrcTransactionFailureReason.NetworkError -> noInternetConnectionTitle to noInternetConnectionSubTitle
                QrcTransactionFailureReason.ProductWithoutDescription -> productWithoutDescriptionTitle to productWithoutDescriptionBody
                QrcTransactionFailureReason.Timeout -> previouslyTimeoutTitle to previouslyTimeoutBody
                QrcTransactionFailureReason.LocationFetchFailed -> locationFetchingTitle to null
                QrcTransactionFailureReason.ActivationNotCompleted -> onboardingNotCompletedTitle to onboardingNotCompletedBody
                else -> technicalErrorTitle to technicalErrorBody
            }
        }
        title.setText(titleRes)
        // A null body hides the subtitle with GONE, so it takes no space. A later reason that has
        // a body makes it visible again.
        if (subtitleRes != null) {
            subtitle.setText(subtitleRes)
            subtitle.visibility = View.VISIBLE
        } else {
            subtitle.visibility = View.GONE
        }
    }
}
