/*
 * Base fragment for the payment screens. Once the view exists, it observes the transaction state
 * of the activity-scoped view model and sends each state subtype to its own hook, which does
 * nothing unless a subclass overrides it. User actions go back to that same view model through
 * viewIntent. When one screen replaces another, prepareArguments stores the outgoing screen's
 * reader background in the arguments of the incoming screen, and previousReaderBackground reads it
 * back there. formatInstallments builds the per-installment amount text.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.ui.util.formatCurrency

internal const val CURRENCY_USD = "USD"

/**
 * Bundle key that links prepareArguments, which writes the value, to previousReaderBackground,
 * which reads it.
 */
private const val ARGUMENT_PREVIOUS_BACKGROUND =
    "com::zalsavel::PaymentFragment::ARGUMENT_PREVIOUS_BACKGROUND"

/**
 * Fallback value, returned when no background was recorded or when the fragment has no arguments.
 */
internal const val PREV_BACKGROUND_NONE: Int = -1

internal const val PREV_BACKGROUND_CONNECTING: Int = 1

internal const val PREV_BACKGROUND_POWER_ON: Int = 2

internal const val PREV_BACKGROUND_TIPPING: Int = 3

internal const val PREV_BACKGROUND_PRESENT_CARD: Int = 4

internal const val PREV_BACKGROUND_PROCESSING: Int = 5

abstract class PaymentFragment : Fragment() {
    /**
     * Subclasses override this to report the background they show. prepareArguments copies the
     * result into the next fragment's bundle, so it should be one of the PREV_BACKGROUND
     * constants.
     */
    internal open fun currentReaderBackground(): Int = PREV_BACKGROUND_NONE

    /**
     * activityViewModels scopes the view model to the host activity, so every payment fragment in
     * that activity shares one instance and one transaction state.
     */
    private val viewModel: CardPaymentViewModel by activityViewModels()

    /**
     * Returns null when the transaction has no installment option. Otherwise it divides the amount
     * by the installment count. For example, 3 installments on an amount of 300 gives "( 3 x "
     * followed by the formatted 100 and " )". The division follows the numeric type of amount.
     */
    fun formatInstallments(info: TransactionInfo): String? =
        info.installmentOption?.let {
            "( ${it.installments} x ${formatCurrency(info.currency, 
                info.amount / it.installments
            )} )"
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observing with viewLifecycleOwner ties callbacks to the view's lifecycle, so they stop
        // when the view is destroyed. stateObserver is declared below, but property initializers
        // run during construction, so it is already set when this line runs.
        viewModel.transactionState.observe(viewLifecycleOwner, stateObserver)
    }

    internal open fun onDetaching() {}

    /**
     * Writes this fragment's current background into the given bundle. It must run on the next
     * fragment's arguments before that fragment calls previousReaderBackground, or the next
     * fragment sees PREV_BACKGROUND_NONE.
     */
    internal fun prepareArguments(arguments: Bundle) {
        arguments
            .putInt(ARGUMENT_PREVIOUS_BACKGROUND, currentReaderBackground())
    }

    /**
     * The Elvis operator covers a null arguments bundle, and the default in getInt covers a
     * missing key, so both cases yield PREV_BACKGROUND_NONE.
     */
    @PreviousReaderBackground
    fun previousReaderBackground(): Int {
        return arguments?.getInt(ARGUMENT_PREVIOUS_BACKGROUND, PREV_BACKGROUND_NONE)
            ?: PREV_BACKGROUND_NONE
    }

    /**
     * Each listed state subtype is routed to its matching hook. Any other subtype falls to else
     * and is ignored, so a new state needs both a branch here and a hook below.
     */
    private val stateObserver = Observer<PaymentViewModel.State> { state ->
        when (state) {
            is PaymentViewModel.State.BluetoothDisabled -> onBluetoothDisabled(state)
            is PaymentViewModel.State.ConnectReader -> onConnectReader(state)
            is PaymentViewModel.State.ConnectingToReader -> onConnectingToReader(state)
            is PaymentViewModel.State.ReaderIsSwitchedOff -> onReaderIsSwitchedOff(state)
            is PaymentViewModel.State.WakingUpReader -> onWakingUpReader(state)
            is PaymentViewModel.State.ReaderUpdating -> onReaderUpdating(state)
            is PaymentViewModel.State.UpdateFailed -> onUpdateFailed(state)
            is PaymentViewModel.State.ReaderRebooting -> onReaderRebooting(state)
            is PaymentViewModel.State.SelectInstallment -> onSelectInstallment(state)
            is PaymentViewModel.State.WaitingForGratuity -> onWaitingForGratuity(state)
            is PaymentViewModel.State.GratuityNotSupported -> onGratuityNotSupported(state)
            is PaymentViewModel.State.CancelingGratuity -> onCancelingGratuity(state)
            is PaymentViewModel.State.WrongGratuityValue -> onWrongGratuityValue(state)
            is PaymentViewModel.State.StartingTransaction -> onStartingTransaction(state)
            is PaymentViewModel.State.PresentCard -> onPresentCard(state)
            is PaymentViewModel.State.SelectAccessibilityMode -> onSelectAccessibilityMode(state)
            is PaymentViewModel.State.ConfigureAccessibilityMode -> onConfigureAccessibilityMode(
                state
            )
            is PaymentViewModel.State.CardPresented -> onCardPresented(state)
            is PaymentViewModel.State.PaymentAppsList -> onPaymentAppsList(state)
            is PaymentViewModel.State.PinEntrance -> onPinEntrance(state)
            is PaymentViewModel.State.WrongPinEntered -> onWrongPinEntered(state)
            is PaymentViewModel.State.Authorizing -> onAuthorizing(state)
            is PaymentViewModel.State.RequireSignature -> onRequireSignature(state)
            is PaymentViewModel.State.UploadingSignature -> onUploadingSignature(state)
            is PaymentViewModel.State.WaitingCardRemoval -> onWaitingCardRemoval(state)
            is PaymentViewModel.State.Approved -> onApproved(state)
            is PaymentViewModel.State.Completed -> onCompleted(state)
            is PaymentViewModel.State.Failed -> onFailed(state)
            is PaymentViewModel.State.Canceling -> onCanceling(state)
            else -> Unit
        }
    }

    /**
     * A Cancel intent is replaced with CardPaymentViewModel's own Cancel intent before it is sent.
     * Every other intent is passed to the view model unchanged.
     */
    fun viewIntent(viewIntent: PaymentViewModel.ViewIntent) {
        when (viewIntent) {
            is PaymentViewModel.ViewIntent.Cancel -> viewModel.intent(CardPaymentViewModel.ViewIntent.Cancel)
            else -> viewModel.intent(viewIntent)
        }
    }

    /**
     * Like every hook below, this does nothing by default. It is called each time the observer
     * receives the matching state, so an override may run more than once.
     */
    open fun onSelectAccessibilityMode(state: PaymentViewModel.State.SelectAccessibilityMode) {}

    open fun onConfigureAccessibilityMode(state: PaymentViewModel.State.ConfigureAccessibilityMode) {}

    open fun onStartingTransaction(state: PaymentViewModel.State.StartingTransaction) {}

    open fun onCancelingGratuity(state: PaymentViewModel.State.CancelingGratuity) {}

    open fun onCanceling(state: PaymentViewModel.State.Canceling) {}

    open fun onCompleted(state: PaymentViewModel.State.Completed) {}

    open fun onFailed(state: PaymentViewModel.State.Failed) {}

    open fun onApproved(state: PaymentViewModel.State.Approved) {}

    open fun onWaitingCardRemoval(state: PaymentViewModel.State.WaitingCardRemoval) {}

    open fun onUploadingSignature(state: PaymentViewModel.State.UploadingSignature) {}

    open fun onRequireSignature(state: PaymentViewModel.State.RequireSignature) {}

    open fun onAuthorizing(state: PaymentViewModel.State.Authorizing) {}

    open fun onWrongPinEntered(state: PaymentViewModel.State.WrongPinEntered) {}

    open fun onPinEntrance(state: PaymentViewModel.State.PinEntrance) {}

    open fun onPaymentAppsList(state: PaymentViewModel.State.PaymentAppsList) {}

    open fun onCardPresented(state: PaymentViewModel.State.CardPresented) {}

    open fun onPresentCard(state: PaymentViewModel.State.PresentCard) {}

    open fun onWrongGratuityValue(state: PaymentViewModel.State.WrongGratuityValue) {}

    open fun onGratuityNotSupported(state: PaymentViewModel.State.GratuityNotSupported) {}

    open fun onWaitingForGratuity(state: PaymentViewModel.State.WaitingForGratuity) {}

    open fun onSelectInstallment(state: PaymentViewModel.State.SelectInstallment) {}

    open fun onReaderRebooting(state: PaymentViewModel.State.ReaderRebooting) {}

    open fun onUpdateFailed(state: PaymentViewModel.State.UpdateFailed) {}

    open fun onReaderUpdating(state: PaymentViewModel.State.ReaderUpdating) {}

    open fun onReaderIsSwitchedOff(state: PaymentViewModel.State.ReaderIsSwitchedOff) {}

    open fun onWakingUpReader(state: PaymentViewModel.State.WakingUpReader) {}

    open fun onConnectingToReader(state: PaymentViewModel.State.ConnectingToReader) {}

    open fun onConnectReader(state: PaymentViewModel.State.ConnectReader) {}

    open fun onBluetoothDisabled(state: PaymentViewModel.State.BluetoothDisabled) {}
}
