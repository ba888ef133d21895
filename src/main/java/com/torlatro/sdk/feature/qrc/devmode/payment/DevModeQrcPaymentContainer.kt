/*
 * Hosts the dev-mode QR payment flow in the SDK screen. It takes the payment action from
 * sdkViewModel and builds an activity-scoped DevModeQrcPaymentViewModel from that action's
 * checkout and reference. It then turns each state the view model emits into child navigation or
 * an SDK result. The observer is attached before onStart is called on the view model, so states
 * emitted from then on reach setDevModeState. Selection shows the subclass's payment fragment,
 * while Failed, Completed and Invalid hand a result or a finish call to sdkViewModel.
 */
package com.torlatro.sdk.feature.qrc.devmode.payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.torlatro.sdk.feature.qrc.QrcAction
import com.torlatro.sdk.feature.qrc.R
import com.torlatro.sdk.feature.qrc.model.QrcCheckout
import com.torlatro.sdk.feature.qrc.model.QrcPayment
import com.torlatro.sdk.feature.qrc.model.QrcPaymentImpl
import com.torlatro.sdk.feature.qrc.model.withReference
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionFailureReason
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentResult
import com.torlatro.sdk.feature.qrc.ui.payment.toPayPalQrcPaymentFailureReason
import com.torlatro.sdk.ui.TorlatroFragment
import com.torlatro.sdk.ui.TorlatroResult
import java.util.UUID

internal abstract class DevModeQrcPaymentContainer : TorlatroFragment() {

    /**
     * Simple class name of the child last shown, so repeated Selection states don't replace the
     * payment fragment again.
     */
    private var lastTag: String? = null

    /**
     * Resolved on first use. It throws IllegalArgumentException if the SDK action is not a
     * QrcAction.QrcPayment, so checkoutId, reference and checkout all fail the same way.
     */
    private val action: QrcAction.QrcPayment by lazy {
        requireNotNull(
            sdkViewModel.action as? QrcAction.QrcPayment
        ) { "The Action must be of type QrcPayment" }
    }

    val checkoutId: UUID
        get() = action.checkoutId

    val reference: String? get() = action.reference

    val checkout: QrcCheckout
        get() = action.checkout

    /**
     * Scoped to the activity so child fragments using activityViewModels get this instance. The
     * factory is used only if no instance exists yet, and a null reference becomes an empty
     * string.
     */
    private val viewModel: DevModeQrcPaymentViewModel by activityViewModels {
        DevModeQrcPaymentViewModel.Factory(
            checkout = checkout,
            reference = reference.orEmpty()
        )
    }

    abstract fun onCreatePaymentFragment(): DevModeQrcPaymentFragment

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.qrc_payment_container, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.state.observe(viewLifecycleOwner, observer)
        viewModel.onStart()
        // Tied to the view lifecycle, so the callback is removed with the view. While it is
        // active, back presses go to the view model instead of the default back handling.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            viewModel.onBackPressed()
        }
    }

    private val observer = Observer<DevModeQrcPaymentState> { state ->
        setDevModeState(state)
    }

    /**
     * Returns early when a fragment with the same simple class name is already shown. Otherwise
     * the transaction runs synchronously and does not throw if state was already saved.
     */
    private fun navigateTo(fragment: Fragment) {
        val name = fragment.javaClass.simpleName
        if (lastTag == name) {
            return
        }

        childFragmentManager.beginTransaction()
            .replace(R.id.qrc_root_container, fragment)
            .commitNowAllowingStateLoss()
        lastTag = name
    }

    private fun onStarting() {
        navigateTo(onCreatePaymentFragment())
    }

    /**
     * The failure result is always prepared, but the screen closes only when finish is set.
     * Otherwise the flow stays open with that result already in place.
     */
    private fun onFailed(state: DevModeQrcPaymentState.Failed) {
        sdkViewModel.prepareResult(onCreateResultFailed(state.reason))
        if (state.finish) {
            sdkViewModel.finish()
        }
    }

    private fun onCompleted(state: DevModeQrcPaymentState.Completed) {
        sdkViewModel.finish(
            onCreateResultCompleted(state.payment)
        )
    }

    /**
     * Closes without preparing a result here.
     */
    private fun onInvalid() {
        sdkViewModel.finish()
    }

    private fun setDevModeState(state: DevModeQrcPaymentState?) {
        when (state) {
            is DevModeQrcPaymentState.Initial -> {}
            is DevModeQrcPaymentState.Selection -> {
                onStarting()
            }
            is DevModeQrcPaymentState.Failed -> {
                onFailed(state)
            }
            is DevModeQrcPaymentState.Completed -> {
                onCompleted(state)
            }
            is DevModeQrcPaymentState.Invalid -> {
                onInvalid()
            }
            else -> Unit
        }
    }

    /**
     * Only a QrcPaymentImpl gets the action's reference attached, using an empty string when the
     * reference is null. Any other QrcPayment is passed through unchanged.
     */
    open fun onCreateResultCompleted(payment: QrcPayment): TorlatroResult =
        QrcPaymentResult.Completed(
            when (payment) {
                is QrcPaymentImpl -> {
                    payment.withReference(reference.orEmpty())
                }
                else -> payment
            }
        )

    // Cancellations by either side are reported as a plain cancel, not as a failure
    open fun onCreateResultFailed(reason: QrcTransactionFailureReason): TorlatroResult {
        return when (reason) {
            QrcTransactionFailureReason.CancelledByBuyer -> TorlatroResult.Cancelled
            QrcTransactionFailureReason.CancelledByMerchant -> TorlatroResult.Cancelled
            else -> QrcPaymentResult.Failed(reason.toPayPalQrcPaymentFailureReason())
        }
    }
}
