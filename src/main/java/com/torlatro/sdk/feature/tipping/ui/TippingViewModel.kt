/*
 * Runs a tipping screen as a state machine: each ViewIntent is logged and folded into the current
 * State by reduce, whose result replaces the stored state exposed as LiveData. Start chooses the
 * flow from the request type: an accept-or-decline offer, percentage presets with custom percent
 * or amount entry, or direct entry of a tip. Entry states hold the tip as a Long that is either a
 * percent or an amount on the bill amount's scale. Pay sends it through the validator to
 * TipAmountEntered or a NotValid state. Most intents that do not fit the current state leave it
 * unchanged.
 */
package com.torlatro.sdk.feature.tipping.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.torlatro.sdk.commons.ext.state.toLiveData
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.tipping.core.GratuityAmountValidator
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import com.torlatro.sdk.feature.tipping.core.KeyPadType
import com.torlatro.sdk.feature.tipping.ui.keypad.KeyPad
import java.util.Currency
import kotlin.math.pow

/**
 * The validator decides whether a tip may be paid; by default it comes from
 * GratuityAmountValidator.create(), and a different one can be passed in. Apart from the
 * validator, transitions depend only on the current state and the intent.
 */
class TippingViewModel(
    private val validator: GratuityAmountValidator = GratuityAmountValidator.create()
) : ViewModel() {

    /**
     * Holds the single current State, starting at Initial; it only changes through intent, which
     * replaces it with the reduced value.
     */
    private val _state = MutableState.create<State>(State.Initial)
    /**
     * Read-only view of _state for observers; the UI cannot write to it and must send intents
     * instead.
     */
    val state: LiveData<State> = _state.toLiveData()

    /**
     * Entry point for all user actions. The intent is logged, then the stored state is replaced by
     * reduce(state, intent); most intents that do not fit the current state produce the same state
     * back.
     */
    fun intent(intent: ViewIntent) {
        Log.tippingViewModel.d("Intent: $intent")
        // Inside the lambda, state is the state before the intent and it is the state after, so
        // the log line shows the exact transition this update computed.
        _state.update { state -> reduce(state, intent).also {
                Log.tippingViewModel.d("State: $state -> $it. Action: $intent")
            }
        }
    }

    /**
     * Dispatches to the private reduce overload for the intent's concrete type. Because ViewIntent
     * is sealed, the when is exhaustive, and a new intent class will not compile until it gets a
     * branch here. It is internal and only computes the next state, so a caller in the module can
     * check a transition without touching _state.
     */
    internal fun reduce(state: State, intent: ViewIntent): State =
        when (intent) {
            is ViewIntent.AcceptTippingOffer -> reduce(state, intent)
            is ViewIntent.Cancel -> reduce(state, intent)
            is ViewIntent.Continue -> reduce(state, intent)
            is ViewIntent.CustomOption -> reduce(state, intent)
            is ViewIntent.DeclineTippingOffer -> reduce(state, intent)
            is ViewIntent.KeypadEvent -> reduce(state, intent)
            is ViewIntent.MinusButtonClicked -> reduce(state, intent)
            is ViewIntent.OptionSelected -> reduce(state, intent)
            is ViewIntent.PayButtonClicked -> reduce(state, intent)
            is ViewIntent.PlusButtonClicked -> reduce(state, intent)
            is ViewIntent.Start -> reduce(state, intent)
            is ViewIntent.SwitchToAmount -> reduce(state, intent)
            is ViewIntent.SwitchToPercent -> reduce(state, intent)
            is ViewIntent.ShowAvailableAccessibilityModes -> reduce(state, intent)
            is ViewIntent.CancelAccessibilityMode -> reduce(state, intent)
            is ViewIntent.HideAvailableAccessibilityModes -> reduce(state, intent)
            is ViewIntent.SelectAccessibilityMode -> reduce(state, intent)
        }

    /**
     * Every action the tipping UI can send. Objects carry no data; the classes carry the inputs
     * the matching reducer needs. Each overrides toString so the log lines in intent show a short
     * name.
     */
    sealed class ViewIntent {

        /**
         * Starts or restarts the flow. type decides which first state is built. useCents decides
         * whether each keypad digit is one unit of the amount's scale or one whole currency unit.
         * maxPercentage goes to the validator, and accessibilityModeType is passed on only for the
         * Percent flow.
         */
        class Start(
            val amount: Long,
            val currency: Currency,
            val type: GratuityRequestType,
            val maxPercentage: Long,
            val useCents: Boolean,
            val supportedAccessibilityModes: List<AccessibilityModeType>,
            val accessibilityModeType: AccessibilityModeType? = null
        ) : ViewIntent() {
            /**
             * Prints only the name, so the amount, currency and modes do not reach the log.
             */
            override fun toString() = "Start"
        }

        object AcceptTippingOffer : ViewIntent() {
            override fun toString() = "AcceptTippingOffer"
        }

        object DeclineTippingOffer : ViewIntent() {
            override fun toString() = "DeclineTippingOffer"
        }

        /**
         * One key press on the keypad; the reducer reads the key's type and value.
         */
        class KeypadEvent(val event: KeyPad) : ViewIntent() {
            override fun toString() = "DigitPressed(digit = $event)"
        }

        object PayButtonClicked : ViewIntent() {
            override fun toString() = "PayButtonClicked"
        }

        /**
         * Carries a preset built by toPresets, whose gratuity holds the percent, not an amount.
         */
        class OptionSelected(val option: TippingOption) : ViewIntent() {
            override fun toString() = "OptionSelected"
        }

        /**
         * Leaves the preset list for custom percent entry.
         */
        object CustomOption : ViewIntent() {
            override fun toString() = "CustomOption"
        }

        /**
         * Steps a custom tip up by one percent or one whole currency unit; MinusButtonClicked
         * steps it down the same way.
         */
        object PlusButtonClicked : ViewIntent() {
            override fun toString() = "PlusButtonClicked"
        }

        object MinusButtonClicked : ViewIntent() {
            override fun toString() = "MinusButtonClicked"
        }

        /**
         * Switches custom entry from percent to amount; SwitchToPercent does the reverse. Both
         * drop the tip typed so far.
         */
        object SwitchToAmount : ViewIntent() {
            override fun toString() = "SwitchToAmount"
        }

        object SwitchToPercent : ViewIntent() {
            override fun toString() = "SwitchToPercent"
        }

        /**
         * Backs out one level or ends in Cancelled, depending on the state; see the Cancel
         * reducer.
         */
        object Cancel : ViewIntent() {
            override fun toString() = "Cancel"
        }

        /**
         * Leaves Cancelled, SelectAccessibilityMode, SelectingAccessibilityMode or
         * HideAccessibilityModeOptions and restores the state each of them kept.
         */
        object Continue : ViewIntent() {
            override fun toString() = "Continue"
        }

        /**
         * Opens the accessibility mode list, but only from ChooseTipping. The Hide, Select and
         * Cancel intents below act on the list it opens.
         */
        object ShowAvailableAccessibilityModes : ViewIntent() {
            override fun toString() = "ShowAvailableAccessibilityModes"
        }

        object HideAvailableAccessibilityModes : ViewIntent() {
            override fun toString() = "HideAvailableAccessibilityModes"
        }

        /**
         * Picks one mode from the open list; it is ignored unless the list is showing.
         */
        class SelectAccessibilityMode(
            val mode: AccessibilityModeType
        ) : ViewIntent() {
            override fun toString() = "SelectAccessibilityMode"
        }

        object CancelAccessibilityMode : ViewIntent() {
            override fun toString() = "CancelAccessibilityMode"
        }
    }

    /**
     * Every screen state. Most carry amount, currency, maxPercentage, useCents, type and the
     * supported modes, so a later transition can rebuild the next state without outside data. Many
     * fields are internal: the UI reads only what it shows, while the reducers still have the
     * rest.
     */
    sealed class State {

        /**
         * State before Start. Keypad and Pay intents throw here, and Cancel wraps it in Cancelled.
         */
        object Initial : State() {
            override fun toString() = "Initial"
        }

        /**
         * Offer for the Extra type: accepting opens tip entry, and declining finishes with a zero
         * tip.
         */
        class OfferTipping(
            val amount: Long,
            val currency: Currency,
            internal val maxPercentage: Long,
            internal val useCents: Boolean,
            val supportedAccessibilityModes: List<AccessibilityModeType>,
            val type: GratuityRequestType
        ) : State() {
            override fun toString() = "OfferTipping(amount = $amount)"
        }

        /**
         * Preset list for the Percent type. options holds the positive percentages from the
         * request, each with its resulting total. It is also the state that the accessibility
         * states keep and return to.
         */
        class ChooseTipping(
            val amount: Long,
            val currency: Currency,
            internal val maxPercentage: Long,
            internal val useCents: Boolean,
            internal val type: GratuityRequestType,
            val options: List<TippingOption>,
            val supportedAccessibilityModes: List<AccessibilityModeType>,
            val accessibilityModeType: AccessibilityModeType? = null
        ) : State() {
            override fun toString() = "ChooseTipping(amount = $amount)"
        }

        /**
         * Free tip entry with the keypad. gratuity is on the amount's scale. currencyFraction is
         * the keypad multiplier: 1 when useCents, otherwise 10 to the power of the currency's
         * fraction digits. canSkip is true while the gratuity is zero.
         */
        class EnteringTipAmount(
            val amount: Long,
            val currency: Currency,
            val gratuity: Long,
            internal val maxPercentage: Long,
            val useCents: Boolean,
            val canSkip: Boolean,
            internal val currencyFraction: Long,
            internal val type: GratuityRequestType,
            val supportedAccessibilityModes: List<AccessibilityModeType>
        ) : State() {
            override fun toString() = "EnteringTipAmount(amount = $amount, gratuity = $gratuity)"
        }

        /**
         * The same entry after a failed validation; validationResult says whether the tip was too
         * low or too high. It keeps everything needed to rebuild EnteringTipAmount on the next key
         * press.
         */
        class NotValidTipAmount(
            val amount: Long,
            val currency: Currency,
            val gratuity: Long,
            internal val maxPercentage: Long,
            internal val type: GratuityRequestType,
            val useCents: Boolean,
            internal val currencyFraction: Long,
            val validationResult: GratuityAmountValidator.Result,
            val supportedAccessibilityModes: List<AccessibilityModeType>
        ) : State() {
            override fun toString() = "EnteringTipAmount(amount = $amount, gratuity = $gratuity)"
        }

        /**
         * Custom tip typed as a percentage. gratuity is the percent, and total is the amount with
         * that percent added, so amount 2000 with gratuity 15 gives total 2300. options is kept so
         * Cancel can rebuild ChooseTipping.
         */
        class EnteringCustomPercentOption(
            val amount: Long,
            val currency: Currency,
            val gratuity: Long,
            val total: Long,
            internal val maxPercentage: Long,
            internal val type: GratuityRequestType,
            val useCents: Boolean,
            internal val options: List<TippingOption>,
            val supportedAccessibilityModes: List<AccessibilityModeType>,
            val accessibilityModeType: AccessibilityModeType? = null
        ) : State() {
            override fun toString() = "EnteringCustomPercentOption"
        }

        /**
         * Custom percent that failed validation. gratuity is still the percent, and the next edit
         * returns to EnteringCustomPercentOption.
         */
        class NotValidCustomPercentOption(
            val amount: Long,
            val currency: Currency,
            val gratuity: Long,
            val total: Long,
            val maxPercentage: Long,
            internal val type: GratuityRequestType,
            internal val options: List<TippingOption>,
            val useCents: Boolean,
            val validationResult: GratuityAmountValidator.Result,
            val supportedAccessibilityModes: List<AccessibilityModeType>,
            val accessibilityModeType: AccessibilityModeType? = null
        ) : State() {
            override fun toString() = "NotValidCustomPercentOption"
        }

        /**
         * Custom tip typed as an amount: gratuity is on the amount's scale, and total is amount
         * plus gratuity.
         */
        class EnteringCustomAmountOption(
            val amount: Long,
            val currency: Currency,
            val gratuity: Long,
            val total: Long,
            internal val maxPercentage: Long,
            internal val type: GratuityRequestType,
            val useCents: Boolean,
            internal val currencyFraction: Long,
            internal val options: List<TippingOption>,
            val supportedAccessibilityModes: List<AccessibilityModeType>,
            val accessibilityModeType: AccessibilityModeType? = null
        ) : State() {
            override fun toString() = "EnteringCustomAmountOption"
        }

        /**
         * Custom amount that failed validation. maxAmount is maxPercentage of amount, worked out
         * when Pay fails; for example, 25 percent of 4000 is 1000.
         */
        class NotValidCustomAmountOption(
            val amount: Long,
            val currency: Currency,
            val gratuity: Long,
            val total: Long,
            val maxAmount: Long,
            internal val maxPercentage: Long,
            internal val type: GratuityRequestType,
            internal val options: List<TippingOption>,
            val useCents: Boolean,
            internal val currencyFraction: Long,
            val validationResult: GratuityAmountValidator.Result,
            val supportedAccessibilityModes: List<AccessibilityModeType>,
            val accessibilityModeType: AccessibilityModeType? = null
        ) : State() {
            override fun toString() = "NotValidCustomAmountOption"
        }

        /**
         * Final result. gratuity is the tip on the amount's scale, and it is zero when declined or
         * skipped. isPreset is true for a preset pick or a decline from the preset list, and false
         * for typed tips or a declined offer.
         */
        class TipAmountEntered(
            val gratuity: Long,
            val type: GratuityRequestType,
            val isPreset: Boolean
        ) : State() {
            override fun toString() = "TipAmountEntered(gratuity = $gratuity)"
        }

        /**
         * Holds the state it replaced, so Continue can return to it; only the Cancel reducer
         * creates it.
         */
        class Cancelled(internal val previousState: State) : State() {
            override fun toString() = "Cancelled"
        }

        /**
         * Accessibility mode list shown over the preset list. chooseTipping is kept so Cancel or
         * Hide can return to it.
         */
        data class ShowAccessibilityModeOptions(
            val supportedAccessibilityModes: List<AccessibilityModeType>,
            internal val chooseTipping: ChooseTipping
        ) : State() {
            override fun toString() = "ShowAccessibilityModeOptions"
        }

        /**
         * A mode picked from the list, together with the preset list it came from. From here Start
         * is accepted again and builds a fresh first state. Continue or CancelAccessibilityMode
         * returns to chooseTipping, and Cancel wraps it in Cancelled.
         */
        data class SelectAccessibilityMode(
            internal val chooseTipping: ChooseTipping,
            val accessibilityModeType: AccessibilityModeType
        ) : State() {
            override fun toString() = "SelectAccessibilityMode"
        }

        /**
         * Continue and CancelAccessibilityMode both return its chooseTipping.
         */
        data class SelectingAccessibilityMode(
            internal val chooseTipping: ChooseTipping,
            val accessibilityModeType: AccessibilityModeType
        ) : State() {
            override fun toString() = "SelectingAccessibilityMode"
        }

        /**
         * Mode list being closed; Continue returns to the kept chooseTipping.
         */
        data class HideAccessibilityModeOptions(
            internal val chooseTipping: ChooseTipping
        ) : State() {
            override fun toString() = "HideAccessibilityModeOptions"
        }
    }

    /**
     * One preset. title reads like "15%", amount is the total after the tip, and gratuity is the
     * percent, not a money amount.
     */
    data class TippingOption(
        val title: String,
        val amount: Long,
        val gratuity: Long
    )

    /**
     * Only Initial or SelectAccessibilityMode accept Start. In any other state the intent is
     * ignored, so a repeated Start cannot reset a flow in progress.
     */
    private fun reduce(state: State, offer: ViewIntent.Start): State =
        if (state === State.Initial || state is State.SelectAccessibilityMode) {
            /**
             * Extra opens with the accept-or-decline offer. Percent goes to the preset list, built
             * from the request's percent options. Total goes straight to entry with a zero tip
             * that can be skipped. The keypad multiplier is 1 with useCents, otherwise 10 to the
             * power of the currency's fraction digits, which is 100 for two digits.
             */
            when (offer.type) {
                is GratuityRequestType.Extra -> {
                    // The offer keeps the inputs needed to build EnteringTipAmount once accepted.
                    State.OfferTipping(
                        amount = offer.amount,
                        currency = offer.currency,
                        maxPercentage = offer.maxPercentage,
                        useCents = offer.useCents,
                        supportedAccessibilityModes = offer.supportedAccessibilityModes,
                        type = offer.type
                    )
                }

                is GratuityRequestType.Percent -> State.ChooseTipping(
                    amount = offer.amount,
                    currency = offer.currency,
                    maxPercentage = offer.maxPercentage,
                    useCents = offer.useCents,
                    type = offer.type,
                    options = offer.type.options.toPresets(offer.amount),
                    supportedAccessibilityModes = offer.supportedAccessibilityModes,
                    accessibilityModeType = offer.accessibilityModeType
                )

                is GratuityRequestType.Total -> State.EnteringTipAmount(
                    amount = offer.amount,
                    currency = offer.currency,
                    gratuity = 0L,
                    maxPercentage = offer.maxPercentage,
                    useCents = offer.useCents,
                    canSkip = true,
                    currencyFraction = if (offer.useCents) 1 else offer.currency.getFractionMultiplier(),
                    type = offer.type,
                    supportedAccessibilityModes = offer.supportedAccessibilityModes,
                )
            }
        } else
            state

    /**
     * Accepting turns the offer into tip entry; any other state, Initial included, is returned as
     * is.
     */
    private fun reduce(state: State, intent: ViewIntent.AcceptTippingOffer): State {
        return when {
            state === State.Initial -> state

            // Entry starts at zero with canSkip true, using the same multiplier rule as the Total
            // flow of Start.
            state is State.OfferTipping ->
                State.EnteringTipAmount(
                    amount = state.amount,
                    currency = state.currency,
                    gratuity = 0L,
                    maxPercentage = state.maxPercentage,
                    useCents = state.useCents,
                    canSkip = true,
                    currencyFraction = if (state.useCents) 1 else state.currency.getFractionMultiplier(),
                    type = state.type,
                    supportedAccessibilityModes = state.supportedAccessibilityModes
                )

            else -> state
        }
    }

    /**
     * Declining ends the flow with a zero tip from either the offer or the preset list; elsewhere
     * it is ignored.
     */
    private fun reduce(state: State, offer: ViewIntent.DeclineTippingOffer): State =
        when {
            // isPreset is false here and true from the preset list below.
            state is State.OfferTipping -> State.TipAmountEntered(
                gratuity = 0L,
                type = state.type,
                isPreset = false
            )

            state is State.ChooseTipping -> State.TipAmountEntered(
                gratuity = 0L,
                type = state.type,
                isPreset = true
            )

            else -> state
        }

    /**
     * Applies one key press to the tip in whichever entry state is active. Amount states pass
     * their currencyFraction so digits land on the right scale. Percent states use the default
     * multiplier of 1, so digits build a whole percent. NotValid states always move back to their
     * Entering form, which drops the error even if the value did not change.
     */
    private fun reduce(state: State, event: ViewIntent.KeypadEvent): State {
        return when {
            // A key press before Start is treated as impossible and throws.
            state is State.Initial -> throw AssertionError()

            // canSkip follows the new value, so it becomes true again when Back clears the tip to
            // zero.
            state is State.EnteringTipAmount -> {
                val gratuity = state.gratuity.editGratuityValue(event.event, state.currencyFraction)
                // If the edit had no effect, for example because the cap refused it, the same
                // instance is returned instead of a copy.
                if (gratuity == state.gratuity)
                    state
                else
                    State.EnteringTipAmount(
                        amount = state.amount,
                        currency = state.currency,
                        gratuity = gratuity,
                        maxPercentage = state.maxPercentage,
                        useCents = state.useCents,
                        canSkip = gratuity == 0L,
                        currencyFraction = state.currencyFraction,
                        type = state.type,
                        supportedAccessibilityModes = state.supportedAccessibilityModes
                    )
            }
            // No sameness check here: moving to EnteringTipAmount is what clears the error.
            state is State.NotValidTipAmount -> {
                val gratuity = state.gratuity.editGratuityValue(event.event, state.currencyFraction)
                State.EnteringTipAmount(
                    amount = state.amount,
                    currency = state.currency,
                    gratuity = gratuity,
                    maxPercentage = state.maxPercentage,
                    useCents = state.useCents,
                    canSkip = gratuity == 0L,
                    currencyFraction = state.currencyFraction,
                    type = state.type,
                    supportedAccessibilityModes = state.supportedAccessibilityModes
                )
            }
            state is State.EnteringCustomPercentOption -> {
                // Percent digits build the percent directly: from 1, pressing 5 gives 15, and
                // total is recomputed with addPercents.
                val gratuity = state.gratuity.editGratuityValue(event.event)
                if (gratuity == state.gratuity)
                    state
                else
                    State.EnteringCustomPercentOption(
                        amount = state.amount,
                        currency = state.currency,
                        gratuity = gratuity,
                        total = state.amount.addPercents(gratuity),
                        maxPercentage = state.maxPercentage,
                        type = state.type,
                        useCents = state.useCents,
                        options = state.options,
                        supportedAccessibilityModes = state.supportedAccessibilityModes,
                        accessibilityModeType = state.accessibilityModeType,
                    )
            }
            // As with NotValidTipAmount, any key press returns to entry and clears the error.
            state is State.NotValidCustomPercentOption -> {
                val gratuity = state.gratuity.editGratuityValue(event.event)
                State.EnteringCustomPercentOption(
                    amount = state.amount,
                    currency = state.currency,
                    gratuity = gratuity,
                    total = state.amount.addPercents(gratuity),
                    maxPercentage = state.maxPercentage,
                    type = state.type,
                    useCents = state.useCents,
                    options = state.options,
                    supportedAccessibilityModes = state.supportedAccessibilityModes,
                    accessibilityModeType = state.accessibilityModeType,
                )
            }
            // total is amount plus the new gratuity, both on the same scale.
            state is State.EnteringCustomAmountOption -> {
                val gratuity = state.gratuity.editGratuityValue(event.event, state.currencyFraction)
                if (gratuity == state.gratuity)
                    state
                else
                    State.EnteringCustomAmountOption(
                        amount = state.amount,
                        currency = state.currency,
                        gratuity = gratuity,
                        total = state.amount + gratuity,
                        maxPercentage = state.maxPercentage,
                        type = state.type,
                        useCents = state.useCents,
                        currencyFraction = state.currencyFraction,
                        options = state.options,
                        supportedAccessibilityModes = state.supportedAccessibilityModes,
                        accessibilityModeType = state.accessibilityModeType,
                    )
            }
            // Returns to amount entry, keeping currencyFraction and options.
            state is State.NotValidCustomAmountOption -> {
                val gratuity = state.gratuity.editGratuityValue(event.event, state.currencyFraction)
                State.EnteringCustomAmountOption(
                    amount = state.amount,
                    currency = state.currency,
                    gratuity = gratuity,
                    total = state.amount + gratuity,
                    maxPercentage = state.maxPercentage,
                    type = state.type,
                    useCents = state.useCents,
                    currencyFraction = state.currencyFraction,
                    options = state.options,
                    supportedAccessibilityModes = state.supportedAccessibilityModes,
                    accessibilityModeType = state.accessibilityModeType,
                )
            }
            else -> state
        }
    }

    /**
     * Validates the typed tip and either finishes or records the failure. Valid finishes with the
     * typed tip, Skipped finishes with zero, and TooLow or TooHigh moves to the matching NotValid
     * state. Only the three Entering states are handled; Pay in a NotValid state leaves it as is,
     * so the user must edit first.
     */
    private fun reduce(state: State, clicked: ViewIntent.PayButtonClicked): State {
        return when {
            // Pay before Start is treated as impossible and throws.
            state === State.Initial -> throw AssertionError()

            // The validator gets the type, the tip, the bill amount and maxPercentage, in that
            // order; here the tip is already on the amount's scale.
            state is State.EnteringTipAmount ->
                when (val result: GratuityAmountValidator.Result = validator
                    .validateGratuity(state.type, state.gratuity, state.amount, state.maxPercentage)
                ) {
                    GratuityAmountValidator.Result.Valid ->
                        State.TipAmountEntered(
                            gratuity = state.gratuity,
                            type = state.type,
                            isPreset = false
                        )

                    // Skipped finishes with a zero tip rather than the typed value.
                    GratuityAmountValidator.Result.Skipped ->
                        State.TipAmountEntered(gratuity = 0L, type = state.type, isPreset = false)

                    // The typed gratuity is kept so the user can correct it.
                    GratuityAmountValidator.Result.TooLow,
                    GratuityAmountValidator.Result.TooHigh ->
                        State.NotValidTipAmount(
                            amount = state.amount,
                            currency = state.currency,
                            gratuity = state.gratuity,
                            maxPercentage = state.maxPercentage,
                            type = state.type,
                            useCents = state.useCents,
                            currencyFraction = state.currencyFraction,
                            validationResult = result,
                            supportedAccessibilityModes = state.supportedAccessibilityModes
                        )
                }


            // The percent is turned into an amount first, and that amount is what gets validated
            // and stored; for example, 15 percent of 5000 is 750.
            state is State.EnteringCustomPercentOption ->
                when (val result: GratuityAmountValidator.Result = validator.validateGratuity(
                    state.type,
                    state.gratuity.toGratuityAmount(state.amount),
                    state.amount,
                    state.maxPercentage
                )) {
                    // The conversion is repeated here and gives the same amount that was
                    // validated.
                    GratuityAmountValidator.Result.Valid -> State.TipAmountEntered(
                        gratuity = state.gratuity.toGratuityAmount(state.amount),
                        type = state.type,
                        isPreset = false
                    )
                    GratuityAmountValidator.Result.Skipped -> State.TipAmountEntered(
                        gratuity = 0L,
                        type = state.type,
                        isPreset = false
                    )
                    // The NotValid state keeps the percent, not the converted amount, so editing
                    // continues in percent.
                    GratuityAmountValidator.Result.TooLow,
                    GratuityAmountValidator.Result.TooHigh ->
                        State.NotValidCustomPercentOption(
                            amount = state.amount,
                            currency = state.currency,
                            gratuity = state.gratuity,
                            total = state.total,
                            maxPercentage = state.maxPercentage,
                            type = state.type,
                            options = state.options,
                            useCents = state.useCents,
                            validationResult = result,
                            supportedAccessibilityModes = state.supportedAccessibilityModes,
                            accessibilityModeType = state.accessibilityModeType
                        )
                }

            // Already an amount, so it is validated as is.
            state is State.EnteringCustomAmountOption ->
                when (val result: GratuityAmountValidator.Result =
                    validator.validateGratuity(
                        state.type,
                        state.gratuity,
                        state.amount,
                        state.maxPercentage
                    )) {
                    GratuityAmountValidator.Result.Valid -> {
                        State.TipAmountEntered(
                            gratuity = state.gratuity,
                            type = state.type,
                            isPreset = false
                        )
                    }
                    GratuityAmountValidator.Result.Skipped -> {
                        State.TipAmountEntered(
                            gratuity = 0L,
                            type = state.type,
                            isPreset = false
                        )
                    }
                    // maxAmount is maxPercentage times amount over 100 in Long arithmetic, so the
                    // remainder is dropped: 15 percent of 999 gives 149.
                    GratuityAmountValidator.Result.TooLow,
                    GratuityAmountValidator.Result.TooHigh ->
                        State.NotValidCustomAmountOption(
                            amount = state.amount,
                            currency = state.currency,
                            gratuity = state.gratuity,
                            total = state.total,
                            maxAmount = state.maxPercentage * state.amount / 100,
                            maxPercentage = state.maxPercentage,
                            type = state.type,
                            options = state.options,
                            useCents = state.useCents,
                            currencyFraction = state.currencyFraction,
                            validationResult = result,
                            supportedAccessibilityModes = state.supportedAccessibilityModes,
                            accessibilityModeType = state.accessibilityModeType
                        )
                }
            else -> state
        }
    }

    /**
     * Picking a preset validates its percent, converted to an amount, against the bill. Outside
     * ChooseTipping the intent is ignored.
     */
    private fun reduce(state: State, intent: ViewIntent.OptionSelected): State {
        return when {
            state !is State.ChooseTipping -> state

            else ->
                when (validator.validateGratuity(
                    state.type,
                    intent.option.gratuity.toGratuityAmount(state.amount),
                    state.amount,
                    state.maxPercentage
                )) {
                    // A valid preset finishes with the converted amount, marked as a preset; for
                    // example, 20 percent of 5000 is 1000.
                    GratuityAmountValidator.Result.Valid ->
                        State.TipAmountEntered(
                            gratuity = intent.option.gratuity.toGratuityAmount(state.amount),
                            type = state.type,
                            isPreset = true
                        )
                    // Skipped finishes with zero, still marked as a preset.
                    GratuityAmountValidator.Result.Skipped ->
                        State.TipAmountEntered(gratuity = 0L, type = state.type, isPreset = true)
                    // Too high leaves the list showing, so the user can pick another option.
                    GratuityAmountValidator.Result.TooHigh -> state
                    // Too low is treated as impossible for a preset and throws.
                    GratuityAmountValidator.Result.TooLow -> throw AssertionError()
                }
        }
    }

    /**
     * Custom entry starts at zero percent with total equal to the amount. options and the
     * accessibility mode are kept for the way back.
     */
    private fun reduce(state: State, option: ViewIntent.CustomOption): State {
        return when {
            state !is State.ChooseTipping -> state
            else ->
                State.EnteringCustomPercentOption(
                    amount = state.amount,
                    currency = state.currency,
                    gratuity = 0L,
                    total = state.amount,
                    maxPercentage = state.maxPercentage,
                    type = state.type,
                    useCents = state.useCents,
                    options = state.options,
                    supportedAccessibilityModes = state.supportedAccessibilityModes,
                    accessibilityModeType = state.accessibilityModeType
                )
        }
    }

    /**
     * Plus steps the custom tip up. Percent states step by one percent. Amount states step by one
     * whole currency unit (10 to the power of the fraction digits) whatever useCents says, so with
     * two digits 500 becomes 600. A step past MAX_TIP_AMOUNT keeps the old value, and NotValid
     * states always return to their Entering form.
     */
    private fun reduce(state: State, clicked: ViewIntent.PlusButtonClicked): State {
        return when {
            // An unchanged value, such as one held at the cap, returns the same instance.
            state is State.EnteringCustomPercentOption -> {
                val gratuity = state.gratuity.increaseGratuityValue()
                if (gratuity == state.gratuity)
                    state
                else
                    State.EnteringCustomPercentOption(
                        amount = state.amount,
                        currency = state.currency,
                        gratuity = gratuity,
                        total = state.amount.addPercents(gratuity),
                        type = state.type,
                        maxPercentage = state.maxPercentage,
                        useCents = state.useCents,
                        options = state.options,
                        supportedAccessibilityModes = state.supportedAccessibilityModes,
                        accessibilityModeType = state.accessibilityModeType,
                    )
            }
            // The step clears the error even when the cap kept the value.
            state is State.NotValidCustomPercentOption -> {
                val gratuity = state.gratuity.increaseGratuityValue()
                State.EnteringCustomPercentOption(
                    amount = state.amount,
                    currency = state.currency,
                    gratuity = gratuity,
                    total = state.amount.addPercents(gratuity),
                    type = state.type,
                    maxPercentage = state.maxPercentage,
                    useCents = state.useCents,
                    options = state.options,
                    supportedAccessibilityModes = state.supportedAccessibilityModes,
                    accessibilityModeType = state.accessibilityModeType,
                )
            }
            // The step ignores currencyFraction and uses the currency's full multiplier.
            state is State.EnteringCustomAmountOption -> {
                val gratuity = state.gratuity.increaseGratuityValue(state.currency.getFractionMultiplier())
                if (gratuity == state.gratuity)
                    state
                else
                    State.EnteringCustomAmountOption(
                        amount = state.amount,
                        currency = state.currency,
                        gratuity = gratuity,
                        total = state.amount + gratuity,
                        maxPercentage = state.maxPercentage,
                        type = state.type,
                        useCents = state.useCents,
                        currencyFraction = state.currencyFraction,
                        options = state.options,
                        supportedAccessibilityModes = state.supportedAccessibilityModes,
                        accessibilityModeType = state.accessibilityModeType,
                    )
            }
            // Same step, leaving the error state.
            state is State.NotValidCustomAmountOption -> {
                val gratuity = state.gratuity.increaseGratuityValue(state.currency.getFractionMultiplier())
                State.EnteringCustomAmountOption(
                    amount = state.amount,
                    currency = state.currency,
                    gratuity = gratuity,
                    total = state.amount + gratuity,
                    maxPercentage = state.maxPercentage,
                    type = state.type,
                    useCents = state.useCents,
                    currencyFraction = state.currencyFraction,
                    options = state.options,
                    supportedAccessibilityModes = state.supportedAccessibilityModes,
                    accessibilityModeType = state.accessibilityModeType,
                )
            }
            else -> state
        }
    }

    /**
     * Minus mirrors Plus but never goes below zero: with a step of 100, a tip of 50 becomes 0.
     */
    private fun reduce(state: State, clicked: ViewIntent.MinusButtonClicked): State {
        return when {
            // At zero percent nothing changes, and the same instance is returned.
            state is State.EnteringCustomPercentOption -> {
                val gratuity = state.gratuity.decreaseGratuityValue()
                if (gratuity == state.gratuity)
                    state
                else
                    State.EnteringCustomPercentOption(
                        amount = state.amount,
                        currency = state.currency,
                        gratuity = gratuity,
                        total = state.amount.addPercents(gratuity),
                        maxPercentage = state.maxPercentage,
                        type = state.type,
                        useCents = state.useCents,
                        options = state.options,
                        supportedAccessibilityModes = state.supportedAccessibilityModes,
                        accessibilityModeType = state.accessibilityModeType,
                    )
            }
            // Leaves the error state, even at zero.
            state is State.NotValidCustomPercentOption -> {
                val gratuity = state.gratuity.decreaseGratuityValue()
                State.EnteringCustomPercentOption(
                    amount = state.amount,
                    currency = state.currency,
                    gratuity = gratuity,
                    total = state.amount.addPercents(gratuity),
                    maxPercentage = state.maxPercentage,
                    type = state.type,
                    useCents = state.useCents,
                    options = state.options,
                    supportedAccessibilityModes = state.supportedAccessibilityModes,
                    accessibilityModeType = state.accessibilityModeType,
                )
            }
            // Steps down by one whole currency unit, clamped at zero.
            state is State.EnteringCustomAmountOption -> {
                val gratuity = state.gratuity.decreaseGratuityValue(state.currency.getFractionMultiplier())
                if (gratuity == state.gratuity)
                    state
                else
                    State.EnteringCustomAmountOption(
                        amount = state.amount,
                        currency = state.currency,
                        gratuity = gratuity,
                        total = state.amount + gratuity,
                        maxPercentage = state.maxPercentage,
                        type = state.type,
                        useCents = state.useCents,
                        currencyFraction = state.currencyFraction,
                        options = state.options,
                        supportedAccessibilityModes = state.supportedAccessibilityModes,
                        accessibilityModeType = state.accessibilityModeType,
                    )
            }
            // Returns to amount entry with the error dropped.
            state is State.NotValidCustomAmountOption -> {
                val gratuity = state.gratuity.decreaseGratuityValue(state.currency.getFractionMultiplier())
                State.EnteringCustomAmountOption(
                    amount = state.amount,
                    currency = state.currency,
                    gratuity = gratuity,
                    total = state.amount + gratuity,
                    maxPercentage = state.maxPercentage,
                    type = state.type,
                    useCents = state.useCents,
                    currencyFraction = state.currencyFraction,
                    options = state.options,
                    supportedAccessibilityModes = state.supportedAccessibilityModes,
                    accessibilityModeType = state.accessibilityModeType,
                )
            }
            else -> state
        }
    }

    /**
     * Switches a custom percent to amount entry. The tip meant a percent and would mean an amount
     * after the switch, so it resets to zero with total equal to amount. The multiplier is
     * recomputed from useCents and the currency.
     */
    private fun reduce(state: State, amount: ViewIntent.SwitchToAmount): State {
        return when (state) {
            is State.EnteringCustomPercentOption -> State.EnteringCustomAmountOption(
                amount = state.amount,
                currency = state.currency,
                gratuity = 0L,
                total = state.amount,
                maxPercentage = state.maxPercentage,
                type = state.type,
                useCents = state.useCents,
                currencyFraction = if (state.useCents) 1 else state.currency.getFractionMultiplier(),
                options = state.options,
                supportedAccessibilityModes = state.supportedAccessibilityModes,
                accessibilityModeType = state.accessibilityModeType
            )
            is State.NotValidCustomPercentOption -> State.EnteringCustomAmountOption(
                amount = state.amount,
                currency = state.currency,
                gratuity = 0L,
                total = state.amount,
                maxPercentage = state.maxPercentage,
                type = state.type,
                useCents = state.useCents,
                currencyFraction = if (state.useCents) 1 else state.currency.getFractionMultiplier(),
                options = state.options,
                supportedAccessibilityModes = state.supportedAccessibilityModes,
                accessibilityModeType = state.accessibilityModeType
            )
            else -> state
        }
    }

    /**
     * The reverse switch, which also resets the tip to zero, since an amount is not a percent.
     */
    private fun reduce(state: State, percent: ViewIntent.SwitchToPercent): State {
        return when (state) {
            is State.EnteringCustomAmountOption -> State.EnteringCustomPercentOption(
                amount = state.amount,
                currency = state.currency,
                gratuity = 0L,
                total = state.amount,
                maxPercentage = state.maxPercentage,
                type = state.type,
                useCents = state.useCents,
                options = state.options,
                supportedAccessibilityModes = state.supportedAccessibilityModes,
                accessibilityModeType = state.accessibilityModeType
            )
            is State.NotValidCustomAmountOption -> State.EnteringCustomPercentOption(
                amount = state.amount,
                currency = state.currency,
                gratuity = 0L,
                total = state.amount,
                maxPercentage = state.maxPercentage,
                type = state.type,
                useCents = state.useCents,
                options = state.options,
                supportedAccessibilityModes = state.supportedAccessibilityModes,
                accessibilityModeType = state.accessibilityModeType
            )
            else -> state
        }
    }

    /**
     * Cancel goes back one level where there is one, and otherwise ends in Cancelled holding the
     * current state. Custom entry returns to the preset list, and Extra-type entry returns to the
     * offer. Total or Percent entry, the offer, the list, Initial and a picked accessibility mode
     * become Cancelled. Other states are left alone.
     */
    private fun reduce(state: State, intent: ViewIntent.Cancel): State {
        return when {
            // Even before Start, Cancel yields Cancelled, wrapping Initial so Continue returns to
            // it.
            state === State.Initial ->
                State.Cancelled(state)

            state is State.OfferTipping ->
                State.Cancelled(state)

            // For Extra, entry came from the offer, so Cancel shows the offer again and drops the
            // typed tip.
            state is State.EnteringTipAmount ->
                when (state.type) {
                    is GratuityRequestType.Total -> State.Cancelled(state)
                    is GratuityRequestType.Extra ->
                        State.OfferTipping(
                            amount = state.amount,
                            currency = state.currency,
                            maxPercentage = state.maxPercentage,
                            useCents = state.useCents,
                            type = state.type,
                            supportedAccessibilityModes = state.supportedAccessibilityModes,
                        )
                    is GratuityRequestType.Percent -> State.Cancelled(state)
                }

            // Same rule as for EnteringTipAmount, with the validation error dropped.
            state is State.NotValidTipAmount ->
                when (state.type) {
                    is GratuityRequestType.Total -> State.Cancelled(state)
                    is GratuityRequestType.Extra ->
                        State.OfferTipping(
                            amount = state.amount,
                            currency = state.currency,
                            maxPercentage = state.maxPercentage,
                            useCents = state.useCents,
                            type = state.type,
                            supportedAccessibilityModes = state.supportedAccessibilityModes
                        )
                    is GratuityRequestType.Percent -> State.Cancelled(state)
                }

            // The preset list is the first Percent screen, so Cancel wraps it.
            state is State.ChooseTipping ->
                State.Cancelled(state)

            // Custom entry returns to the preset list with the same options and mode, and the
            // custom tip is lost.
            state is State.EnteringCustomPercentOption ->
                State.ChooseTipping(
                    amount = state.amount,
                    currency = state.currency,
                    maxPercentage = state.maxPercentage,
                    useCents = state.useCents,
                    type = state.type,
                    options = state.options,
                    supportedAccessibilityModes = state.supportedAccessibilityModes,
                    accessibilityModeType = state.accessibilityModeType
                )

            state is State.NotValidCustomPercentOption ->
                State.ChooseTipping(
                    amount = state.amount,
                    currency = state.currency,
                    maxPercentage = state.maxPercentage,
                    useCents = state.useCents,
                    type = state.type,
                    options = state.options,
                    supportedAccessibilityModes = state.supportedAccessibilityModes,
                    accessibilityModeType = state.accessibilityModeType
                )


            state is State.EnteringCustomAmountOption ->
                State.ChooseTipping(
                    amount = state.amount,
                    currency = state.currency,
                    maxPercentage = state.maxPercentage,
                    useCents = state.useCents,
                    type = state.type,
                    options = state.options,
                    supportedAccessibilityModes = state.supportedAccessibilityModes,
                    accessibilityModeType = state.accessibilityModeType
                )

            state is State.NotValidCustomAmountOption ->
                State.ChooseTipping(
                    amount = state.amount,
                    currency = state.currency,
                    maxPercentage = state.maxPercentage,
                    useCents = state.useCents,
                    type = state.type,
                    options = state.options,
                    supportedAccessibilityModes = state.supportedAccessibilityModes,
                    accessibilityModeType = state.accessibilityModeType
                )

            // A picked accessibility mode is wrapped, so Continue returns to this same mode state.
            state is State.SelectAccessibilityMode ->
                State.Cancelled(state)

            else -> state
        }
    }

    /**
     * Continue undoes a Cancelled by restoring the wrapped state, and leaves the accessibility
     * states for the preset list they kept. It does nothing elsewhere.
     */
    private fun reduce(state: State, intent: ViewIntent.Continue): State {
        return when {
            // Restores the exact state, typed tip and error included.
            state is State.Cancelled -> state.previousState
            state is State.SelectAccessibilityMode -> state.chooseTipping
            state is State.SelectingAccessibilityMode -> state.chooseTipping
            state is State.HideAccessibilityModeOptions -> state.chooseTipping
            else -> state
        }
    }

    /**
     * Opens the mode list from the preset list only, keeping the list for the way back.
     */
    private fun reduce(
        state: State,
        modes: ViewIntent.ShowAvailableAccessibilityModes
    ): State {
        return when {
            state is State.ChooseTipping -> State.ShowAccessibilityModeOptions(
                supportedAccessibilityModes = state.supportedAccessibilityModes,
                chooseTipping = state
            )
            else -> state
        }
    }

    /**
     * Leaves any of these accessibility states for the preset list it holds. The picked mode is
     * not written into that list's accessibilityModeType.
     */
    private fun reduce(
        state: State,
        modes: ViewIntent.CancelAccessibilityMode
    ): State {
        return when {
            state is State.SelectAccessibilityMode -> state.chooseTipping
            state is State.ShowAccessibilityModeOptions -> state.chooseTipping
            state is State.SelectingAccessibilityMode -> state.chooseTipping
            else -> state
        }
    }

    /**
     * Marks the open list as being closed; the preset list comes back on Continue.
     */
    private fun reduce(
        state: State,
        modes: ViewIntent.HideAvailableAccessibilityModes
    ): State {
        return when {
            state is State.ShowAccessibilityModeOptions -> State.HideAccessibilityModeOptions(
                chooseTipping = state.chooseTipping
            )
            else -> state
        }
    }

    /**
     * Records the chosen mode along with the kept preset list, and only while the list is open.
     * Start is accepted again from the resulting state.
     */
    private fun reduce(
        state: State,
        mode: ViewIntent.SelectAccessibilityMode
    ): State {
        return when {
            state is State.ShowAccessibilityModeOptions -> State.SelectAccessibilityMode(
                chooseTipping = state.chooseTipping,
                accessibilityModeType = mode.mode
            )
            else -> state
        }
    }

    /**
     * Adds a percentage to a value with Long division, which drops remainders: 2000 plus 15
     * percent is 300 + 2000 = 2300, and 999 plus 15 percent is 149 + 999 = 1148.
     */
    private fun Long.addPercents(percents: Long): Long = percents * this / 100 + this

    /**
     * Steps down by multiplier, clamped at zero so the tip never turns negative.
     */
    private fun Long.decreaseGratuityValue(multiplier: Long = 1L): Long =
        (this - multiplier).coerceAtLeast(0L)

    /**
     * Applies a key to a value whose digits each count multiplier units. A digit shifts the value
     * left one place and adds the digit times multiplier; double zero shifts two places. Back
     * drops the last digit and keeps the result a whole multiple of multiplier. Results above
     * multiplier times MAX_TIP_AMOUNT are refused.
     */
    private fun Long.editGratuityValue(event: KeyPad, multiplier: Long = 1L): Long {
        // Any other key type leaves the value as is.
        val edited = when (event.type) {
            // With multiplier 100, starting at 0, pressing 5 gives 500 and then 3 gives 5300. With
            // multiplier 1, pressing 1 then 2 gives 12.
            KeyPadType.RAW -> 10 * this + event.value * multiplier
            // Shifts by two places, so 500 becomes 50000. The multiplier is already part of the
            // value, so it is not applied again.
            KeyPadType.DOUBLE_ZERO -> 100 * this
            // Back with multiplier 100 turns 5300 into 5300 / 1000 = 5, times 100, which is 500.
            // With multiplier 1, 12 becomes 1. At zero it stays zero.
            KeyPadType.BACK -> this / (10 * multiplier) * multiplier
            else -> this
        }
        // Input that would exceed the maximum is ignored and the previous value kept
        return edited.takeIf { it <= multiplier * MAX_TIP_AMOUNT } ?: this
    }

    /**
     * 10 to the power of the currency's default fraction digits: 2 digits give 100, and 0 digits
     * give 1.
     */
    private fun Currency.getFractionMultiplier(): Long =
        10.0.pow(defaultFractionDigits).toLong()

    /**
     * Steps up by multiplier; a result above MAX_TIP_AMOUNT keeps the old value.
     */
    private fun Long.increaseGratuityValue(multiplier: Long = 1L): Long =
        (multiplier + this).takeIf { it <= MAX_TIP_AMOUNT } ?: this

    /**
     * Treats the receiver as a percent of amount, with Long division: 15 percent of 5000 is 750.
     */
    private fun Long.toGratuityAmount(amount: Long): Long = this * amount / 100

    /**
     * Builds presets from the request's percentages, skipping zero and negatives. With amount 5000
     * and [10, 0, 20], the result is "10%" with total 5500 and gratuity 10, then "20%" with total
     * 6000 and gratuity 20.
     */
    private fun List<Int>.toPresets(amount: Long): List<TippingOption> =
        filter { it > 0 }.map { TippingOption("$it%", amount * it / 100 + amount, it.toLong()) }
}
