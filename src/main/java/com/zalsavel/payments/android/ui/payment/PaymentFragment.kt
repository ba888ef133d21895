/*
 * Base fragment for payment screens. It takes each transaction state from a view model shared
 * across the hosting activity and turns it into a call on one overridable hook for that state.
 * Observation starts in onViewCreated and is tied to the view's lifecycle, so subclasses override
 * only the hooks for the states they render. User actions go back to the same view model through
 * viewIntent. A small argument handshake passes a reader background from one fragment to the next:
 * prepareArguments writes this fragment's value and previousReaderBackground reads the stored one.
 */
package com.zalsavel.payments.android.ui.payment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.zalsavel.payments.android.models.payment.PaymentViewModel
import com.zalsavel.payments.android.payment.TransactionInfo
import com.zalsavel.payments.android.ui.util.formatCurrency

/**
 * Base class for the fragments used in the payment routine.
 */
public abstract class PaymentFragment : Fragment() {

    /**
     * The view model is scoped to the activity through ownerProducer, so every PaymentFragment in
     * the same activity gets the same instance. Its state therefore outlives any single fragment
     * that is replaced.
     */
    private val viewModel by viewModels<CardPaymentViewModel>(ownerProducer = { requireActivity() })

    /**
     * Returns the value that another fragment stored under the shared key through
     * prepareArguments. It returns -1 when this fragment has no arguments or the key was never
     * written, and -1 is also the default of currentReaderBackground.
     */
    @PreviousReaderBackground
    public fun previousReaderBackground(): Int {
        // The ?. gives null when arguments is null, and the elvis then supplies the same -1 that
        // getInt uses for a missing key.
        return arguments?.getInt(ARGUMENT_PREVIOUS_BACKGROUND, -1)
            ?: -1
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    internal open fun onDetaching() {}

    /**
     * Stores this fragment's background in the given bundle under the key that
     * previousReaderBackground reads. A fragment whose arguments are this bundle then sees this
     * fragment's value as its previous background.
     */
    internal fun prepareArguments(arguments: Bundle) {
        arguments.putInt(ARGUMENT_PREVIOUS_BACKGROUND, currentReaderBackground())
    }

    /**
     * The default of -1 matches the value that previousReaderBackground returns when nothing was
     * stored. Subclasses override it to report their own background.
     */
    internal open fun currentReaderBackground(): Int {
        return -1
    }

    /**
     * Each hook below is an empty default that stateObserver calls for exactly one matching state
     * subtype. A subclass overrides only the states it displays, and the rest are ignored.
     */
    public open fun onRequirementsDenied(state: PaymentViewModel.State.RequirementsDenied) {}
    public open fun onConnectReader(state: PaymentViewModel.State.ConnectReader) {}
    public open fun onConnectingToReader(state: PaymentViewModel.State.ConnectingToReader) {}
    public open fun onReaderIsSwitchedOff(state: PaymentViewModel.State.ReaderIsSwitchedOff) {}
    public open fun onWakingUpReader(state: PaymentViewModel.State.WakingUpReader) {}
    public open fun onReaderUpdating(state: PaymentViewModel.State.ReaderUpdating) {}
    public open fun onUpdateFailed(state: PaymentViewModel.State.UpdateFailed) {}
    public open fun onReaderRebooting(state: PaymentViewModel.State.ReaderRebooting) {}
    public open fun onSelectInstallment(state: PaymentViewModel.State.SelectInstallment) {}
    public open fun onWaitingForGratuity(state: PaymentViewModel.State.WaitingForGratuity) {}
    public open fun onGratuityNotSupported(state: PaymentViewModel.State.GratuityNotSupported) {}
    public open fun onCancelingGratuity(state: PaymentViewModel.State.CancelingGratuity) {}
    public open fun onWrongGratuityValue(state: PaymentViewModel.State.WrongGratuityValue) {}
    public open fun onStartingTransaction(state: PaymentViewModel.State.StartingTransaction) {}
    public open fun onPresentCard(state: PaymentViewModel.State.PresentCard) {}
    public open fun onSelectAccessibilityMode(state: PaymentViewModel.State.SelectAccessibilityMode) {}
    public open fun onConfigureAccessibilityMode(state: PaymentViewModel.State.ConfigureAccessibilityMode) {}
    public open fun onCardPresented(state: PaymentViewModel.State.CardPresented) {}
    public open fun onPaymentAppsList(state: PaymentViewModel.State.PaymentAppsList) {}
    public open fun onPinEntrance(state: PaymentViewModel.State.PinEntrance) {}
    public open fun onWrongPinEntered(state: PaymentViewModel.State.WrongPinEntered) {}
    public open fun onAuthorizing(state: PaymentViewModel.State.Authorizing) {}
    public open fun onRequireSignature(state: PaymentViewModel.State.RequireSignature) {}
    public open fun onUploadingSignature(state: PaymentViewModel.State.UploadingSignature) {}
    public open fun onWaitingCardRemoval(state: PaymentViewModel.State.WaitingCardRemoval) {}
    public open fun onApproved(state: PaymentViewModel.State.Approved) {}
    public open fun onCompleted(state: PaymentViewModel.State.Completed) {}
    public open fun onFailed(state: PaymentViewModel.State.Failed) {}
    public open fun onCanceling(state: PaymentViewModel.State.Canceling) {}

    /**
     * A Cancel intent is translated into CardPaymentViewModel's own Cancel intent. Every other
     * PaymentViewModel intent is forwarded unchanged to the same shared view model.
     */
    public fun viewIntent(viewIntent: PaymentViewModel.ViewIntent) {
        when (viewIntent) {
            is PaymentViewModel.ViewIntent.Cancel -> viewModel.intent(CardPaymentViewModel.ViewIntent.Cancel)
            else -> viewModel.intent(viewIntent)
        }
    }

    /**
     * Dispatches each emitted state to its hook by runtime type, and a state that matches none of
     * the branches produces no call. It runs for every emission while the view is active,
     * including the latest value delivered right after registration.
     */
    private val stateObserver: Observer<PaymentViewModel.State> = Observer { state ->
        when (state) {
            //region RequirementsDenied
            is PaymentViewModel.State.RequirementsDenied -> onRequirementsDenied(state)
            //endregion
            //region ConnectReader
            is PaymentViewModel.State.ConnectReader -> onConnectReader(state)
            //endregion
            //region ConnectingToReader
            is PaymentViewModel.State.ConnectingToReader -> onConnectingToReader(state)
            //endregion
            //region ReaderIsSwitchedOff
            is PaymentViewModel.State.ReaderIsSwitchedOff -> onReaderIsSwitchedOff(state)
            //endregion
            //region WakingUpReader
            is PaymentViewModel.State.WakingUpReader -> onWakingUpReader(state)
            //endregion
            //region ReaderUpdating
            is PaymentViewModel.State.ReaderUpdating -> onReaderUpdating(state)
            //endregion
            //region UpdateFailed
            is PaymentViewModel.State.UpdateFailed -> onUpdateFailed(state)
            //endregion
            //region ReaderRebooting
            is PaymentViewModel.State.ReaderRebooting -> onReaderRebooting(state)
            //endregion
            //region SelectInstallment
            is PaymentViewModel.State.SelectInstallment -> onSelectInstallment(state)
            //endregion
            //region WaitingForGratuity
            is PaymentViewModel.State.WaitingForGratuity -> onWaitingForGratuity(state)
            //endregion
            //region GratuityNotSupported
            is PaymentViewModel.State.GratuityNotSupported -> onGratuityNotSupported(state)
            //endregion
            //region CancelingGratuity
            is PaymentViewModel.State.CancelingGratuity -> onCancelingGratuity(state)
            //endregion
            //region WrongGratuityValue
            is PaymentViewModel.State.WrongGratuityValue -> onWrongGratuityValue(state)
            //endregion
            //region StartingTransaction
            is PaymentViewModel.State.StartingTransaction -> onStartingTransaction(state)
            //endregion
            //region PresentCard
            is PaymentViewModel.State.PresentCard -> onPresentCard(state)
            //endregion
            //region SelectAccessibilityMode
            is PaymentViewModel.State.SelectAccessibilityMode -> onSelectAccessibilityMode(state)
            //endregion
            //region ConfigureAccessibilityMode
            is PaymentViewModel.State.ConfigureAccessibilityMode ->
                onConfigureAccessibilityMode(state)
            //endregion
            //region CardPresented
            is PaymentViewModel.State.CardPresented -> onCardPresented(state)
            //endregion
            //region PaymentAppsList
            is PaymentViewModel.State.PaymentAppsList -> onPaymentAppsList(state)
            //endregion
            //region PinEntrance
            is PaymentViewModel.State.PinEntrance -> onPinEntrance(state)
            //endregion
            //region WrongPinEntered
            is PaymentViewModel.State.WrongPinEntered -> onWrongPinEntered(state)
            //endregion
            //region Authorizing
            is PaymentViewModel.State.Authorizing -> onAuthorizing(state)
            //endregion
            //region RequireSignature
            is PaymentViewModel.State.RequireSignature -> onRequireSignature(state)
            //endregion
            //region UploadingSignature
            is PaymentViewModel.State.UploadingSignature -> onUploadingSignature(state)
            //endregion
            //region WaitingCardRemoval
            is PaymentViewModel.State.WaitingCardRemoval -> onWaitingCardRemoval(state)
            //endregion
            //region Approved
            is PaymentViewModel.State.Approved -> onApproved(state)
            //endregion
            //region Completed
            is PaymentViewModel.State.Completed -> onCompleted(state)
            //endregion
            //region Failed
            is PaymentViewModel.State.Failed -> onFailed(state)
            //endregion
            //region Canceling
            is PaymentViewModel.State.Canceling -> onCanceling(state)
            //endregion
        }
    }

    /**
     * Returns null when the transaction has no installment option. Otherwise it divides amount by
     * the installment count and formats the result in the transaction's currency. For example,
     * amount 120 with 3 installments gives "( 3 x " followed by the formatted 40 and " )". It is a
     * member extension, so it is usable only where a PaymentFragment is the receiver in scope,
     * such as in subclasses.
     */
    public fun TransactionInfo.formatInstallments(): String? {
        return installmentOption?.let { option ->
            val amount = formatCurrency(currency, amount / option.installments)
            "( ${option.installments} x $amount )"
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observing with viewLifecycleOwner instead of the fragment ties the subscription to the
        // view. It stops when the view is destroyed, and a recreated view registers again and
        // receives the current state at once.
        viewModel.transactionState.observe(viewLifecycleOwner, stateObserver)
    }

    /**
     * The key carries a namespaced prefix with the class name so it cannot clash with other
     * entries in the same arguments bundle.
     */
    private companion object {
        private const val ARGUMENT_PREVIOUS_BACKGROUND =
            "com::zalsavel::PaymentFragment::ARGUMENT_PREVIOUS_BACKGROUND"
    }
}
