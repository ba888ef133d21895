/*
 * Chooses which fragment to show for each payment view-model state on a reader that reports itself
 * as integrated, and which inflated enter and exit transition to use when moving between those
 * fragments. onCreateFragmentContainer checks the state first: cancellation and failure are
 * handled whatever the reader, any other state needs reader info marking an integrated reader, and
 * every other case yields null. The returned fragment classes are the same values the two
 * transition methods compare their from and to arguments against. Each transition method turns a
 * class pair into a transition resource id and inflates it, with null meaning no transition. The
 * class keeps no state, and each sound it plays goes through a new AudioPlayerWrapper.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.onreader

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.transition.Transition
import androidx.transition.TransitionInflater
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import com.torlatro.sdk.feature.cardreader.payment.CardEntryMode
import com.torlatro.sdk.feature.cardreader.payment.CardEntryStatus
import com.torlatro.sdk.feature.cardreader.readers.core.extensions.Build
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentsFragmentsProvider
import com.torlatro.sdk.feature.cardreader.ui.payment.ondevice.ConnectingToReaderFragment
import com.torlatro.sdk.feature.cardreader.ui.util.AudioPlayerWrapper
import com.torlatro.sdk.feature.cardreader.ui.util.Sound

/**
 * Holds no fields, so one instance can answer any number of states and transitions in any order.
 */
internal class OnReaderPaymentsFragmentsProvider : PaymentsFragmentsProvider {

    /**
     * Sound is gated on the same check that decides whether the failure screen is shown, so on a
     * Torlatro terminal a failure both plays the cancel sound and shows a fragment.
     */
    private fun shouldPlaySound() = Build.isTorlatroTerminal()

    /**
     * Returns the fragment class together with a lambda that builds it, or null when this provider
     * has no fragment for the state. Some branches also play a sound as a side effect, so calling
     * this for a state can play audio even when null comes back.
     */
    override fun onCreateFragmentContainer(
        context: Context,
        state: PaymentViewModel.State
    ): Pair<Class<out PaymentFragment>, () -> PaymentFragment>? {
        // The branches are tried in order, so Canceling and Failed are handled before the
        // integrated-reader check and apply to every reader.
        return when {
            state is PaymentViewModel.State.Canceling -> {
                if (shouldPlaySound()) {
                    AudioPlayerWrapper().playAudio(context, Sound.TRANSACTION_CANCELLED, true)
                }
                // Canceling never gets a fragment from this provider; on a terminal it only plays
                // the cancel sound.
                null
            }
            state is PaymentViewModel.State.Failed -> {
                if (shouldPlaySound()) {
                    AudioPlayerWrapper().playAudio(context, Sound.TRANSACTION_CANCELLED, true)
                }
                // Off a Torlatro terminal a failed payment gets no fragment from this provider,
                // though the sound check above is the same condition.
                if (Build.isTorlatroTerminal()) {
                    OnReaderPaymentFailedFragment::class.java to OnReaderPaymentFailedFragment.Factory
                } else null
            }
            // The smart cast to StateWithReaderInfo is what makes cardReaderInfo reachable here. A
            // state without reader info, or a reader whose capabilities are not integrated, falls
            // to the outer else and yields null.
            state is PaymentViewModel.StateWithReaderInfo && state.cardReaderInfo.capabilities.isIntegratedReader -> {
                // Several waiting states share SpinnerFragment, so the transition methods see them
                // as one class and a move between two of them finds no from/to pair that changes
                // the fragment class.
                when (state) {
                    is PaymentViewModel.State.ReaderIsSwitchedOff -> SpinnerFragment::class.java to SpinnerFragment.Factory

                    is PaymentViewModel.State.ConnectingToReader -> SpinnerFragment::class.java to SpinnerFragment.Factory

                    is PaymentViewModel.State.WaitingForGratuity -> InAppTippingFragment::class.java to InAppTippingFragment.Factory

                    is PaymentViewModel.State.WrongGratuityValue -> InAppTippingFragment::class.java to InAppTippingFragment.Factory

                    is PaymentViewModel.State.SelectingGratuity -> SpinnerFragment::class.java to SpinnerFragment.Factory

                    is PaymentViewModel.State.PresentCard -> {
                        // ScaChallenge and PresentChip both show InsertFragment. For example,
                        // PresentCard with TryAnotherCard shows OnReaderMessageFragment, and any
                        // status not listed shows PresentCardFragment.
                        when (state.info.cardEntryStatus) {
                            CardEntryStatus.ScaChallenge,
                            CardEntryStatus.PresentChip -> InsertFragment::class.java to InsertFragment.Factory
                            CardEntryStatus.OnDeviceCVMRequired -> WaitingCustomerConfirmation::class.java to WaitingCustomerConfirmation.Factory
                            CardEntryStatus.TryAnotherCard -> OnReaderMessageFragment::class.java to OnReaderMessageFragment.Factory
                            else -> PresentCardFragment::class.java to PresentCardFragment.Factory
                        }
                    }

                    is PaymentViewModel.State.CardPresented -> {
                        // The three listed statuses map the same way as for PresentCard. Only the
                        // fallback differs: it depends on the entry mode instead of showing
                        // PresentCardFragment.
                        when (state.info.cardEntryStatus) {
                            CardEntryStatus.ScaChallenge,
                            CardEntryStatus.PresentChip -> InsertFragment::class.java to InsertFragment.Factory
                            CardEntryStatus.OnDeviceCVMRequired -> WaitingCustomerConfirmation::class.java to WaitingCustomerConfirmation.Factory
                            CardEntryStatus.TryAnotherCard -> OnReaderMessageFragment::class.java to OnReaderMessageFragment.Factory
                            else -> if (state.cardEntryMode == CardEntryMode.Chip) {
                                // CardPresented with entry mode Chip and an unlisted status stays
                                // on SpinnerFragment. Any other entry mode shows
                                // AuthorizingFragment.
                                SpinnerFragment::class.java to SpinnerFragment.Factory
                            } else {
                                AuthorizingFragment::class.java to AuthorizingFragment.Factory
                            }
                        }
                    }

                    is PaymentViewModel.State.PaymentAppsList -> SpinnerFragment::class.java to SpinnerFragment.Factory

                    is PaymentViewModel.State.PinEntrance -> SpinnerFragment::class.java to SpinnerFragment.Factory

                    is PaymentViewModel.State.WrongPinEntered -> OnReaderMessageFragment::class.java to OnReaderMessageFragment.Factory

                    is PaymentViewModel.State.Authorizing -> if (state.cardEntryMode == CardEntryMode.Chip) {
                        // The same chip rule as the CardPresented fallback applies here, so a Chip
                        // payment keeps the spinner through authorization while every other mode
                        // shows AuthorizingFragment.
                        SpinnerFragment::class.java to SpinnerFragment.Factory
                    } else {
                        AuthorizingFragment::class.java to AuthorizingFragment.Factory
                    }

                    is PaymentViewModel.State.WaitingCardRemoval -> RemoveCardFragment::class.java to RemoveCardFragment.Factory

                    is PaymentViewModel.State.ConfigureAccessibilityMode -> AccessibilityHighContrastSelectorFragment::class.java to AccessibilityHighContrastSelectorFragment.Factory

                    is PaymentViewModel.State.Approved -> {
                        // Unlike cancel and failure, the completion sound is not gated on the
                        // terminal check. It is still only reached for integrated readers, because
                        // this branch sits inside the reader-info case.
                        AudioPlayerWrapper().playAudio(context, Sound.TRANSACTION_COMPLETE, true)
                        null
                    }

                    else -> null
                }
            }
            else -> null
        }
    }

    /**
     * The target is checked for the failed screen first, then the lookup keys on the previous
     * fragment and matches targets within it. A pair that is not listed gives a null id, so
     * nothing is inflated and null is returned.
     */
    override fun onCreateEnterTransition(
        context: Context,
        from: Class<out Fragment>?,
        to: Class<out Fragment>
    ): Transition? {
        val id = when {
            // Entering the failed screen uses its own transition whatever was shown before,
            // including when from is null.
            to == OnReaderPaymentFailedFragment::class.java -> {
                R.transition.payment_onreader_transaction_failed_enter
            }
            // A null from means nothing was shown before. Only PresentCardFragment and
            // InAppTippingFragment get an opening transition; any other first fragment returns
            // null.
            from == null -> when {
                to == PresentCardFragment::class.java -> R.transition.payment_onreader_present_card_enter_default
                to == InAppTippingFragment::class.java -> R.transition.payment_onreader_default_enter
                else -> null
            }
            // ConnectingToReaderFragment is never returned by this provider but can still be the
            // previous fragment. It is treated the same as having no previous fragment.
            from == ConnectingToReaderFragment::class.java -> when {
                to == PresentCardFragment::class.java -> R.transition.payment_onreader_present_card_enter_default
                to == InAppTippingFragment::class.java -> R.transition.payment_onreader_default_enter
                else -> null
            }
            from == InAppTippingFragment::class.java -> when {
                to == SpinnerFragment::class.java -> R.transition.payment_onreader_spinner_enter_default
                to == PresentCardFragment::class.java -> R.transition.payment_onreader_present_card_enter_default
                else -> null
            }
            from == SpinnerFragment::class.java -> when {
                to == InAppTippingFragment::class.java -> R.transition.payment_onreader_default_enter
                to == PresentCardFragment::class.java -> R.transition.payment_onreader_present_card_enter_default
                to == InsertFragment::class.java -> R.transition.payment_onreader_insert_card_enter_default
                to == AuthorizingFragment::class.java -> R.transition.payment_onreader_authorizing_enter_default
                to == RemoveCardFragment::class.java -> R.transition.payment_onreader_remove_card_enter_default
                else -> null
            }
            // Leaving PresentCardFragment mostly uses delayed or with-amount variants. For
            // example, PresentCardFragment to InsertFragment gives insert_card_enter_with_amount,
            // while SpinnerFragment to InsertFragment gives insert_card_enter_default.
            from == PresentCardFragment::class.java -> when {
                to == SpinnerFragment::class.java -> R.transition.payment_onreader_spinner_enter_delayed
                to == AccessibilityHighContrastSelectorFragment::class.java -> R.transition.payment_onreader_accesibility_enter
                to == InsertFragment::class.java -> R.transition.payment_onreader_insert_card_enter_with_amount
                to == OnReaderMessageFragment::class.java -> R.transition.payment_onreader_reader_message_enter_delayed
                to == WaitingCustomerConfirmation::class.java -> R.transition.payment_onreader_waiting_user_confirmation_enter_delayed
                to == AuthorizingFragment::class.java -> R.transition.payment_onreader_authorizing_enter_from_pulse
                to == RemoveCardFragment::class.java -> R.transition.payment_onreader_remove_card_enter_default
                else -> null
            }
            from == OnReaderMessageFragment::class.java -> when {
                to == AuthorizingFragment::class.java -> R.transition.payment_onreader_authorizing_enter_delayed
                to == InsertFragment::class.java -> R.transition.payment_onreader_insert_card_enter_default
                to == SpinnerFragment::class.java -> R.transition.payment_onreader_spinner_enter_delayed
                to == WaitingCustomerConfirmation::class.java -> R.transition.payment_onreader_waiting_user_confirmation_enter_delayed
                else -> null
            }
            from == InsertFragment::class.java -> when {
                to == AccessibilityHighContrastSelectorFragment::class.java -> R.transition.payment_onreader_accesibility_enter
                to == SpinnerFragment::class.java -> R.transition.payment_onreader_spinner_enter_delayed
                to == PresentCardFragment::class.java -> R.transition.payment_onreader_present_card_enter_with_amount
                to == RemoveCardFragment::class.java -> R.transition.payment_onreader_remove_card_enter_default
                else -> null
            }
            // After the accessibility selector, only the two card prompts get an enter transition;
            // returning to any other fragment inflates nothing.
            from == AccessibilityHighContrastSelectorFragment::class.java -> when {
                to == PresentCardFragment::class.java -> R.transition.payment_onreader_present_card_enter_default
                to == InsertFragment::class.java -> R.transition.payment_onreader_insert_card_enter_default
                else -> null
            }
            from == AuthorizingFragment::class.java -> when {
                to == SpinnerFragment::class.java -> R.transition.payment_onreader_spinner_enter_delayed
                to == PresentCardFragment::class.java -> R.transition.payment_onreader_present_card_enter_with_amount
                to == InsertFragment::class.java -> R.transition.payment_onreader_insert_card_enter_with_amount
                to == RemoveCardFragment::class.java -> R.transition.payment_onreader_remove_card_enter_default
                to == OnReaderMessageFragment::class.java -> R.transition.payment_onreader_reader_message_enter_delayed
                to == WaitingCustomerConfirmation::class.java -> R.transition.payment_onreader_waiting_user_confirmation_enter_delayed
                else -> null
            }
            // Any from not matched by a branch above, such as RemoveCardFragment or
            // OnReaderPaymentFailedFragment, falls to the final else. There only
            // RemoveCardFragment as the target gets a transition.
            from == WaitingCustomerConfirmation::class.java -> when {
                to == OnReaderMessageFragment::class.java -> R.transition.payment_onreader_reader_message_enter_delayed
                to == InsertFragment::class.java -> R.transition.payment_onreader_insert_card_enter_default
                to == SpinnerFragment::class.java -> R.transition.payment_onreader_spinner_enter_delayed
                to == AuthorizingFragment::class.java -> R.transition.payment_onreader_authorizing_enter_delayed
                else -> null
            }
            else -> if (to == RemoveCardFragment::class.java) R.transition.payment_onreader_remove_card_enter_default else null
        }
        // The resource is inflated only for a non-null id, so the caller gets a newly inflated
        // Transition on each call that finds one.
        return id?.let { TransitionInflater.from(context).inflateTransition(it) }
    }

    /**
     * Here to may be null as well as from. The target is checked before the previous fragment, so
     * the with-amount exits between the card prompts and authorizing win over the plain defaults.
     * For example, InsertFragment to PresentCardFragment gives insert_card_exit_with_amount, while
     * SpinnerFragment to PresentCardFragment falls to exit_default.
     */
    override fun onCreateExitTransition(
        context: Context,
        from: Class<out Fragment>?,
        to: Class<out Fragment>?
    ): Transition? {
        val id = when {
            // When entering one of these three fragments, any from that is not listed, including
            // null, still gets exit_default rather than no transition.
            to == PresentCardFragment::class.java -> when (from) {
                InsertFragment::class.java -> R.transition.payment_onreader_insert_card_exit_with_amount
                AuthorizingFragment::class.java -> R.transition.payment_onreader_authorizing_exit_with_amount
                else -> R.transition.payment_onreader_exit_default
            }
            to == InsertFragment::class.java -> when (from) {
                PresentCardFragment::class.java -> R.transition.payment_onreader_present_card_exit_with_amount
                AuthorizingFragment::class.java -> R.transition.payment_onreader_authorizing_exit_with_amount
                else -> R.transition.payment_onreader_exit_default
            }
            to == AuthorizingFragment::class.java -> when (from) {
                PresentCardFragment::class.java -> R.transition.payment_onreader_present_card_exit_with_amount
                InsertFragment::class.java -> R.transition.payment_onreader_insert_card_exit_with_amount
                else -> R.transition.payment_onreader_exit_default
            }
            // Leaving for the failed screen uses the error exit whatever was shown before, even
            // with a null from.
            to == OnReaderPaymentFailedFragment::class.java -> R.transition.payment_exit_to_error
            // The from-only branches are reached when to is null or a fragment not handled above,
            // and each listed fragment exits with the same default. A from not listed here, such
            // as ConnectingToReaderFragment, OnReaderPaymentFailedFragment or null, returns no
            // transition.
            from == SpinnerFragment::class.java -> R.transition.payment_onreader_exit_default
            from == PresentCardFragment::class.java -> R.transition.payment_onreader_exit_default
            from == AuthorizingFragment::class.java -> R.transition.payment_onreader_exit_default
            from == InsertFragment::class.java -> R.transition.payment_onreader_exit_default
            from == OnReaderMessageFragment::class.java -> R.transition.payment_onreader_exit_default
            from == WaitingCustomerConfirmation::class.java -> R.transition.payment_onreader_exit_default
            from == InAppTippingFragment::class.java -> R.transition.payment_onreader_exit_default
            from == AccessibilityHighContrastSelectorFragment::class.java -> R.transition.payment_onreader_exit_default
            from == RemoveCardFragment::class.java -> R.transition.payment_onreader_exit_default
            else -> null
        }
        // Inflation is skipped when no id matched, so the caller receives null.
        return id?.let { TransitionInflater.from(context).inflateTransition(it) }
    }
}
