/*
 * Declares the public contract of the payment view model: a sealed family of State interfaces, one
 * per step of a card-reader payment from reader connection and firmware update through
 * installments, gratuity, accessibility modes, PIN and signature to the Completed or Failed
 * result, plus a sealed ViewIntent hierarchy sent in through intent(). Small mix-in interfaces
 * mark which states carry TransactionInfo, reader info or the cancelable marker, so a state can be
 * tested by trait rather than by listing every subtype. The companion builds the concrete
 * PaymentViewModelImpl from a TransactionsManager.
 */
package com.torlatro.sdk.feature.cardreader.models.payment

import com.torlatro.sdk.feature.cardreader.models.ViewModel
import com.torlatro.sdk.feature.cardreader.payment.CardEntryMode
import com.torlatro.sdk.feature.cardreader.payment.CardInfo
import com.torlatro.sdk.feature.cardreader.payment.GratuityValueError
import com.torlatro.sdk.feature.cardreader.payment.InstallmentOption
import com.torlatro.sdk.feature.cardreader.payment.InternalTippingConfiguration
import com.torlatro.sdk.feature.cardreader.payment.MerchantInfo
import com.torlatro.sdk.feature.cardreader.payment.PurchaseInfo
import com.torlatro.sdk.feature.cardreader.payment.SelectedReaderInfo
import com.torlatro.sdk.feature.cardreader.payment.Signature
import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderError
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType

/**
 * Payment view model
 *
 */
public interface PaymentViewModel : ViewModel<PaymentViewModel.State, PaymentViewModel.ViewIntent> {

    /**
     * Among the states declared here, every one except Initial, Loading, BluetoothDisabled, Failed
     * and Canceling implements this, so one type check covers all the rest.
     */
    public interface StateWithTransactionInfo {
        /**
         * Transaction info
         *
         */
        public val info: TransactionInfo
    }

    /**
     * WakingUpReader and CancelingGratuity declare their own cardReaderInfo without implementing
     * this interface, so a StateWithReaderInfo check does not match them even though they expose
     * the same property.
     */
    public interface StateWithReaderInfo {
        public val cardReaderInfo: SelectedReaderInfo
    }

    /**
     * Marker with no members, meaningful only through which states implement it: every state
     * declared from ConnectReader through PresentCard has it, as do PaymentAppsList, PinEntrance
     * and RequireSignature, while Initial, Loading, the accessibility states, CardPresented,
     * SelectingPaymentsApp, WrongPinEntered, Authorizing, UploadingSignature, WaitingCardRemoval,
     * Approved, Completed, Failed and Canceling do not.
     */
    public interface CancelableState {
    }

    /**
     * Payment transaction state
     *
     */
    public sealed interface State {

        /**
         * Initial state
         *
         */
        public interface Initial : State

        /**
         * Loading
         *
         */
        public interface Loading : State

        /**
         * Connect reader state
         *
         */
        public interface ConnectReader : State, StateWithTransactionInfo,
            CancelableState {
            /**
             * Uri to pair reader; null when there is none (the driver connects a reader)
             *
             */
            public val directPairUri: String?
        }

        /**
         * Bluetooth disabled state
         *
         */
        public interface BluetoothDisabled : State, CancelableState {

            /**
             * Purchase info
             *
             */
            public val info: PurchaseInfo
        }

        /**
         * Reserving reader state
         *
         */
        public interface ReservingReader : State, StateWithTransactionInfo, CancelableState {
            /**
             * Reader tag
             *
             */
            public val tag: String
        }

        /**
         * Connecting to reader state
         *
         */
        public interface ConnectingToReader : State, StateWithTransactionInfo, CancelableState,
            StateWithReaderInfo {
            /**
             * Flag to show if reader configuring is in progress
             */
            public val configuring: Boolean
        }

        /**
         * Reader is switched off state
         */
        public interface ReaderIsSwitchedOff : State, StateWithTransactionInfo, CancelableState,
            StateWithReaderInfo

        /**
         * Waiting for reader state
         */
        public interface WaitingForReader : State, StateWithTransactionInfo, CancelableState,
            StateWithReaderInfo

        /**
         * Waking up reader state
         *
         */
        public interface WakingUpReader : State, StateWithTransactionInfo, CancelableState {
            /**
             * Card reader info
             *
             */
            public val cardReaderInfo: SelectedReaderInfo
        }

        /**
         * Reader updating state
         *
         */
        public interface ReaderUpdating : State, StateWithTransactionInfo, CancelableState,
            StateWithReaderInfo {
            /**
             * Connected reader firmware update progress
             *
             */
            public val progress: Int
        }

        /**
         * Reader update failed state
         *
         */
        public interface UpdateFailed : State, StateWithTransactionInfo, CancelableState,
            StateWithReaderInfo {

            /**
             * Failed update reader error
             *
             */
            public val error: UpdateReaderError
        }

        /**
         * Reader rebooting state
         *
         */
        public interface ReaderRebooting : State, StateWithTransactionInfo, CancelableState,
            StateWithReaderInfo

        /**
         * Select installment state
         *
         */
        public interface SelectInstallment : State, StateWithTransactionInfo, CancelableState {
            /**
             * List of available installment options
             */
            public val options: List<InstallmentOption>
        }

        /**
         * Selecting installment state
         *
         */
        public interface SelectingInstallment : State, StateWithTransactionInfo, CancelableState {
            /**
             * Selected installments option
             *
             */
            public val option: InstallmentOption
        }

        /**
         * Waiting for the gratuity to be selected by the consumer.
         */
        public interface WaitingForGratuity : State, StateWithTransactionInfo, CancelableState,
            StateWithReaderInfo {

            /**
             * The same GratuityRequestType also appears in GratuityNotSupported, SelectingGratuity
             * and WrongGratuityValue, and the SelectGratuity intent carries one back.
             */
            public val mode: GratuityRequestType

            /**
             * A plain flag; nothing in this interface checks a gratuity amount against it.
             */
            public val allowCents: Boolean

            /**
             * An Int with no range declared here; like allowCents it is data only, with no check
             * tying it to the amount.
             */
            public val maxPercentage: Int

            /**
             * Same element type as SelectAccessibilityMode.supportedAccessibilityModes; a separate
             * intent, HideAvailableAccessibilityModesInGratuity, exists beside
             * HideAvailableAccessibilityModes.
             */
            public val supportedAccessibilityModes: List<AccessibilityModeType>
        }

        /**
         * Gratuity could not be requested.
         */
        public interface GratuityNotSupported : State, StateWithTransactionInfo, CancelableState, StateWithReaderInfo {
            /**
             * Only the requested mode is kept; unlike WrongGratuityValue there is no error field.
             */
            public val mode: GratuityRequestType
        }

        /**
         * Sending canceled gratuity to the reader.
         */
        public interface CancelingGratuity : State, StateWithTransactionInfo, CancelableState {
            public val cardReaderInfo: SelectedReaderInfo
        }

        /**
         * Sending selected gratuity to the reader for acceptance.
         */
        public interface SelectingGratuity : State, StateWithTransactionInfo, CancelableState,
            StateWithReaderInfo {
            /**
             * Same Long type as SelectGratuity.gratuity; its unit is not declared in this
             * interface.
             */
            public val amount: Long

            /**
             * mode and isPreset have the same types and names as the fields of the SelectGratuity
             * intent.
             */
            public val mode: GratuityRequestType

            public val isPreset: Boolean
        }

        /**
         * Selected gratuity value is wrong.
         */
        public interface WrongGratuityValue : State, StateWithTransactionInfo, CancelableState, StateWithReaderInfo {
            /**
             * The mode is kept beside the error, so after a rejected value the request type is
             * still known.
             */
            public val mode: GratuityRequestType

            public val error: GratuityValueError
        }

        /**
         * Starting transaction state
         *
         */
        public interface StartingTransaction : State, StateWithTransactionInfo, CancelableState,
            StateWithReaderInfo

        /**
         * Card present state
         *
         */
        public interface PresentCard : State, StateWithTransactionInfo, CancelableState,
            StateWithReaderInfo {

            /**
             * Flag that shows if reader supports other accessibility modes
             *
             */
            public val hasAccessibilitySupport: Boolean
        }

        /**
         * Select accessibility mode
         *
         */
        public interface SelectAccessibilityMode : State, StateWithTransactionInfo,
            StateWithReaderInfo {
            /**
             * This and every accessibility state down to CancelingAccessibilityMode lack the
             * CancelableState marker.
             */
            public val supportedAccessibilityModes: List<AccessibilityModeType>
        }

        /**
         * Selecting accessibility mode
         *
         */
        public interface SelectingAccessibilityMode : State, StateWithTransactionInfo,
            StateWithReaderInfo {
            /**
             * Holds one mode, of the same type as the SelectAccessibilityMode intent's mode field.
             */
            public val mode: AccessibilityModeType
        }

        /**
         * Configure accessibility mode
         *
         */
        public interface ConfigureAccessibilityMode : State, StateWithTransactionInfo,
            StateWithReaderInfo {
            /**
             * State.ConfigureAccessibilityMode and ViewIntent.ConfigureAccessibilityMode are
             * different types, as are the SelectAccessibilityMode and SelectInstallment pairs, so
             * a reference needs the outer name to pick one.
             */
            public val mode: AccessibilityModeType
            /**
             * Several configurations sit beside one mode, while the ConfigureAccessibilityMode
             * intent sends back a single config with its mode.
             */
            public val configurations: List<AccessibilityModeConfig>
        }

        /**
         * Configuring accessibility mode
         *
         */
        public interface ConfiguringAccessibilityMode : State, StateWithTransactionInfo,
            StateWithReaderInfo {
            /**
             * These two fields match the ConfigureAccessibilityMode intent's fields, though the
             * state calls it configuration and the intent calls it config.
             */
            public val mode: AccessibilityModeType
            public val configuration: AccessibilityModeConfig
        }

        /**
         * Canceling accessibility mode
         *
         */
        public interface CancelingAccessibilityMode : State, StateWithTransactionInfo,
            StateWithReaderInfo

        /**
         * Card presented state
         *
         */
        public interface CardPresented : State, StateWithTransactionInfo, StateWithReaderInfo {
            /**
             * CardEntryMode first appears here and is repeated in PaymentAppsList,
             * SelectingPaymentsApp, Authorizing and Completed.
             */
            public val cardEntryMode: CardEntryMode
        }

        /**
         * Payment apps list state
         *
         */
        public interface PaymentAppsList : State, StateWithTransactionInfo, CancelableState,
            StateWithReaderInfo {
            /**
             * Entries are plain strings; the SelectApp intent and SelectingPaymentsApp.appIndex
             * refer to an app by Int index, and none of these types checks that index against the
             * list's size.
             */
            public val apps: List<String>
            public val cardEntryMode: CardEntryMode
        }

        /**
         * Selecting chip payments app state
         *
         */
        public interface SelectingPaymentsApp : State, StateWithTransactionInfo,
            StateWithReaderInfo {
            /**
             * Stores the position, the same Int the SelectApp intent carries, not the string from
             * PaymentAppsList.apps.
             */
            public val appIndex: Int
            public val cardEntryMode: CardEntryMode
        }

        /**
         * Pin entrance state
         *
         */
        public interface PinEntrance : State, StateWithTransactionInfo, CancelableState,
            StateWithReaderInfo {
            /**
             * Number of digits in pin code entered
             *
             */
            public val digits: Int
            /**
             * canSkipPinEntrance is present in both PinEntrance and WrongPinEntered, so the flag
             * is still known after a wrong PIN.
             */
            public val canSkipPinEntrance: Boolean
        }

        /**
         * Wrong pin entered state
         *
         */
        public interface WrongPinEntered : State, StateWithTransactionInfo, StateWithReaderInfo {
            /**
             * Only a flag is exposed, not an attempt count; unlike PinEntrance this state has no
             * CancelableState marker.
             */
            public val lastAttempt: Boolean
            public val canSkipPinEntrance: Boolean
        }

        /**
         * Authorizing state
         *
         */
        public interface Authorizing : State, StateWithTransactionInfo, StateWithReaderInfo {
            /**
             * Keeps the entry mode through authorization, as Completed does afterwards.
             */
            public val cardEntryMode: CardEntryMode
        }

        /**
         * Require signature state
         *
         */
        public interface RequireSignature : State, StateWithTransactionInfo, CancelableState,
            StateWithReaderInfo {
            /**
             * CardInfo and MerchantInfo exist only in this state; the UploadSignature intent
             * supplies the Signature.
             */
            public val cardInfo: CardInfo
            public val merchantInfo: MerchantInfo
        }

        /**
         * Uploading signature state
         *
         */
        public interface UploadingSignature : State, StateWithTransactionInfo, StateWithReaderInfo

        /**
         * Waiting card removal state
         *
         */
        public interface WaitingCardRemoval : State, StateWithTransactionInfo, StateWithReaderInfo

        /**
         * Approved transaction state
         */
        public interface Approved : State, StateWithTransactionInfo, StateWithReaderInfo

        /**
         * Completed transaction state
         *
         */
        public interface Completed : State, StateWithTransactionInfo, StateWithReaderInfo {
            /**
             * Completed is the only state that holds a Transaction.ResultPayload.
             */
            public val result: Transaction.ResultPayload
            public val cardEntryMode: CardEntryMode
            /**
             * A free String, also present in Failed; no set of allowed values is defined here.
             */
            public val readerConnectionType: String
        }

        /**
         * Failed transaction state
         *
         */
        public interface Failed : State {
            /**
             * Failed carries neither TransactionInfo nor reader info, only the reason and the
             * connection type, so code that reads info must handle this state on its own.
             */
            public val reason: TransactionFailureReason

            public val readerConnectionType: String

        }

        /**
         * Canceling transaction state
         *
         */
        public interface Canceling : State
    }

    /**
     * View intents
     */
    public sealed class ViewIntent {

        /**
         * Start Transaction
         *
         * @property amount transaction amount
         */
        public class Start internal constructor(
            public val amount: Long,
            public val reference: TransactionReference,
            public val tippingConfiguration: InternalTippingConfiguration?,
            public val features: Long,
        ) : ViewIntent() {
            /**
             * Only the name is returned, so amount, reference, tipping configuration and features
             * never appear in the text; the constructor is internal, so code outside the module
             * cannot create Start.
             */
            override fun toString(): String {
                return "Start"
            }
        }

        /**
         * Stop
         */
        public object Stop : ViewIntent() {
            /**
             * Without this override an object prints its class name and hash, so this gives a
             * fixed text.
             */
            override fun toString(): String {
                return "Stop"
            }
        }

        /**
         * Upload signature
         */
        public class UploadSignature(public val signature: Signature) : ViewIntent() {
            /**
             * The signature payload is left out; only the intent name is returned.
             */
            override fun toString(): String {
                return "UploadSignature"
            }
        }

        /**
         * Select installment
         */
        public class SelectInstallment(public val option: InstallmentOption) : ViewIntent() {
            /**
             * The chosen option is not printed; this intent shares its name with
             * State.SelectInstallment, which holds the options list.
             */
            override fun toString(): String {
                return "SelectInstallment"
            }
        }

        /**
         * Cancel
         */
        public object Cancel : ViewIntent() {
            /**
             * A distinct object from Stop and CancelActiveTransactions; the three are told apart
             * only by identity or type.
             */
            override fun toString(): String {
                return "Cancel"
            }
        }

        /**
         * Select payment app
         *
         * @property app index of the payment app
         */
        public class SelectApp(public val app: Int) : ViewIntent() {
            /**
             * The index is not printed, and because equals is not overridden, two SelectApp(1)
             * instances are not equal.
             */
            override fun toString(): String {
                return "SelectApp"
            }
        }

        /**
         * Select gratuity
         */
        public class SelectGratuity(
            public val gratuity: Long,
            public val mode: GratuityRequestType,
            public val isPreset: Boolean,
        ) : ViewIntent() {
            /**
             * gratuity, mode and isPreset have the same types as SelectingGratuity.amount, mode
             * and isPreset, and none of them appears in the text.
             */
            override fun toString(): String {
                return "SelectGratuity"
            }
        }

        /**
         * Cancel gratuity
         */
        public object CancelGratuity : ViewIntent() {
            /**
             * Fixed text; as an object it carries no data and has a single instance.
             */
            override fun toString(): String {
                return "CancelGratuity"
            }
        }

        /**
         * Show available accessibility modes
         */
        public object ShowAvailableAccessibilityModes : ViewIntent() {
            /**
             * Carries no mode list; lists of modes appear only in states.
             */
            override fun toString(): String {
                return "ShowAvailableAccessibilityModes"
            }
        }

        /**
         * Hide available accessibility modes
         */
        public object HideAvailableAccessibilityModes : ViewIntent() {
            /**
             * Separate from HideAvailableAccessibilityModesInGratuity, so the two hide actions can
             * be told apart by type.
             */
            override fun toString(): String {
                return "HideAvailableAccessibilityModes"
            }
        }

        /**
         * Hide available accessibility modes in gratuity.
         */
        public object HideAvailableAccessibilityModesInGratuity : ViewIntent() {
            override fun toString(): String {
                return "HideAvailableAccessibilityModesInGratuity"
            }
        }

        /**
         * Select accessibility mode
         */
        public class SelectAccessibilityMode(public val mode: AccessibilityModeType) : ViewIntent() {
            /**
             * Prints only its name; the selected mode is left out.
             */
            override fun toString(): String {
                return "SelectAccessibilityMode"
            }
        }

        /**
         * Configure accessibility mode
         *
         * @property mode selected mode
         * @property config configuration
         */
        public class ConfigureAccessibilityMode(
            public val mode: AccessibilityModeType,
            public val config: AccessibilityModeConfig,
        ) : ViewIntent() {
            /**
             * Neither mode nor config is printed.
             */
            override fun toString(): String {
                return "ConfigureAccessibilityMode"
            }
        }

        /**
         * Cancel accessibility mode
         */
        public object CancelAccessibilityMode : ViewIntent() {
            /**
             * Fixed text; as an object, identity alone is enough to match it.
             */
            override fun toString(): String {
                return "CancelAccessibilityMode"
            }
        }

        /**
         * Complete a transaction that is in a failed state.
         */
        public object CompleteFailedTransaction : ViewIntent() {
            /**
             * Fixed text; no reason is carried, unlike Failed.reason.
             */
            override fun toString(): String {
                return "CompleteFailedTransaction"
            }
        }

        /**
         * Cancel any ongoing transactions.
         */
        public object CancelActiveTransactions : ViewIntent() {
            /**
             * Fixed text; it carries no transaction reference, unlike Start.
             */
            override fun toString(): String {
                return "CancelActiveTransactions"
            }
        }
    }

    /**
     * Create payment view model
     */
    public companion object {
        /**
         * Each call builds a new PaymentViewModelImpl around the given manager;
         * ViewModelsFactoryImpl calls this with the feature's transactionsManager.
         */
        public fun create(transactionsManager: TransactionsManager): PaymentViewModel =
            PaymentViewModelImpl(transactionsManager)
    }
}
