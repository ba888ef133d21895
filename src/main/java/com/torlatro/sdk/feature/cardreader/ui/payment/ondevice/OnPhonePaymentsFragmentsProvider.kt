/*
 * Maps each payment view model state to the screen that shows it, and picks the animations used
 * when one payment screen replaces another. A screen is a container: a pair of a class and a
 * factory that builds a fresh instance when invoked. States with no screen yield null. Enter
 * transitions are chosen by destination and then by source. Exit transitions are chosen by source
 * and then by destination, except that any move to the failure screen uses one fixed exit. The
 * provider keeps no state, so each method's result depends only on its arguments.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.ondevice

import android.content.Context
import android.net.Uri

import androidx.fragment.app.Fragment
import androidx.transition.Transition
import androidx.transition.TransitionInflater

import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.applink.toAppLinkReaderPairData
import com.torlatro.sdk.feature.cardreader.ui.payment.BluetoothEnableFragment
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentsFragmentsProvider
import com.torlatro.sdk.feature.cardreader.ui.readers.CardReadersActivity

/**
 * Has no fields, so one instance can answer calls for any number of screens and any order of
 * calls.
 */
internal class OnPhonePaymentsFragmentsProvider : PaymentsFragmentsProvider {

    /**
     * Several states deliberately share one screen, so moving between them yields the same class
     * each time. For example, ConnectingToReader, WaitingForReader and WakingUpReader all give
     * ConnectingToReaderFragment, and the three gratuity-entry states all give TippingFragment.
     * The context argument is not read here. Any state not listed falls to else and returns null
     * rather than throwing.
     */
    override fun onCreateFragmentContainer(
        context: Context,
        state: PaymentViewModel.State,
    ) = when (state) {
        is PaymentViewModel.State.BluetoothDisabled -> BluetoothEnableFragment::class.java to BluetoothEnableFragment.Factory
        is PaymentViewModel.State.ConnectingToReader -> ConnectingToReaderFragment::class.java to ConnectingToReaderFragment.Factory
        is PaymentViewModel.State.WaitingForReader -> ConnectingToReaderFragment::class.java to ConnectingToReaderFragment.Factory
        is PaymentViewModel.State.WakingUpReader -> ConnectingToReaderFragment::class.java to ConnectingToReaderFragment.Factory
        is PaymentViewModel.State.ReaderIsSwitchedOff -> PowerOnReaderFragment::class.java to PowerOnReaderFragment.Factory
        is PaymentViewModel.State.ConnectReader -> toFragmentContainer(state)
        is PaymentViewModel.State.WaitingForGratuity -> TippingFragment::class.java to TippingFragment.Factory
        is PaymentViewModel.State.GratuityNotSupported -> TippingNotSupportedFragment::class.java to TippingNotSupportedFragment.Factory
        is PaymentViewModel.State.SelectingGratuity -> TippingFragment::class.java to TippingFragment.Factory
        is PaymentViewModel.State.WrongGratuityValue -> TippingFragment::class.java to TippingFragment.Factory
        is PaymentViewModel.State.SelectInstallment -> InstallmentsFragment::class.java to InstallmentsFragment.Factory
        is PaymentViewModel.State.ReaderUpdating -> UpdatingReaderFragment::class.java to UpdatingReaderFragment.Factory
        is PaymentViewModel.State.UpdateFailed -> UpdatingReaderFragment::class.java to UpdatingReaderFragment.Factory
        is PaymentViewModel.State.ReaderRebooting -> UpdatingReaderFragment::class.java to UpdatingReaderFragment.Factory
        is PaymentViewModel.State.PresentCard -> PresentCardFragment::class.java to PresentCardFragment.Factory
        is PaymentViewModel.State.CardPresented -> PresentCardFragment::class.java to PresentCardFragment.Factory
        is PaymentViewModel.State.PaymentAppsList -> PresentCardFragment::class.java to PresentCardFragment.Factory
        is PaymentViewModel.State.Authorizing -> ProcessingFragment::class.java to ProcessingFragment.Factory
        is PaymentViewModel.State.PinEntrance -> PinFragment::class.java to PinFragment.Factory
        is PaymentViewModel.State.RequireSignature -> SignatureFragment::class.java to SignatureFragment.Factory
        is PaymentViewModel.State.Approved -> TransactionApprovedFragment::class.java to TransactionApprovedFragment.Factory
        is PaymentViewModel.State.Failed -> PaymentFailedFragment::class.java to PaymentFailedFragment.Factory
        else -> null
    }

    // A direct pair link opens reader pairing; a link that can't be parsed yields no container.
    private fun toFragmentContainer(connectReader: PaymentViewModel.State.ConnectReader): Pair<Class<out Fragment>, () -> Fragment>? =
        connectReader.directPairUri?.let { directPairUri ->
            val readerPairData = Uri.parse(directPairUri).toAppLinkReaderPairData() ?: return null
            // The lambda captures the parsed readerPairData, so every invocation builds a new
            // instance carrying the same pairing data. The `return null` above is a non-local
            // return from toFragmentContainer. It skips the elvis fallback below, so an
            // unparseable link never falls back to ConnectReaderFragment. Only a null
            // directPairUri reaches that fallback.
            CardReadersActivity::class.java to { CardReadersActivity.newInstance(readerPairData) }
        } ?: (ConnectReaderFragment::class.java to ConnectReaderFragment.Factory)

    /**
     * A null source means nothing was on screen before, and that case is decided before the
     * destination is looked at. Otherwise the outer when matches the destination class and the
     * inner when matches the source class. Any pair not listed gets payment_default_enter. For
     * example, from InstallmentsFragment to PresentCardFragment, the outer branch picks
     * PresentCardFragment and the inner branch yields payment_present_card_enter_full_screen.
     */
    override fun onCreateEnterTransition(
        context: Context,
        from: Class<out Fragment>?,
        to: Class<out Fragment>,
    ): Transition? = if (from == null) {
        // Every destination shares this one animation when it is the first screen shown.
        TransitionInflater.from(context).inflateTransition(R.transition.payment_enter_from_empty)
    } else {
        val res = when (to) {
            // Reader connection entered from PowerOnReaderFragment or PresentCardFragment shares
            // one animation. Any other source, such as TippingFragment, gets the default.
            ConnectReaderFragment::class.java -> when (from) {
                PowerOnReaderFragment::class.java -> R.transition.payment_connect_card_reader_enter
                PresentCardFragment::class.java -> R.transition.payment_connect_card_reader_enter
                else -> R.transition.payment_default_enter
            }
            // The Bluetooth rationale screen ignores its source and always uses the same enter
            // animation.
            BluetoothEnableFragment::class.java -> R.transition.payment_rationale_enter
            // All five listed sources share one animation here. Only an unlisted source, such as
            // ProcessingFragment, gets the default.
            InstallmentsFragment::class.java -> when (from) {
                ConnectingToReaderFragment::class.java -> R.transition.payment_installments_enter
                PowerOnReaderFragment::class.java -> R.transition.payment_installments_enter
                ConnectReaderFragment::class.java -> R.transition.payment_installments_enter
                TippingFragment::class.java -> R.transition.payment_installments_enter
                TippingNotSupportedFragment::class.java -> R.transition.payment_installments_enter
                else -> R.transition.payment_default_enter
            }
            // Unlike the installments branch, each listed source has its own variant here. Coming
            // from UpdatingReaderFragment picks the full-screen one.
            ConnectingToReaderFragment::class.java -> when (from) {
                PowerOnReaderFragment::class.java -> R.transition.payment_reconnect_enter
                UpdatingReaderFragment::class.java -> R.transition.payment_reconnect_enter_full_screen
                ConnectReaderFragment::class.java -> R.transition.payment_reconnect_enter_from_connect_reader
                TippingFragment::class.java -> R.transition.payment_reconnect_enter_from_tipping
                PresentCardFragment::class.java -> R.transition.payment_reconnect_enter_from_present_card
                else -> R.transition.payment_default_enter
            }
            // Only two sources are listed. Reaching power-on from any other screen, such as
            // PresentCardFragment, uses the default enter.
            PowerOnReaderFragment::class.java -> when (from) {
                ConnectingToReaderFragment::class.java -> R.transition.payment_power_on_enter
                ConnectReaderFragment::class.java -> R.transition.payment_power_on_enter_from_connect_reader
                else -> R.transition.payment_default_enter
            }
            // The three listed sources share a single animation. Arriving from SignatureFragment
            // or any other source gets the default.
            PinFragment::class.java -> when (from) {
                ConnectReaderFragment::class.java -> R.transition.payment_pin_enter
                PresentCardFragment::class.java -> R.transition.payment_pin_enter
                ProcessingFragment::class.java -> R.transition.payment_pin_enter
                else -> R.transition.payment_default_enter
            }
            // Eight sources are listed, and some share a resource. Both tipping screens use the
            // from-tipping variant, while InstallmentsFragment and UpdatingReaderFragment both use
            // the full-screen variant.
            PresentCardFragment::class.java -> when (from) {
                ConnectingToReaderFragment::class.java -> R.transition.payment_present_card_enter
                PowerOnReaderFragment::class.java -> R.transition.payment_present_card_enter
                ConnectReaderFragment::class.java -> R.transition.payment_present_card_enter_from_connect_reader
                TippingFragment::class.java -> R.transition.payment_present_card_enter_from_tipping
                TippingNotSupportedFragment::class.java -> R.transition.payment_present_card_enter_from_tipping
                InstallmentsFragment::class.java -> R.transition.payment_present_card_enter_full_screen
                UpdatingReaderFragment::class.java -> R.transition.payment_present_card_enter_full_screen
                ProcessingFragment::class.java -> R.transition.payment_present_card_enter_from_processing
                else -> R.transition.payment_default_enter
            }
            // ConnectReaderFragment, InstallmentsFragment and PinFragment map to the full-screen
            // variant. The other five listed sources map to the regular processing enter.
            ProcessingFragment::class.java -> when (from) {
                ConnectingToReaderFragment::class.java -> R.transition.payment_processing_enter
                PowerOnReaderFragment::class.java -> R.transition.payment_processing_enter
                ConnectReaderFragment::class.java -> R.transition.payment_processing_enter_full_screen
                InstallmentsFragment::class.java -> R.transition.payment_processing_enter_full_screen
                TippingFragment::class.java -> R.transition.payment_processing_enter
                TippingNotSupportedFragment::class.java -> R.transition.payment_processing_enter
                PinFragment::class.java -> R.transition.payment_processing_enter_full_screen
                PresentCardFragment::class.java -> R.transition.payment_processing_enter
                else -> R.transition.payment_default_enter
            }
            // The updating screen ignores its source, whether it comes from a connection screen or
            // anything else.
            UpdatingReaderFragment::class.java -> R.transition.payment_updating_enter
            // Only UpdatingReaderFragment picks the full-screen variant. The three
            // connection-related sources share the regular tipping enter.
            TippingFragment::class.java -> when (from) {
                ConnectingToReaderFragment::class.java -> R.transition.payment_tipping_enter
                PowerOnReaderFragment::class.java -> R.transition.payment_tipping_enter
                ConnectReaderFragment::class.java -> R.transition.payment_tipping_enter
                UpdatingReaderFragment::class.java -> R.transition.payment_tipping_enter_full_screen
                else -> R.transition.payment_default_enter
            }
            // This mirrors the TippingFragment branch source for source, with its own resources.
            TippingNotSupportedFragment::class.java -> when (from) {
                ConnectingToReaderFragment::class.java -> R.transition.payment_tipping_not_supported_enter
                PowerOnReaderFragment::class.java -> R.transition.payment_tipping_not_supported_enter
                ConnectReaderFragment::class.java -> R.transition.payment_tipping_not_supported_enter
                UpdatingReaderFragment::class.java -> R.transition.payment_tipping_not_supported_enter_full_screen
                else -> R.transition.payment_default_enter
            }
            // Only ConnectReaderFragment and ProcessingFragment are listed. A signature screen
            // reached from anywhere else gets the default enter.
            SignatureFragment::class.java -> when (from) {
                ConnectReaderFragment::class.java -> R.transition.payment_signature_enter
                ProcessingFragment::class.java -> R.transition.payment_signature_enter
                else -> R.transition.payment_default_enter
            }
            // Both result screens use one fixed animation whatever screen preceded them.
            TransactionApprovedFragment::class.java -> R.transition.payment_transaction_approved_enter
            PaymentFailedFragment::class.java -> R.transition.payment_transaction_failed_enter
            else -> R.transition.payment_default_enter
        }
        // The transition is inflated anew on every call, and nothing is cached in this class.
        TransitionInflater.from(context).inflateTransition(res)
    }

    /**
     * Both classes may be null. Unlike enter, there is no special case for a null destination. A
     * null destination fails every destination match and so falls to the inner else branches. A
     * null source matches no class in the source when and gets payment_default_exit.
     */
    override fun onCreateExitTransition(
        context: Context,
        from: Class<out Fragment>?,
        to: Class<out Fragment>?,
    ): Transition? = when (to) {
        // This check runs before the source is examined, so it overrides every source-specific
        // exit below. SignatureFragment is one example: it exits to the failure screen with
        // payment_exit_to_error, not its usual animation.
        PaymentFailedFragment::class.java -> {
            TransitionInflater.from(context).inflateTransition(R.transition.payment_exit_to_error)
        }
        else -> {
            // Sources listed without an inner when ignore the destination entirely. For those, the
            // only destination that changes the result is PaymentFailedFragment, which is handled
            // above.
            val res = when (from) {
                ConnectReaderFragment::class.java -> R.transition.payment_connect_card_reader_exit
                BluetoothEnableFragment::class.java -> R.transition.payment_rationale_exit
                InstallmentsFragment::class.java -> R.transition.payment_installments_exit
                // InstallmentsFragment and UpdatingReaderFragment get the full-screen variant.
                // This matches the full-screen enter that UpdatingReaderFragment uses when it
                // comes back to ConnectingToReaderFragment.
                ConnectingToReaderFragment::class.java -> when (to) {
                    PowerOnReaderFragment::class.java -> R.transition.payment_reconnect_exit
                    TippingFragment::class.java -> R.transition.payment_reconnect_exit
                    PresentCardFragment::class.java -> R.transition.payment_reconnect_exit
                    InstallmentsFragment::class.java -> R.transition.payment_reconnect_exit_full_screen
                    UpdatingReaderFragment::class.java -> R.transition.payment_reconnect_exit_full_screen
                    else -> R.transition.payment_default_exit
                }
                // For example, from PowerOnReaderFragment to InstallmentsFragment yields
                // payment_power_on_exit_full_screen here. The enter side for the same pair yields
                // payment_installments_enter.
                PowerOnReaderFragment::class.java -> when (to) {
                    ConnectingToReaderFragment::class.java -> R.transition.payment_power_on_exit
                    TippingFragment::class.java -> R.transition.payment_power_on_exit
                    TippingNotSupportedFragment::class.java -> R.transition.payment_power_on_exit
                    PresentCardFragment::class.java -> R.transition.payment_power_on_exit
                    ConnectReaderFragment::class.java -> R.transition.payment_power_on_exit_to_connect_reader
                    InstallmentsFragment::class.java -> R.transition.payment_power_on_exit_full_screen
                    UpdatingReaderFragment::class.java -> R.transition.payment_power_on_exit_full_screen
                    else -> R.transition.payment_default_exit
                }
                PinFragment::class.java -> R.transition.payment_pin_exit
                // Three destinations share the regular exit. Only ConnectingToReaderFragment has a
                // separate variant.
                PresentCardFragment::class.java -> when (to) {
                    ProcessingFragment::class.java -> R.transition.payment_present_card_exit
                    PinFragment::class.java -> R.transition.payment_present_card_exit
                    ConnectReaderFragment::class.java -> R.transition.payment_present_card_exit
                    ConnectingToReaderFragment::class.java -> R.transition.payment_present_card_exit_to_reconnect
                    else -> R.transition.payment_default_exit
                }
                // Moving to SignatureFragment has its own exit. PinFragment and
                // PresentCardFragment share one, and every other destination gets the default.
                ProcessingFragment::class.java -> when (to) {
                    PinFragment::class.java -> R.transition.payment_processing_exit
                    PresentCardFragment::class.java -> R.transition.payment_processing_exit
                    SignatureFragment::class.java -> R.transition.payment_processing_exit_to_signature
                    else -> R.transition.payment_default_exit
                }
                UpdatingReaderFragment::class.java -> R.transition.payment_updating_exit
                // InstallmentsFragment picks the full-screen variant, in line with the full-screen
                // enter InstallmentsFragment does not use for tipping sources. Unlisted
                // destinations, such as ProcessingFragment, get the default.
                TippingFragment::class.java -> when (to) {
                    PresentCardFragment::class.java -> R.transition.payment_tipping_exit
                    InstallmentsFragment::class.java -> R.transition.payment_tipping_exit_full_screen
                    ConnectingToReaderFragment::class.java -> R.transition.payment_tipping_exit
                    else -> R.transition.payment_default_exit
                }
                TippingNotSupportedFragment::class.java -> when (to) {
                    PresentCardFragment::class.java -> R.transition.payment_tipping_not_supported_exit
                    ConnectingToReaderFragment::class.java -> R.transition.payment_tipping_not_supported_exit
                    InstallmentsFragment::class.java -> R.transition.payment_tipping_not_supported_exit_full_screen
                    else -> R.transition.payment_default_exit
                }
                // Leaving the signature screen always uses this animation, unless the destination
                // is PaymentFailedFragment.
                SignatureFragment::class.java -> R.transition.payment_exit_to_remove_card
                else -> R.transition.payment_default_exit
            }
            TransitionInflater.from(context).inflateTransition(res)
        }
    }
}
