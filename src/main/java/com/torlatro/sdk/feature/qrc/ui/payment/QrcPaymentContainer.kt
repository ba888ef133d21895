/*
 * Hosts the QR payment flow in one child container and turns view states into navigation or a
 * prepared result. A subclass supplies the payment fragment and may override how a completed or
 * failed payment becomes a TorlatroResult. setState is the entry point: the progress states swap
 * in the payment fragment, Completed and Failed prepare a result on sdkViewModel, and Finish and
 * Invalid end the flow. navigateTo remembers the last fragment class, so repeated states do not
 * rebuild the screen.
 */
package com.torlatro.sdk.feature.qrc.ui.payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.torlatro.sdk.core.requirements.RequirementsFragment
import com.torlatro.sdk.feature.qrc.QrcAction
import com.torlatro.sdk.feature.qrc.R
import com.torlatro.sdk.feature.qrc.model.QrcCheckout
import com.torlatro.sdk.feature.qrc.model.QrcPayment
import com.torlatro.sdk.feature.qrc.model.QrcPaymentImpl
import com.torlatro.sdk.feature.qrc.model.withReference
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionFailureReason
import com.torlatro.sdk.ui.TorlatroFragment
import com.torlatro.sdk.ui.TorlatroResult

import java.util.UUID

abstract class QrcPaymentContainer : TorlatroFragment() {
    /**
     * Holds the class name of the fragment that navigateTo last committed, and is null until the
     * first navigation; both onFailed and navigateTo compare against it.
     */
    private var lastFragmentTag: String? = null

    /**
     * Resolved on the first use of checkout, checkoutId or reference, and throws
     * IllegalArgumentException for any other action type, so those getters work only in a
     * QrcPayment flow.
     */
    private val action by lazy {
        sdkViewModel.action as? QrcAction.QrcPayment ?: throw IllegalArgumentException("The Action must be of type QrcPayment")
    }

    /**
     * Throws on every access when the action carries no checkout.
     */
    val checkout: QrcCheckout
        get() = action.checkout ?: throw IllegalArgumentException("This field is mandatory")
    val checkoutId: UUID
        get() = action.checkoutId
    val reference: String?
        get() = action.reference

    companion object {
        const val REFERENCE_MAX_CHAR_SIZE = 128
    }

    abstract fun onCreatePaymentFragment(): PaymentFragment

    open fun onCreateResultCompleted(payment: QrcPayment): TorlatroResult {
        // Only a QrcPaymentImpl gets the reference attached, and a null reference becomes an empty
        // string; any other QrcPayment passes through unchanged.
        val payment = (payment as? QrcPaymentImpl)?.let { it.withReference(reference ?: "") }
            ?: payment
        return QrcPaymentResult.Completed(payment)
    }

    /**
     * Both cancellations become TorlatroResult.Cancelled here, so the failure mapping never sees
     * them.
     */
    open fun onCreateResultFailed(reason: QrcTransactionFailureReason): TorlatroResult {
        return when (reason) {
            QrcTransactionFailureReason.CancelledByBuyer -> TorlatroResult.Cancelled
            QrcTransactionFailureReason.CancelledByMerchant -> TorlatroResult.Cancelled
            else -> QrcPaymentResult.Failed(reason.toPayPalQrcPaymentFailureReason())
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.qrc_payment_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Initial does nothing, and the four progress states share onStarting. After the first of
     * them, navigateTo ignores the rest, so Starting followed by Scanned shows the payment
     * fragment once.
     */
    fun setState(state: QrcPaymentViewState) {
        when (state) {
            is QrcPaymentViewState.Starting -> onStarting()
            is QrcPaymentViewState.InProgress -> onStarting()
            is QrcPaymentViewState.Authorizing -> onStarting()
            is QrcPaymentViewState.Scanned -> onStarting()
            is QrcPaymentViewState.Failed -> onFailed(state)
            is QrcPaymentViewState.Completed -> onCompleted(state)
            is QrcPaymentViewState.Invalid -> onInvalid()
            is QrcPaymentViewState.Initial -> Unit
            is QrcPaymentViewState.Finish -> onFinish()
        }
    }

    private fun onCompleted(state: QrcPaymentViewState.Completed) {
        sdkViewModel.prepareResult(onCreateResultCompleted(state.payment))
    }

    private fun onFailed(state: QrcPaymentViewState.Failed) {
        sdkViewModel.prepareResult(onCreateResultFailed(state.reason))
        // When finish is true, the flow ends right after the result is prepared; otherwise it
        // stays open.
        if (state.finish) {
            sdkViewModel.finish()
        } else {
            // Without finishing, the payment fragment replaces the screen only if
            // RequirementsFragment was the last one shown; any other fragment stays in place.
            if (lastFragmentTag == RequirementsFragment::class.java.name) {
                navigateTo(onCreatePaymentFragment())
            }
        }
    }

    private fun onStarting() = navigateTo(onCreatePaymentFragment())

    private fun onFinish() = sdkViewModel.finish()

    private fun onInvalid() = sdkViewModel.finish()

    fun navigateTo(fragment: Fragment) {
        val tag = fragment::class.java.name
        // Duplicates are detected by class, so a fresh instance of the class already shown is
        // dropped instead of replacing it.
        if (lastFragmentTag == tag) return
        lastFragmentTag = tag
        // Commits synchronously without the saved-state check, so the fragment is in place before
        // navigateTo returns.
        childFragmentManager.beginTransaction().replace(R.id.qrc_root_container, fragment).commitNowAllowingStateLoss()
    }
}
