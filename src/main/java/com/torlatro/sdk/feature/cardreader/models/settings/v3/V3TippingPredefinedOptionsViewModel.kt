/*
 * Holds the editable list of predefined tipping values for the V3 reader as a small state machine.
 * The view sends ViewIntents to intent(), and the reduce overloads map the current State plus the
 * intent to the next State. StartEdit copies the options into an EditPredefinedOptions draft,
 * keypad presses rewrite one slot and revalidate it, and ConfirmEdit or CancelEdit returns to
 * Updated. mutate, handed to MutableState with the initial state, compares old and new states. It
 * pushes options to the PaymentConfigurationManager only when an edit session ends with values
 * that differ from its starting ones.
 */
package com.torlatro.sdk.feature.cardreader.models.settings.v3

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.torlatro.sdk.commons.ext.state.toLiveData
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.context.KeyTag
import com.torlatro.sdk.core.context.TorlatroGlobalContext
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.tipping.core.KeyPadType

import java.util.Currency

class V3TippingPredefinedOptionsViewModel private constructor(
    initialOptions: List<Int>,
    currency: Currency,
    initialEditMode: EditMode,
    maxPercentage: Int,
    paymentConfigurationManagerLazy: Lazy<PaymentConfigurationManager>
) : ViewModel() {
    enum class EditMode {
        PERCENT, AMOUNT;

        companion object {
            /**
             * Indexes values() directly, so an ordinal outside 0..1 throws instead of falling back
             * to a mode.
             */
            fun modeByOrdinal(ordinal: Int) = values()[ordinal]
        }
    }

    enum class EditError {
        NONE, EMPTY, GRATUITY_TOO_LOW, GRATUITY_TOO_HIGH
    }

    sealed class State {
        class Updated(
            val options: List<Int>,
            val currency: Currency,
            val editMode: EditMode,
            val maxPercentage: Int
        ) : State()

        /**
         * Draft kept while editing: initialOptions is the baseline restored on cancel and compared
         * in mutate, a null in modifiedOptions marks a cleared slot, and editErrors is
         * index-aligned with modifiedOptions.
         */
        data class EditPredefinedOptions(
            val initialOptions: List<Int>,
            val modifiedOptions: List<Int?>,
            val currency: Currency,
            val maxPercentage: Int,
            val editMode: EditMode,
            val editErrors: List<EditError>
        ) : State()
    }

    sealed class ViewIntent {
        object StartEdit : ViewIntent()
        class ChangeEditMode(val editMode: EditMode) : ViewIntent()
        class UpdateOptionValue(
            val type: KeyPadType,
            val index: Int,
            val value: Int?
        ) : ViewIntent()

        object ConfirmEdit : ViewIntent()
        object CancelEdit : ViewIntent()
    }

    /**
     * Starts outside edit mode; ::mutate is passed to MutableState together with this initial
     * state.
     */
    private val _state: MutableState<State> = MutableState.create(
        State.Updated(
            options = initialOptions,
            currency = currency,
            editMode = initialEditMode,
            maxPercentage = maxPercentage
        ), ::mutate
    )

    val state: LiveData<State> = _state.toLiveData()
    /**
     * Read through the lazy, so on the Factory path the global context lookup happens only when
     * the first preset update is sent.
     */
    private val paymentConfigurationManager by paymentConfigurationManagerLazy

    /**
     * Each intent is reduced against the current state, and the transition is logged before the
     * result becomes the new state.
     */
    fun intent(intent: ViewIntent) = _state.update { current ->
        val updated = current.reduce(intent)
        Log.v3TippingPredefinedOptionsViewModel.d("State: $current -> $updated Intent: $intent")

        updated
    }

    internal fun mutate(old: State, new: State) {
        // Only the exit from an edit session matters; cancel yields initialOptions again and fails
        // the inequality, as does confirming unchanged values, so neither sends anything.
        if (old is State.EditPredefinedOptions && new is State.Updated) {
            if (old.initialOptions != new.options) {
                // Presets are always sent for the DatecsV3 reader model.
                val updatePresetAction = PaymentConfigurationManager.Action.UpdateTippingPresets(
                    ReaderModel.DatecsV3,
                    new.options
                )

                paymentConfigurationManager.action(updatePresetAction)
            }
        }
    }

    internal fun State.reduce(intent: ViewIntent): State = when (this) {
        is State.Updated -> this.reduce(intent)
        is State.EditPredefinedOptions -> this.reduce(intent)
    }

    /**
     * Outside editing only StartEdit has an effect; every other intent returns the same state.
     */
    private fun State.Updated.reduce(intent: ViewIntent) = when (intent) {
        // Draft and baseline both start as the current options, with one NONE error per slot.
        ViewIntent.StartEdit -> State.EditPredefinedOptions(
            initialOptions = options,
            modifiedOptions = options,
            maxPercentage = maxPercentage,
            editMode = editMode,
            currency = currency,
            editErrors = List(options.size) { EditError.NONE }
        )
        else -> this
    }

    private fun State.EditPredefinedOptions.reduce(intent: ViewIntent) = when (intent) {
        is ViewIntent.ChangeEditMode -> copy(editMode = intent.editMode)
        is ViewIntent.UpdateOptionValue -> {
            // Only the slot at intent.index changes; the keypad works as digit entry capped at
            // MAX_INPUT_LENGTH characters.
            val modifiedOptions = modifiedOptions.mapIndexed { index, current ->
                if (index == intent.index) {
                    when (intent.type) {
                        // Appends the pressed digit: 1 then 5 gives 15, an empty slot with 7 gives
                        // 7, and at three digits, e.g. 150, the press is ignored.
                        KeyPadType.RAW -> if (toStringOrBlank(current).length + 1 <= MAX_INPUT_LENGTH) {
                            Integer.parseInt(toStringOrBlank(current) + intent.value)
                        } else {
                            current
                        }
                        // Removes the last digit: 15 becomes 1, 7 becomes null and marks the slot
                        // empty, and an empty slot stays null.
                        KeyPadType.BACK -> current.toString().dropLast(1).toIntOrNull()
                        KeyPadType.DOUBLE_ZERO -> {
                            // Appends two zeros only if room remains: 5 becomes 500, an empty slot
                            // becomes 0, and 15 stays 15.
                            if (toStringOrBlank(current).length + 2 <= MAX_INPUT_LENGTH) {
                                Integer.parseInt(toStringOrBlank(current) + "00")
                            } else {
                                current
                            }
                        }
                        else -> current
                    }
                } else {
                    current
                }
            }
            // Only the edited slot is revalidated, reading the new modifiedOptions; other slots
            // keep their previous error.
            val editErrors = editErrors.mapIndexed { index, current ->
                val predefinedOption = modifiedOptions[index]
                if (index == intent.index) {
                    when {
                        predefinedOption == null -> EditError.EMPTY
                        // The same 1..maxPercentage range applies in both edit modes; with
                        // maxPercentage 30, 0 is too low and 35 too high.
                        predefinedOption < 1 -> EditError.GRATUITY_TOO_LOW
                        predefinedOption > maxPercentage -> EditError.GRATUITY_TOO_HIGH
                        else -> EditError.NONE
                    }
                } else {
                    current
                }
            }

            copy(modifiedOptions = modifiedOptions, editErrors = editErrors)
        }
        // Empty slots are dropped, so [10, null, 20] confirms as [10, 20]; editErrors are not
        // consulted.
        ViewIntent.ConfirmEdit -> State.Updated(
            options = modifiedOptions.filterNotNull(),
            editMode = editMode,
            currency = currency,
            maxPercentage = maxPercentage
        )
        // Discards the draft and restores the baseline captured at StartEdit.
        ViewIntent.CancelEdit -> State.Updated(
            options = initialOptions,
            editMode = editMode,
            currency = currency,
            maxPercentage = maxPercentage
        )
        else -> this
    }

    /**
     * Lets an empty slot act as having no digits when the next number is built by concatenation.
     */
    private fun toStringOrBlank(value: Int?) = value?.toString() ?: ""

    /**
     * Constructor for callers that already hold a manager; wraps it in an already-initialised
     * Lazy.
     */
    constructor(
        initialOptions: List<Int>,
        currency: Currency,
        initialEditMode: EditMode,
        maxPercentage: Int,
        paymentConfigurationManager: PaymentConfigurationManager
    ) : this(initialOptions, currency, initialEditMode, maxPercentage, lazyOf(paymentConfigurationManager))

    private constructor(
        initialOptions: List<Int>,
        currency: Currency,
        initialEditMode: EditMode,
        maxPercentage: Int
    ) : this(
        initialOptions, currency, initialEditMode, maxPercentage,
        lazy {
            // Resolved from the global context on first access of paymentConfigurationManager, not
            // at construction.
            TorlatroGlobalContext.get(
                KeyTag(PaymentConfigurationManager::class.java),
                null
            )
        }
    )

    class Factory(
        private val initialOptions: List<Int>,
        private val currency: Currency,
        private val maxPercentage: Int,
        private val initialEditMode: EditMode
    ) : ViewModelProvider.Factory {
        // Ignores modelClass and casts unchecked, so it only ever yields this view model; the
        // Factory takes maxPercentage before initialEditMode, while the constructor takes them the
        // other way round.
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            V3TippingPredefinedOptionsViewModel(
                initialOptions,
                currency,
                initialEditMode,
                maxPercentage
            ) as T
    }
}
