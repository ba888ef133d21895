/*
 * Defines the reader contract and the closed set of states the reader moves through: transport,
 * pairing and key checks, configuration, idle, each step of a payment, sleep and software update.
 * Each state is an immutable value holding what the following step needs, in most cases the reader
 * info, stats and configuration plus the current transaction. Many states also implement
 * interfaces from the payment, configuration and update components, which lets those components
 * recognise and read a state without knowing this reader's types. None is a data class, so there
 * is no copy(): a reducer passes every field on by hand, and two state instances are equal only if
 * they are the same object. States that implement ReaderState.InTransaction or
 * ReaderState.Updating directly make the stay-awake monitor hold its wake lock. Any other state
 * makes it release the lock.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.GratuityManager
import com.torlatro.sdk.feature.cardreader.payment.GratuityValueError
import com.torlatro.sdk.feature.cardreader.payment.InstallmentManager
import com.torlatro.sdk.feature.cardreader.payment.InstallmentOption
import com.torlatro.sdk.feature.cardreader.payment.MerchantInfo
import com.torlatro.sdk.feature.cardreader.payment.PaymentMethod
import com.torlatro.sdk.feature.cardreader.payment.RemoveCardCommand
import com.torlatro.sdk.feature.cardreader.payment.RemoveCardState
import com.torlatro.sdk.feature.cardreader.payment.Signature
import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedPayload
import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerState
import com.torlatro.sdk.feature.cardreader.payment.TransactionConfig
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.payment.TransactionSignatureCollectorState
import com.torlatro.sdk.feature.cardreader.payment.TransactionsInitializer
import com.torlatro.sdk.feature.cardreader.payment.PaymentCanceledMessageState
import com.torlatro.sdk.feature.cardreader.payment.ThankYouMessageState
import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedMessageState
import com.torlatro.sdk.feature.cardreader.payment.network.TransactionDeclinedPayload
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherStates
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsTransactionsInitializer
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.TransactionPaymentMessagesManager
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurator
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderStats
import com.torlatro.sdk.feature.cardreader.readers.core.NamedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.PinByPassSupported
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderError
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderStates
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import com.torlatro.sdk.feature.tipping.core.v3.TippingCompletedEvent
import com.torlatro.sdk.feature.tipping.core.v3.TippingEvent
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagError
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagMethod
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagOptionNumber
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagScreen
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagStyle

/**
 * A Datecs card reader (V1, V2 or V3): a [Reader] whose state is one of [State]. Each reader class
 * moves between these states in its own reducers; the payment side reads them through the
 * [ReaderState] and [TransactionReaderStates] interfaces they implement.
 */
internal interface DatecsReader : Reader {

    /**
     * The states of a Datecs reader. Each one carries what the reader knows at that step, so a
     * reducer builds the next state from the current one.
     */
    sealed class State : ReaderState {
        /**
         * Implements both InTransaction and the approved-message interface. The approved-message
         * side can read it, and the device is kept awake while it lasts.
         */
        class ApprovedMessageShown(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val payload: TransactionApprovedPayload,
        ) : State(), ReaderState.InTransaction, TransactionApprovedMessageState.ApprovedMessageShown

        /**
         * Carries no reader info, so a step out of this state cannot build on earlier data. As a
         * plain ReaderState it releases the stay-awake lock.
         */
        object AttachedToTransport : State(), ReaderState

        /**
         * A single shared object, so every reader in its initial state holds the same instance and
         * an `is` check or identity check both match it.
         */
        object Initial : State(), ReaderState.Initial

        /**
         * Holds only the wake-up byte chain. The array is a plain reference, so changing it after
         * construction changes what this state carries.
         */
        class AwaitingAwake(
            val wakeUpChain: ByteArray,
        ) : State(), ReaderState

        /**
         * Holds the same gratuity request fields as GratuityTypeNotSupported plus the failure
         * reason, so the next state can be built from this one alone.
         */
        class CancelGratuityRequested(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            val transaction: TransactionInfo,
            val requestType: GratuityRequestType,
            val maxPercentage: Int,
            val allowCents: Boolean,
            val reason: TransactionFailureReason,
        ) : State(), ReaderState.InTransaction

        /**
         * Same fields as CancelGratuityRequested. Moving from one to the other passes every field
         * on unchanged, and only the class records how far the cancel has gone.
         */
        class CancelingGratuity(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            val transaction: TransactionInfo,
            val requestType: GratuityRequestType,
            val maxPercentage: Int,
            val allowCents: Boolean,
            val reason: TransactionFailureReason,
        ) : State(), ReaderState.InTransaction

        /**
         * transactionConfig is a plain field here, not an override, so it is not part of the
         * card-removed interface and only this reader's code reads it.
         */
        class CardIsRemoved(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            val transactionConfig: TransactionConfig,
            override val payload: TransactionApprovedPayload,
        ) : State(), RemoveCardState.CardIsRemoved

        /**
         * Unlike CardIsRemoved, transactionConfig is an override here, so the card-status
         * interface exposes it together with the approved payload.
         */
        class CardPresentStatus(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val payload: TransactionApprovedPayload,
        ) : State(), RemoveCardState.CardStatus

        /**
         * The three check-value outcomes and DisplayingCheckValue carry no data. The result of the
         * check is known only from which object the state is.
         */
        object CheckValueConfirmed : State(), ReaderState

        object CheckValueRejected : State(), ReaderState

        object CheckValueTimeout : State(), ReaderState

        /**
         * configurationContext is not an override, so the configurator's batch interface exposes
         * only info, commands, results and context.
         */
        class ConfigurationBatch(
            override val info: CardReaderInfo,
            val configurationContext: ReaderConfigurator.ConfigurationContext,
            override val commands: List<ParametrisedCommand>,
            override val results: List<ByteArray>,
            override val context: String,
        ) : State(), ReaderConfigurator.State.Batch

        /**
         * Holds what configuration gathered (named commands, software update and PIN bypass
         * support) but no stats or ReaderConfiguration yet. Those first appear together in
         * Configured.
         */
        class ConfigurationCommunicationFinished(
            override val info: CardReaderInfo,
            override val namedCommands: Map<String, NamedCommand>,
            override val softwareUpdate: ReaderSoftwareUpdate,
            override val pinByPassSupport: PinByPassSupported,
        ) : State(), ReaderConfigurator.State.CommunicationFinished

        /**
         * Both failure states report as ReaderState.Configuring. Code that only checks for
         * Configuring therefore still sees a failing reader as configuring.
         */
        class ConfigurationFailed(
            override val info: CardReaderInfo,
            val error: ReaderConfigurator.Error,
        ) : State(), ReaderState.Configuring

        /**
         * Same as ConfigurationFailed plus a message string. Only the class tells the two failure
         * steps apart.
         */
        class ConfigurationFailing(
            override val info: CardReaderInfo,
            val error: ReaderConfigurator.Error,
            val message: String,
        ) : State(), ReaderState.Configuring

        /**
         * Carries results and context but no command list, unlike ConfigurationBatch.
         */
        class ConfigurationResult(
            override val info: CardReaderInfo,
            override val configurationContext: ReaderConfigurator.ConfigurationContext,
            override val results: List<ByteArray>,
            override val context: String,
        ) : State(), ReaderConfigurator.State.BatchResult

        class ConfigurationStarted(
            override val info: CardReaderInfo,
            override val configurationContext: ReaderConfigurator.ConfigurationContext,
        ) : State(), ReaderConfigurator.State.Started

        /**
         * Implements only ReaderState.Configuring, not the configurator's Started interface. The
         * configurator therefore does not treat it as started, and the message and context are
         * plain fields.
         */
        class ConfigurationStarting(
            override val info: CardReaderInfo,
            val message: String,
            val configurationContext: ReaderConfigurator.ConfigurationContext,
        ) : State(), ReaderState.Configuring

        /**
         * The first state holding info, stats and configuration together. These three fields are
         * passed on by almost every later state.
         */
        class Configured(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
        ) : State(), ReaderState.Configured

        /**
         * Carries only raw bytes, like NonceShared. As plain ReaderState values both release the
         * stay-awake lock.
         */
        class ConfirmShared(
            val bytes: ByteArray,
        ) : State(), ReaderState

        object Connecting : State(), ReaderState.Connecting

        /**
         * The state the sleep monitor watches. Entering it schedules CheckSleep after 30 seconds,
         * and any following state cancels that check.
         */
        object DeepSleep : State(), ReaderState

        object Disconnected : State(), ReaderState.Disconnected

        object Disconnecting : State(), ReaderState.Disconnecting

        /**
         * readerPrompt defaults to null and isFastContactlessTx to false. A caller that omits both
         * builds a state with no prompt that is not marked fast contactless.
         */
        class DisplayApprovedMessage(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            val transaction: TransactionInfo,
            val transactionConfig: TransactionConfig,
            val payload: TransactionApprovedPayload,
            val message: String,
            val readerPrompt: ReaderPrompt? = null,
            val isFastContactlessTx: Boolean = false,
        ) : State(), ReaderState.InTransaction

        /**
         * Plain ReaderState, so the stay-awake lock is released while the check value is on
         * display.
         */
        object DisplayingCheckValue : State(), ReaderState

        object FallingInSleep : State(), ReaderState.FallingInSleep

        /**
         * Implements the descriptors fetcher's batch interface. All six fields are overrides, so
         * the fetcher reads the commands and results directly.
         */
        class FetchDescriptorsBatch(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val commands: List<ParametrisedCommand>,
            override val results: List<ByteArray>,
        ) : State(), DatecsDescriptorsFetcherStates.Batch

        /**
         * Ends descriptor fetching with a failure reason that the fetcher's canceled interface
         * exposes.
         */
        class FetchDescriptorsCanceled(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val reason: TransactionFailureReason,
        ) : State(), DatecsDescriptorsFetcherStates.Canceled

        /**
         * Plain ReaderState with plain fields. Descriptor fetching for an update is not Updating,
         * so the stay-awake lock is released during it.
         */
        class FetchUpdateDescriptors(
            val info: CardReaderInfo,
            val configuration: ReaderConfiguration,
        ) : State(), ReaderState

        /**
         * Same base fields as FetchUpdateDescriptors plus the batch lists and context. It is also
         * plain ReaderState, so it does not hold the wake lock.
         */
        class FetchUpdateDescriptorsBatch(
            val info: CardReaderInfo,
            val configuration: ReaderConfiguration,
            val commands: List<ParametrisedCommand>,
            val results: List<ByteArray>,
            val context: String,
        ) : State(), ReaderState

        /**
         * Fields are plain, not overrides. While battery stats are fetched, the reader reports
         * neither Ready nor InTransaction.
         */
        class FetchingBatteryStats(
            val info: CardReaderInfo,
            val configuration: ReaderConfiguration,
            val stats: CardReaderStats,
        ) : State(), ReaderState

        /**
         * Same fields and interface as FetchingBatteryStats. Only the class says which stats are
         * being fetched.
         */
        class FetchingCardPresenceStats(
            val info: CardReaderInfo,
            val configuration: ReaderConfiguration,
            val stats: CardReaderStats,
        ) : State(), ReaderState

        /**
         * Keeps the request type and the gratuity error but not maxPercentage or allowCents.
         */
        class GratuityErrorMessageShown(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            val transaction: TransactionInfo,
            val requestType: GratuityRequestType,
            val error: GratuityValueError,
        ) : State(), ReaderState.InTransaction

        /**
         * Implements InTransaction and the gratuity manager's provided interface. The default
         * event is built from gratuity at construction. For example, gratuity 150 with no event
         * passed yields an event of 150 with method, screen and style Unknown and option
         * NotSelect.
         */
        class GratuityProvided(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val requestType: GratuityRequestType,
            override val maxPercentage: Int,
            override val allowCents: Boolean,
            override val gratuity: Long,
            override val status: GratuityManager.GratuityStatus,
            // A V1 or V2 reader tells no tipping event: its amount, with tags unknown, stands for one.
            override val tippingCompletedEvent: TippingCompletedEvent = TippingCompletedEvent(gratuity,
                TippingEventTagMethod.Unknown, TippingEventTagScreen.Unknown, TippingEventTagStyle.Unknown, TippingEventTagOptionNumber.NotSelect),
        ) : State(), ReaderState.InTransaction, GratuityManager.State.GratuityProvided

        /**
         * Holds the gratuity request without a command or tipping event. Only the class records
         * that the request type was refused.
         */
        class GratuityTypeNotSupported(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            val transaction: TransactionInfo,
            val requestType: GratuityRequestType,
            val maxPercentage: Int,
            val allowCents: Boolean,
        ) : State(), ReaderState.InTransaction

        /**
         * Exposes the fetched descriptors through TransactionReaderStates.HasDescriptors. It does
         * not implement InTransaction directly.
         */
        class HasDescriptors(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val descriptors: List<ByteArray>,
        ) : State(), TransactionReaderStates.HasDescriptors

        /**
         * Holds only the base fields and the transaction, which presumably carries the final
         * amount the payment side reads through HasFinalAmount.
         */
        class HasFinalAmount(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
        ) : State(), TransactionReaderStates.HasFinalAmount

        /**
         * tippingCompletedEvent is nullable and defaults to null. Unlike GratuityProvided, no
         * event is built from an amount here.
         */
        class HasGratuityValue(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val tippingCompletedEvent: TippingCompletedEvent? = null,
        ) : State(), ReaderState.InTransaction, GratuityManager.State.HasGratuityValue

        /**
         * Implements only the installment manager's interface, with the chosen option as an
         * override.
         */
        class InstallmentSelected(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val option: InstallmentOption,
        ) : State(), InstallmentManager.State.InstallmentSelected

        object Invalid : State(), ReaderState.Invalid

        /**
         * Plain ReaderState with no data. Like Unauthorized and the pairing outcome objects, only
         * the object itself tells the result.
         */
        object InvalidKey : State(), ReaderState

        class NonceShared(
            val bytes: ByteArray,
        ) : State(), ReaderState

        /**
         * Carries only reader info. Stats and configuration do not exist until configuration
         * completes.
         */
        class NotConfigured(
            override val info: CardReaderInfo,
        ) : State(), ReaderState.NotConfigured

        /**
         * Shares the PIN entrance interface with PinEntrance. This variant carries
         * transactionConfig where the other carries descriptors and context.
         */
        class OnlinePinEntrance(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val digits: Int,
            val transactionConfig: TransactionConfig,
        ) : State(), TransactionReaderStates.PinEntrance

        /**
         * Same fields as OnlinePinEntrance. This class and the one below differ only in which side
         * cancelled, which only the class records.
         */
        class OnlinePinEntranceCanceledByApp(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            val transaction: TransactionInfo,
            val digits: Int,
            val transactionConfig: TransactionConfig,
        ) : State(), ReaderState.InTransaction

        /**
         * Same fields as OnlinePinEntranceCanceledByApp, with the reader as the cancelling side.
         */
        class OnlinePinEntranceCanceledByReader(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            val transaction: TransactionInfo,
            val digits: Int,
            val transactionConfig: TransactionConfig,
        ) : State(), ReaderState.InTransaction

        object PairingFailed : State(), ReaderState

        object PairingFinished : State(), ReaderState

        /**
         * Holds the encryption byte and the pairing data. Both are passed as given.
         */
        class PairingStarted(
            val encryption: Byte,
            val data: ByteArray,
        ) : State(), ReaderState

        /**
         * Implements InTransaction and the payment-canceled message interface, and exposes the
         * failure reason through it.
         */
        class PaymentCanceledMessageShown(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val reason: TransactionFailureReason,
        ) : State(), ReaderState.InTransaction, PaymentCanceledMessageState.PaymentCanceledMessageShown

        /**
         * Both PIN entrance variants expose digits through the shared interface. descriptors and
         * context are plain fields for this reader's own steps.
         */
        class PinEntrance(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val digits: Int,
            val descriptors: List<ByteArray>,
            val context: String,
        ) : State(), TransactionReaderStates.PinEntrance

        /**
         * Same fields as PinEntrance. This cancel state and the one below differ only in class.
         */
        class PinEntranceCanceledByApp(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            val transaction: TransactionInfo,
            val digits: Int,
            val descriptors: List<ByteArray>,
            val context: String,
        ) : State(), ReaderState.InTransaction

        class PinEntranceCanceledByReader(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            val transaction: TransactionInfo,
            val digits: Int,
            val descriptors: List<ByteArray>,
            val context: String,
        ) : State(), ReaderState.InTransaction

        /**
         * The only state in this set that implements TransactionReaderStates.ReadyForTransaction
         * as well as ReaderState.Ready.
         */
        class Ready(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
        ) : State(), ReaderState.Ready, TransactionReaderStates.ReadyForTransaction

        /**
         * Exposes the approved payload and transactionConfig through the remove-card interface.
         */
        class RemoveCardMessageShown(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val payload: TransactionApprovedPayload,
        ) : State(), RemoveCardState.RemoveCardMessageShown

        /**
         * displayTextErrorStatus is nullable, so a reset can be built with no status at all.
         */
        class Resetting(
            val displayTextErrorStatus: Int?,
        ) : State(), ReaderState

        /**
         * Implements the approved-message interface but not InTransaction directly.
         */
        class ShowingApprovedMessage(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val payload: TransactionApprovedPayload,
        ) : State(), TransactionApprovedMessageState.ShowingApprovedMessage

        /**
         * failure and readerPrompt default to null, so a gratuity error can be shown without a
         * failure reason or a prompt.
         */
        class ShowingGratuityErrorMessage(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            val transaction: TransactionInfo,
            val requestType: GratuityRequestType,
            val maxPercentage: Int,
            val allowCents: Boolean,
            val error: GratuityValueError,
            val message: String,
            val failure: TransactionFailureReason? = null,
            val readerPrompt: ReaderPrompt? = null,
        ) : State(), ReaderState.InTransaction

        /**
         * Holds the message text and an optional prompt beside the failure reason. It implements
         * InTransaction directly, so the device stays awake while the message shows.
         */
        class ShowingPaymentCanceledMessage(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            val transaction: TransactionInfo,
            val reason: TransactionFailureReason,
            val message: String,
            val readerPrompt: ReaderPrompt? = null,
        ) : State(), ReaderState.InTransaction

        /**
         * The showing step keeps its fields plain and implements InTransaction. The shown step
         * below exposes the same data through the remove-card interface.
         */
        class ShowingRemoveCardApprovedWithTip(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            val transaction: TransactionInfo,
            val transactionConfig: TransactionConfig,
            val payload: TransactionApprovedPayload,
            val command: RemoveCardCommand.ShowRemoveCardMessage,
        ) : State(), ReaderState.InTransaction

        /**
         * Implements TransactionReaderStates.RemoveCard and keeps the remove-card command as a
         * plain field.
         */
        class ShowingRemoveCardMessage(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val payload: TransactionApprovedPayload,
            val command: RemoveCardCommand.ShowRemoveCardMessage,
        ) : State(), TransactionReaderStates.RemoveCard

        /**
         * Holds the message and an optional prompt. ThankYouMessageShown later drops both and
         * keeps the payload.
         */
        class ShowingThankYouMessage(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            val transaction: TransactionInfo,
            val transactionConfig: TransactionConfig,
            val payload: TransactionApprovedPayload,
            val message: String,
            val readerPrompt: ReaderPrompt? = null,
        ) : State(), ReaderState.InTransaction

        /**
         * readerPrompt is nullable with no default, so every construction must pass it, even as
         * null.
         */
        class ShowingTippingAmountError(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            val transaction: TransactionInfo,
            val requestType: GratuityRequestType,
            val maxPercentage: Int,
            val allowCents: Boolean,
            val error: GratuityValueError,
            val message: String,
            val command: CroneCommand,
            val readerPrompt: ReaderPrompt?,
        ) : State(), ReaderState.InTransaction

        /**
         * failure is nullable with no default, so callers must pass it explicitly, while
         * readerPrompt may be left out.
         */
        class ShowingWaitingForInstallmentMessage(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            val transaction: TransactionInfo,
            val options: List<InstallmentOption>,
            val message: String,
            val failure: TransactionFailureReason?,
            val readerPrompt: ReaderPrompt? = null,
        ) : State(), ReaderState.InTransaction

        /**
         * Same fields as ShowingRemoveCardApprovedWithTip, but here the transaction data is
         * exposed through the remove-card interface.
         */
        class ShownRemoveCardApprovedWithTip(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val payload: TransactionApprovedPayload,
            val command: RemoveCardCommand.ShowRemoveCardMessage,
        ) : State(), RemoveCardState.ShownRemoveCardApprovedWithTip

        /**
         * merchantInfo and payload are plain fields, so the signature collector's canceled
         * interface sees neither.
         */
        class SignatureCanceled(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            val merchantInfo: MerchantInfo,
            val payload: TransactionApprovedPayload,
        ) : State(), TransactionSignatureCollectorState.Canceled

        /**
         * Unlike SignatureCanceled, payload is an override here, alongside the signature and the
         * detached flag.
         */
        class SignatureCollected(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            val merchantInfo: MerchantInfo,
            override val payload: TransactionApprovedPayload,
            override val signature: Signature,
            override val isDetachedFromReader: Boolean,
        ) : State(), TransactionSignatureCollectorState.Collected

        /**
         * Holds the message and an optional prompt shown while collecting. merchantInfo and
         * payload remain plain fields.
         */
        class SignatureCollecting(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            val merchantInfo: MerchantInfo,
            val payload: TransactionApprovedPayload,
            val message: String,
            val readerPrompt: ReaderPrompt? = null,
        ) : State(), TransactionSignatureCollectorState.Collecting

        /**
         * Carries only the cn value bytes. WakingUp carries the same field, which lets one be
         * built from the other.
         */
        class Sleeping(
            val cnValue: ByteArray,
        ) : State(), ReaderState.Sleeping

        /**
         * nextState is typed ReaderState rather than State, so nothing in the type limits it to
         * this reader's states. As a plain ReaderState this step releases the stay-awake lock,
         * even inside a payment.
         */
        class SwitchingBrightness(
            val level: Byte,
            val nextState: ReaderState,
        ) : State(), ReaderState

        /**
         * Fields are plain and the state is plain ReaderState. While switching, the reader reports
         * neither Ready nor InTransaction.
         */
        class SwitchingToReady(
            val info: CardReaderInfo,
            val stats: CardReaderStats,
            val configuration: ReaderConfiguration,
            val message: String,
            val readerPrompt: ReaderPrompt? = null,
        ) : State(), ReaderState

        /**
         * Not Updating, so the stay-awake lock is released until a later update state is reached.
         */
        class SwitchingToUpdating(
            val info: CardReaderInfo,
            val stats: CardReaderStats,
            val configuration: ReaderConfiguration,
            val message: String,
            val readerPrompt: ReaderPrompt? = null,
        ) : State(), ReaderState

        /**
         * Same fields as SwitchingToReady. Only the class names the target screen.
         */
        class SwitchingToWaitingForAmount(
            val info: CardReaderInfo,
            val stats: CardReaderStats,
            val configuration: ReaderConfiguration,
            val message: String,
            val readerPrompt: ReaderPrompt? = null,
        ) : State(), ReaderState

        /**
         * transactionConfig is a plain field, while the payload is exposed through the thank-you
         * message interface.
         */
        class ThankYouMessageShown(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            val transactionConfig: TransactionConfig,
            override val payload: TransactionApprovedPayload,
        ) : State(), ReaderState.InTransaction, ThankYouMessageState.ThankYouMessageShown

        /**
         * Holds the tipping error and style tags from the reader together with the request fields,
         * so the error message step can be built from it.
         */
        class TippingAmountErrorReceived(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            val transaction: TransactionInfo,
            val requestType: GratuityRequestType,
            val maxPercentage: Int,
            val allowCents: Boolean,
            val command: CroneCommand,
            val error: TippingEventTagError,
            val style: TippingEventTagStyle,
        ) : State(), ReaderState.InTransaction

        /**
         * isFastContactlessTx defaults to false and is not part of the approved interface.
         */
        class TransactionApproved(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val payload: TransactionApprovedPayload,
            override val isDetachedFromReader: Boolean,
            val isFastContactlessTx: Boolean = false,
        ) : State(), TransactionReaderStates.Approved

        /**
         * Both payloads are nullable, so the batch can run before either outcome is known. The
         * events list is a plain field that the authorizer interface does not expose.
         */
        class TransactionAuthBatch(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val commands: List<ParametrisedCommand>,
            override val results: List<ByteArray>,
            val events: List<CroneCommand>,
            override val approvedPayload: TransactionApprovedPayload?,
            override val declinedPayload: TransactionDeclinedPayload?,
        ) : State(), TransactionAuthorizerState.Batch

        /**
         * Carries only the base fields, transaction and transactionConfig. The batch lists are not
         * kept.
         */
        class TransactionAuthBatchDone(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
        ) : State(), TransactionAuthorizerState.BatchDone

        /**
         * Both payloads default to null. All batch data is plain, and only InTransaction is
         * implemented.
         */
        class TransactionAuthBatchStandby(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            val transaction: TransactionInfo,
            val transactionConfig: TransactionConfig,
            val commands: List<ParametrisedCommand>,
            val results: List<ByteArray>,
            val events: List<CroneCommand>,
            val approvedPayload: TransactionApprovedPayload? = null,
            val declinedPayload: TransactionDeclinedPayload? = null,
        ) : State(), ReaderState.InTransaction

        /**
         * Adds a command builder to the batch data. Unlike Standby, the payloads have no default
         * and must be passed.
         */
        class TransactionAuthBatchWaiting(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            val transaction: TransactionInfo,
            val transactionConfig: TransactionConfig,
            val commands: List<ParametrisedCommand>,
            val results: List<ByteArray>,
            val events: List<CroneCommand>,
            val command: ParametrisedCommand.Builder,
            val approvedPayload: TransactionApprovedPayload?,
            val declinedPayload: TransactionDeclinedPayload?,
        ) : State(), ReaderState.InTransaction

        /**
         * Records the reader event that cancelled authorization, next to the transaction and its
         * config.
         */
        class TransactionAuthCanceled(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            val transaction: TransactionInfo,
            val transactionConfig: TransactionConfig,
            val event: CroneCommand,
        ) : State(), ReaderState.InTransaction

        /**
         * The held and final fast contactless approvals have the same fields and differ only in
         * the authorizer interface they implement.
         */
        class TransactionAuthFastContactlessApproveOnHold(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val approvedPayload: TransactionApprovedPayload,
            override val isDetachedFromReader: Boolean,
        ) : State(), TransactionAuthorizerState.FastContactlessApproveOnHold

        /**
         * The final approval step for fast contactless, with the approved payload and detached
         * flag exposed.
         */
        class TransactionAuthFastContactlessApproved(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val approvedPayload: TransactionApprovedPayload,
            override val isDetachedFromReader: Boolean,
        ) : State(), TransactionAuthorizerState.FastContactlessApproved

        /**
         * The only fast contactless state without a payload or a detached flag.
         */
        class TransactionAuthFastContactlessCommandFailed(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
        ) : State(), TransactionAuthorizerState.FastContactlessCommandFailed

        /**
         * The declined counterpart of TransactionAuthFastContactlessApproved, carrying the
         * declined payload instead.
         */
        class TransactionAuthFastContactlessDeclined(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val declinedPayload: TransactionDeclinedPayload,
            override val isDetachedFromReader: Boolean,
        ) : State(), TransactionAuthorizerState.FastContactlessDeclined

        /**
         * Same fields as TransactionAuthFastContactlessDeclined, exposed through the
         * declined-on-hold interface instead.
         */
        class TransactionAuthFastContactlessDeclinedOnHold(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val declinedPayload: TransactionDeclinedPayload,
            override val isDetachedFromReader: Boolean,
        ) : State(), TransactionAuthorizerState.FastContactlessDeclinedOnHold

        /**
         * isDetachedFromReader defaults to false and is not an override, while isTxStopped has no
         * default.
         */
        class TransactionAuthFastContactlessRequestSent(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            val isTxStopped: Boolean,
            val isDetachedFromReader: Boolean = false,
        ) : State(), TransactionAuthorizerState.FastContactlessRequestSent

        /**
         * Keeps the approved payload when showing the approved message fails, so the approval
         * itself is not lost.
         */
        class TransactionAuthFcDisplayApprovedMessageFailed(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val approvedPayload: TransactionApprovedPayload,
        ) : State(), TransactionAuthorizerState.FastContactlessDisplayApprovedMessageFailed

        /**
         * isTxStopped defaults to false and sits beside the raw response list the authorizer
         * reads.
         */
        class TransactionAuthRequired(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val response: List<ByteArray>,
            val isTxStopped: Boolean = false,
        ) : State(), TransactionAuthorizerState.Required

        /**
         * transactionConfig is nullable, so a cancel can come before any config exists.
         */
        class TransactionCanceled(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            val transaction: TransactionInfo,
            val reason: TransactionFailureReason,
            val showFailureMessage: Boolean,
            val transactionConfig: TransactionConfig?,
        ) : State(), ReaderState.InTransaction

        /**
         * The field names differ from the canceled interface, so method and response are getters
         * that return payment and payload.
         */
        class TransactionCanceledByReader(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val descriptors: List<ByteArray>,
            val payment: PaymentMethod,
            val payload: List<ByteArray>,
            override val context: String,
        ) : State(), ReaderState.InTransaction, DatecsTransactionsInitializer.State.TransactionCanceled {
            /**
             * A getter with no backing field, returning payment on each read.
             */
            override val method get() = payment
            /**
             * Returns payload, the reader's raw response list.
             */
            override val response get() = payload
        }

        /**
         * completeEvent and transactionConfig default to null, so a cancel can start with neither
         * known.
         */
        class TransactionCanceling(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            val transaction: TransactionInfo,
            val reason: TransactionFailureReason,
            val showFailureMessage: Boolean,
            val completeEvent: CroneCommand? = null,
            val transactionConfig: TransactionConfig? = null,
        ) : State(), ReaderState.InTransaction

        /**
         * Implements InTransaction and TransactionReaderStates.Completed together.
         */
        class TransactionCompleted(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
        ) : State(), ReaderState.InTransaction, TransactionReaderStates.Completed

        /**
         * Holds the approved payload and config of a transaction finished apart from the reader.
         * It implements only InTransaction.
         */
        class TransactionCompletedDetachedFromReader(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            val transaction: TransactionInfo,
            val transactionConfig: TransactionConfig,
            val payload: TransactionApprovedPayload,
        ) : State(), ReaderState.InTransaction

        /**
         * response is an override, while method needs a getter because the field is named
         * paymentMethod.
         */
        class TransactionConfirmedByReader(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val descriptors: List<ByteArray>,
            val paymentMethod: PaymentMethod,
            override val response: List<ByteArray>,
            override val context: String,
        ) : State(), ReaderState.InTransaction, DatecsTransactionsInitializer.State.TransactionConfirmed {
            /**
             * Returns paymentMethod on each read.
             */
            override val method get() = paymentMethod
        }

        /**
         * showFailureMessage defaults to false and transactionConfig is nullable.
         */
        class TransactionDeclined(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            val transactionConfig: TransactionConfig?,
            override val reason: TransactionFailureReason,
            val showFailureMessage: Boolean = false,
        ) : State(), TransactionReaderStates.Declined

        /**
         * The failure counterpart of TransactionCompletedDetachedFromReader, holding the reason in
         * place of the payload.
         */
        class TransactionFailedDetachedFromReader(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            val transaction: TransactionInfo,
            val transactionConfig: TransactionConfig,
            val reason: TransactionFailureReason,
        ) : State(), ReaderState.InTransaction

        /**
         * Shares the initializing interface with TransactionInitializing and has the same fields.
         * Here scheduledFailure defaults to null, while there it must be passed.
         */
        class TransactionFetchingCardState(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            val descriptors: List<ByteArray>,
            val context: String,
            val command: CroneCommand,
            val scheduledFailure: TransactionFailureReason? = null,
        ) : State(), ReaderState.InTransaction, TransactionsInitializer.State.Initializing

        /**
         * Implements InTransaction and the initializer's failed interface, with no reason field.
         */
        class TransactionInitializationFailed(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
        ) : State(), ReaderState.InTransaction, TransactionsInitializer.State.InitializationFailed

        /**
         * descriptors and context are plain fields. The initializer's Initialized interface sees
         * only the base fields and the transaction.
         */
        class TransactionInitialized(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            val descriptors: List<ByteArray>,
            val context: String,
        ) : State(), ReaderState.InTransaction, TransactionsInitializer.State.Initialized

        /**
         * scheduledFailure is nullable with no default, so every construction states whether a
         * failure is scheduled.
         */
        class TransactionInitializing(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            val descriptors: List<ByteArray>,
            val context: String,
            val command: CroneCommand,
            val scheduledFailure: TransactionFailureReason?,
        ) : State(), ReaderState.InTransaction, TransactionsInitializer.State.Initializing

        /**
         * Also implements the initializer's Initialized interface, so the initializer treats a
         * message from the reader as an initialized transaction.
         */
        class TransactionMessageFromReader(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            val message: TransactionPaymentMessagesManager.MessageType,
            val descriptors: List<ByteArray>,
            val context: String,
        ) : State(), ReaderState.InTransaction, TransactionsInitializer.State.Initialized

        /**
         * Implements only TransactionReaderStates.TransactionStarted.
         */
        class TransactionStarted(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
        ) : State(), TransactionReaderStates.TransactionStarted

        /**
         * All transaction data here is plain, and only InTransaction is implemented.
         */
        class TransactionValidated(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            val transaction: TransactionInfo,
            val transactionConfig: TransactionConfig,
            val payload: TransactionApprovedPayload,
            val isDetachedFromReader: Boolean,
        ) : State(), ReaderState.InTransaction

        /**
         * Exposes the response and transactionConfig through the validating interface, while
         * isDetachedFromReader stays plain.
         */
        class TransactionValidating(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val response: List<ByteArray>,
            val isDetachedFromReader: Boolean,
        ) : State(), TransactionReaderStates.Validating

        object Unauthorized : State(), ReaderState

        object Unknown : State(), ReaderState.Unknown

        /**
         * UpdateApplying, UpdateBatch, UpdateBatching and UpdateReconnecting implement
         * ReaderState.Updating directly, so the device stays awake through them.
         */
        class UpdateApplying(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
        ) : State(), ReaderState.Updating

        class UpdateBatch(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
        ) : State(), ReaderState.Updating

        /**
         * transaction is nullable and defaults to null, so a batch can be built with or without a
         * transaction.
         */
        class UpdateBatching(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            val command: ParametrisedCommand.Builder,
            val transaction: TransactionInfo? = null,
        ) : State(), ReaderState.Updating

        /**
         * Exposes the update error through the update failed interface.
         */
        class UpdateFailed(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val error: UpdateReaderError,
        ) : State(), UpdateReaderStates.Failed

        /**
         * Keeps the command builder used for the reboot step.
         */
        class UpdateRebooting(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            val command: ParametrisedCommand.Builder,
        ) : State(), UpdateReaderStates.Rebooting

        class UpdateReconnecting(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
        ) : State(), ReaderState.Updating

        class UpdateStarted(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
        ) : State(), UpdateReaderStates.Started

        /**
         * Carries only the channel encryption to verify.
         */
        class VerifyKey(
            val encryption: ChannelEncryption,
        ) : State(), ReaderState

        /**
         * Exposes the approved payload and transactionConfig through the remove-card interface.
         */
        class WaitingCardStatus(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val transactionConfig: TransactionConfig,
            override val payload: TransactionApprovedPayload,
        ) : State(), RemoveCardState.WaitingCardStatus

        /**
         * Implements ReaderState.WaitingForAmount only.
         */
        class WaitingForAmount(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
        ) : State(), ReaderState.WaitingForAmount

        /**
         * event defaults to null, so a gratuity request can be waiting before any tipping event
         * arrives.
         */
        class WaitingForGratuity(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val requestType: GratuityRequestType,
            override val maxPercentage: Int,
            override val allowCents: Boolean,
            val command: CroneCommand,
            val event: TippingEvent? = null,
        ) : State(), ReaderState.InTransaction, TransactionReaderStates.RequestingGratuity

        /**
         * Implements the installment manager's waiting interface with the offered options.
         */
        class WaitingForInstallment(
            override val info: CardReaderInfo,
            override val stats: CardReaderStats,
            override val configuration: ReaderConfiguration,
            override val transaction: TransactionInfo,
            override val options: List<InstallmentOption>,
        ) : State(), InstallmentManager.State.WaitingForInstallment

        /**
         * Holds the same cn value field as Sleeping.
         */
        class WakingUp(
            val cnValue: ByteArray,
        ) : State(), ReaderState.WakingUp
    }
}
