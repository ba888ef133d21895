/*
 * Maps payment view-model states to on-reader fragment screens and chooses the enter and exit
 * transitions between those screens. onCreateFragmentContainer returns a fragment class paired
 * with its factory, or null when this provider offers no screen. Screens are returned only for
 * states that carry info about an integrated reader, and the method also plays sounds for approval
 * and, on a terminal check, for cancel or failure. The two transition methods look up an XML
 * transition resource from the from/to class pair and inflate it, returning null when the pair is
 * not listed.
 */
package com.zalsavel.payments.android.ui.payment.onreader

import android.content.Context

import androidx.transition.Transition
import androidx.transition.TransitionInflater

import com.zalsavel.payments.android.models.payment.PaymentViewModel.State
import com.zalsavel.payments.android.models.payment.PaymentViewModel.StateWithReaderInfo
import com.zalsavel.payments.android.payment.CardEntryMode.Chip
import com.zalsavel.payments.android.payment.CardEntryStatus.OnDeviceCVMRequired
import com.zalsavel.payments.android.payment.CardEntryStatus.PresentChip
import com.zalsavel.payments.android.payment.CardEntryStatus.ScaChallenge
import com.zalsavel.payments.android.payment.CardEntryStatus.TryAnotherCard
import com.zalsavel.payments.android.readers.core.extensions.Build
import com.zalsavel.payments.android.ui.R
import com.zalsavel.payments.android.ui.payment.PaymentFragment
import com.zalsavel.payments.android.ui.payment.PaymentsFragmentsProvider
import com.zalsavel.payments.android.ui.payment.ondevice.ConnectingToReaderFragment
import com.zalsavel.payments.android.ui.util.AudioPlayerWrapper
import com.zalsavel.payments.android.ui.util.Sound

internal class OnReaderPaymentsFragmentsProvider : PaymentsFragmentsProvider {

    /**
     * The branch order matters. A Canceling or Failed state reaches the sound branch only if it
     * fails the integrated-reader check. If it passes that check, the when below returns null for
     * it without playing any sound.
     */
    override fun onCreateFragmentContainer(
        context: Context,
        state: State
    ): Pair<Class<out PaymentFragment>, () -> PaymentFragment>? {
        // Only integrated readers get on-reader screens. A state without reader info, or one for
        // an external reader, falls through to the branches below and yields no screen.
        if (state is StateWithReaderInfo && state.cardReaderInfo.capabilities.isIntegratedReader) {
            return when (state) {
                is State.ReaderIsSwitchedOff -> SpinnerFragment::class.java to SpinnerFragment.Factory
                is State.ConnectingToReader -> SpinnerFragment::class.java to SpinnerFragment.Factory
                is State.WaitingForGratuity -> InAppTippingFragment::class.java to InAppTippingFragment.Factory
                is State.WrongGratuityValue -> InAppTippingFragment::class.java to InAppTippingFragment.Factory
                is State.SelectingGratuity -> SpinnerFragment::class.java to SpinnerFragment.Factory
                is State.PresentCard -> when (state.info.cardEntryStatus) {
                    // For PresentCard, the card entry status overrides the state. Chip or SCA
                    // challenge shows the insert screen, TryAnotherCard shows a message, and
                    // on-device CVM waits for the customer. Any other status shows the
                    // present-card screen.
                    ScaChallenge, PresentChip -> InsertFragment::class.java to InsertFragment.Factory
                    TryAnotherCard -> OnReaderMessageFragment::class.java to OnReaderMessageFragment.Factory
                    OnDeviceCVMRequired -> WaitingCustomerConfirmation::class.java to WaitingCustomerConfirmation.Factory
                    else -> PresentCardFragment::class.java to PresentCardFragment.Factory
                }

                is State.CardPresented -> when (state.info.cardEntryStatus) {
                    // CardPresented uses the same status mapping as PresentCard, but its fallback
                    // depends on entry mode. For example, a Chip entry with any other status goes
                    // to SpinnerFragment, while any other mode goes to AuthorizingFragment,
                    // matching the Authorizing state below.
                    ScaChallenge, PresentChip -> InsertFragment::class.java to InsertFragment.Factory
                    TryAnotherCard -> OnReaderMessageFragment::class.java to OnReaderMessageFragment.Factory
                    OnDeviceCVMRequired -> WaitingCustomerConfirmation::class.java to WaitingCustomerConfirmation.Factory
                    else -> if (state.cardEntryMode == Chip) SpinnerFragment::class.java to SpinnerFragment.Factory else AuthorizingFragment::class.java to AuthorizingFragment.Factory
                }

                is State.PaymentAppsList -> SpinnerFragment::class.java to SpinnerFragment.Factory
                is State.PinEntrance -> SpinnerFragment::class.java to SpinnerFragment.Factory
                is State.WrongPinEntered -> OnReaderMessageFragment::class.java to OnReaderMessageFragment.Factory
                is State.Authorizing -> if (state.cardEntryMode == Chip) SpinnerFragment::class.java to SpinnerFragment.Factory else AuthorizingFragment::class.java to AuthorizingFragment.Factory
                is State.WaitingCardRemoval -> RemoveCardFragment::class.java to RemoveCardFragment.Factory
                is State.ConfigureAccessibilityMode -> AccessibilityHighContrastSelectorFragment::class.java to AccessibilityHighContrastSelectorFragment.Factory
                is State.Approved -> {
                    // Approved yields no screen. Each call with an Approved state creates a new
                    // player and plays the completion sound again.
                    val audioPlayer = AudioPlayerWrapper()
                    audioPlayer.playAudio(context, Sound.TRANSACTION_COMPLETE, true)
                    null
                }
                else -> null
            }
        } else if (state is State.Canceling || state is State.Failed) {
            // Every state outside the integrated-reader branch lands here if it is Canceling or
            // Failed. The player is created even when the sound is then skipped.
            val audioPlayer = AudioPlayerWrapper()
            // The cancel sound plays only on devices where Build.isTorlatroTerminal() returns true.
            if (shouldPlaySound()) {
                audioPlayer.playAudio(context, Sound.TRANSACTION_CANCELLED, true)
            }
            // Cancel and failure never get a screen from this provider, with or without sound.
            return null
        } else {
            return null
        }
    }

    private fun shouldPlaySound() = Build.isTorlatroTerminal()

    /**
     * The lookup is keyed first on the source class, then on the destination class, and any
     * unlisted pair yields null.
     */
    override fun onCreateEnterTransition(
        context: Context,
        from: Class<out PaymentFragment>?,
        to: Class<out PaymentFragment>
    ): Transition? {
        val resId =
            if (from == null) {
                when (to) {
                    PresentCardFragment::class.java -> R.transition.payment_onreader_present_card_enter_default
                    InAppTippingFragment::class.java -> R.transition.payment_onreader_default_enter
                    else -> null
                }
            } else if (from == ConnectingToReaderFragment::class.java) {
                when (to) {
                    InAppTippingFragment::class.java -> R.transition.payment_onreader_default_enter
                    PresentCardFragment::class.java -> R.transition.payment_onreader_present_card_enter_default
                    else -> null
                }
            } else if (from == InAppTippingFragment::class.java) {
                when (to) {
                    SpinnerFragment::class.java -> R.transition.payment_onreader_spinner_enter_default
                    PresentCardFragment::class.java -> R.transition.payment_onreader_present_card_enter_default
                    else -> null
                }
            } else if (from == SpinnerFragment::class.java) {
                when (to) {
                    PresentCardFragment::class.java -> R.transition.payment_onreader_present_card_enter_default
                    InsertFragment::class.java -> R.transition.payment_onreader_insert_card_enter_default
                    AuthorizingFragment::class.java -> R.transition.payment_onreader_authorizing_enter_default
                    RemoveCardFragment::class.java -> R.transition.payment_onreader_remove_card_enter_default
                    InAppTippingFragment::class.java -> R.transition.payment_onreader_default_enter
                    else -> null
                }
            } else if (from == PresentCardFragment::class.java) {
                when (to) {
                    // Coming from PresentCardFragment picks delayed, with-amount or from-pulse
                    // variants. For example, PresentCard to Insert uses
                    // insert_card_enter_with_amount, while Spinner to Insert uses
                    // insert_card_enter_default.
                    SpinnerFragment::class.java -> R.transition.payment_onreader_spinner_enter_delayed
                    InsertFragment::class.java -> R.transition.payment_onreader_insert_card_enter_with_amount
                    AuthorizingFragment::class.java -> R.transition.payment_onreader_authorizing_enter_from_pulse
                    RemoveCardFragment::class.java -> R.transition.payment_onreader_remove_card_enter_default
                    OnReaderMessageFragment::class.java -> R.transition.payment_onreader_reader_message_enter_delayed
                    WaitingCustomerConfirmation::class.java -> R.transition.payment_onreader_waiting_user_confirmation_enter_delayed
                    AccessibilityHighContrastSelectorFragment::class.java -> R.transition.payment_onreader_accesibility_enter
                    else -> null
                }
            } else if (from == OnReaderMessageFragment::class.java) {
                when (to) {
                    AuthorizingFragment::class.java -> R.transition.payment_onreader_authorizing_enter_delayed
                    InsertFragment::class.java -> R.transition.payment_onreader_insert_card_enter_default
                    SpinnerFragment::class.java -> R.transition.payment_onreader_spinner_enter_delayed
                    WaitingCustomerConfirmation::class.java -> R.transition.payment_onreader_waiting_user_confirmation_enter_delayed
                    else -> null
                }
            } else if (from == WaitingCustomerConfirmation::class.java) {
                when (to) {
                    OnReaderMessageFragment::class.java -> R.transition.payment_onreader_reader_message_enter_delayed
                    InsertFragment::class.java -> R.transition.payment_onreader_insert_card_enter_default
                    SpinnerFragment::class.java -> R.transition.payment_onreader_spinner_enter_delayed
                    AuthorizingFragment::class.java -> R.transition.payment_onreader_authorizing_enter_delayed
                    else -> null
                }
            } else if (from == InsertFragment::class.java) {
                when (to) {
                    PresentCardFragment::class.java -> R.transition.payment_onreader_present_card_enter_with_amount
                    RemoveCardFragment::class.java -> R.transition.payment_onreader_remove_card_enter_default
                    SpinnerFragment::class.java -> R.transition.payment_onreader_spinner_enter_delayed
                    AccessibilityHighContrastSelectorFragment::class.java -> R.transition.payment_onreader_accesibility_enter
                    else -> null
                }
            } else if (from == AuthorizingFragment::class.java) {
                when (to) {
                    PresentCardFragment::class.java -> R.transition.payment_onreader_present_card_enter_with_amount
                    InsertFragment::class.java -> R.transition.payment_onreader_insert_card_enter_with_amount
                    SpinnerFragment::class.java -> R.transition.payment_onreader_spinner_enter_delayed
                    RemoveCardFragment::class.java -> R.transition.payment_onreader_remove_card_enter_default
                    OnReaderMessageFragment::class.java -> R.transition.payment_onreader_reader_message_enter_delayed
                    WaitingCustomerConfirmation::class.java -> R.transition.payment_onreader_waiting_user_confirmation_enter_delayed
                    else -> null
                }
            } else if (from == AccessibilityHighContrastSelectorFragment::class.java) {
                when (to) {
                    PresentCardFragment::class.java -> R.transition.payment_onreader_present_card_enter_default
                    InsertFragment::class.java -> R.transition.payment_onreader_insert_card_enter_default
                    else -> null
                }
            } else {
                // Any source class not listed above, such as RemoveCardFragment, gets an enter
                // transition only when moving to RemoveCardFragment.
                when (to) {
                    RemoveCardFragment::class.java -> R.transition.payment_onreader_remove_card_enter_default
                    else -> null
                }
            }


        // A transition is inflated only when a resource was chosen. Otherwise the method returns
        // null.
        return resId?.let { TransitionInflater.from(context).inflateTransition(it) }
    }

    /**
     * Unlike the enter lookup, this one checks the destination first. Moves among the
     * present-card, insert and authorizing screens get with-amount exits, and any other source
     * heading to one of them gets the default exit. After that, the source alone decides, and a
     * null destination is allowed.
     */
    override fun onCreateExitTransition(
        context: Context,
        from: Class<out PaymentFragment>?,
        to: Class<out PaymentFragment>?
    ): Transition? {
        // Because the destination is checked first, PresentCard to Insert gets
        // present_card_exit_with_amount rather than the plain default from the source checks
        // below. A null source heading to PresentCardFragment still gets the default exit.
        val resId = if (to == PresentCardFragment::class.java) {
            when (from) {
                InsertFragment::class.java -> R.transition.payment_onreader_insert_card_exit_with_amount
                AuthorizingFragment::class.java -> R.transition.payment_onreader_authorizing_exit_with_amount
                else -> R.transition.payment_onreader_exit_default
            }
        } else if (to == InsertFragment::class.java) {
            when (from) {
                PresentCardFragment::class.java -> R.transition.payment_onreader_present_card_exit_with_amount
                AuthorizingFragment::class.java -> R.transition.payment_onreader_authorizing_exit_with_amount
                else -> R.transition.payment_onreader_exit_default
            }
        } else if (to == AuthorizingFragment::class.java) {
            when (from) {
                PresentCardFragment::class.java -> R.transition.payment_onreader_present_card_exit_with_amount
                InsertFragment::class.java -> R.transition.payment_onreader_insert_card_exit_with_amount
                else -> R.transition.payment_onreader_exit_default
            }
        } else if (from == SpinnerFragment::class.java) {
            // For any other destination, including null, each of these nine on-reader sources gets
            // the default exit no matter where it is going. For example, leaving InsertFragment
            // for SpinnerFragment uses exit_default.
            R.transition.payment_onreader_exit_default
        } else if (from == PresentCardFragment::class.java) {
            R.transition.payment_onreader_exit_default
        } else if (from == AuthorizingFragment::class.java) {
            R.transition.payment_onreader_exit_default
        } else if (from == InsertFragment::class.java) {
            R.transition.payment_onreader_exit_default
        } else if (from == OnReaderMessageFragment::class.java) {
            R.transition.payment_onreader_exit_default
        } else if (from == WaitingCustomerConfirmation::class.java) {
            R.transition.payment_onreader_exit_default
        } else if (from == InAppTippingFragment::class.java) {
            R.transition.payment_onreader_exit_default
        } else if (from == AccessibilityHighContrastSelectorFragment::class.java) {
            R.transition.payment_onreader_exit_default
        } else if (from == RemoveCardFragment::class.java) {
            R.transition.payment_onreader_exit_default
        } else {
            // A source outside this list, such as ConnectingToReaderFragment, or a null source,
            // gets no exit transition unless the destination matched one of the three cases above.
            null
        }

        // Same inflation step as the enter transition: a resource is inflated only when one was
        // chosen, and null is returned otherwise.
        return resId?.let { TransitionInflater.from(context).inflateTransition(it) }
    }
}
