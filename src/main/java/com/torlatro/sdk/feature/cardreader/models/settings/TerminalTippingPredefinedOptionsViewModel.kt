package com.torlatro.sdk.feature.cardreader.models.settings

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

/**
 * Allows to edit the predefined tipping options.
 *
 * @property state The UI state of the ViewModel.
 */
class TerminalTippingPredefinedOptionsViewModel private constructor(
    initialOptions: List<Int>,
    currency: Currency,
    initialEditMode: EditMode,
    maxPercentage: Int,
    private val paymentConfigurationManagerLazy: Lazy<PaymentConfigurationManager>,
) : ViewModel() {
    constructor(
        initialOptions: List<Int>,
        currency: Currency,
        initialEditMode: EditMode,
        maxPercentage: Int,
        paymentConfigurationManager: PaymentConfigurationManager,
    ) : this(initialOptions, currency, initialEditMode, maxPercentage, lazyOf(paymentConfigurationManager))

    /**
     * Used by Factory. The manager is fetched from the global context on first use, which is the
     * first preset push in mutate.
     */
    private constructor(
        initialOptions: List<Int>,
        currency: Currency,
        initialEditMode: EditMode,
        maxPercentage: Int,
    ) : this(
        initialOptions, currency, initialEditMode, maxPercentage,
        lazy {
            TorlatroGlobalContext.get(KeyTag(PaymentConfigurationManager::class.java), null)
        }
    )

    /**
     * The states of the screen:
     * - [Updated] - display current configured predefined option list values;
     * - [EditPredefinedOptions] - this state allows to modify each of the predefined option values
     * separately based on selected calculation type.
     *
     * Every [intent] received depending on that state invokes a reduction that results
     * in a state to the view.
     */
    sealed class State {
        class Updated(
            val options: List<Int>,
            val currency: Currency,
            val editMode: EditMode,
            val maxPercentage: Int,
        ) : State()

        data class EditPredefinedOptions(
            val initialOptions: List<Int>,
            val modifiedOptions: List<Int?>,
            val currency: Currency,
            val maxPercentage: Int,
            val editMode: EditMode,
            val editErrors: List<EditError>,
        ) : State()
    }

    sealed class ViewIntent {
        /**
         * Start editing the list of the predefined tipping options from the [State.Updated] state.
         */
        object StartEdit : ViewIntent()

        /**
         * Change the calculation type between [EditMode.AMOUNT] and [EditMode.PERCENT].
         *
         * @property editMode An edit mode to be applied to the predefined options list.
         */
        class ChangeEditMode(val editMode: EditMode) : ViewIntent()

        /**
         * Update the option at [index] according to the key typed by the user. The updated option
         * is validated.
         *
         * @property type [KeyPadType] A user typed action type to modify the certain option value.
         * @property index An index of the option being changed.
         * @property value A value typed by the user.
         */
        class UpdateOptionValue(val type: KeyPadType, val index: Int, val value: Int?) : ViewIntent()

        /**
         * Confirm all the changes made for the predefined options list.
         */
        object ConfirmEdit : ViewIntent()

        /**
         * Leave the [State.EditPredefinedOptions] state and roll back all the changes done in this
         * edit session.
         */
        object CancelEdit : ViewIntent()
    }

    /**
     * Validation result of a single predefined option.
     */
    enum class EditError {
        NONE, EMPTY, GRATUITY_TOO_LOW, GRATUITY_TOO_HIGH
    }

    /**
     * A type of value of the predefined options: [PERCENT] - a percentage, [AMOUNT] - an amount
     * of the currency.
     */
    enum class EditMode {
        PERCENT, AMOUNT;

        companion object {
            /**
             * An ordinal outside 0..1 throws, and reordering the constants changes which mode a
             * stored ordinal maps to.
             */
            fun modeByOrdinal(ordinal: Int): EditMode = values()[ordinal]
        }
    }

    private val paymentConfigurationManager get() = paymentConfigurationManagerLazy.value

    val state: LiveData<State>

    private val _state = MutableState.create<State>(
        State.Updated(
            initialOptions, currency, initialEditMode, maxPercentage,
        ),
        ::mutate,
    )

    /**
     * Runs after _state is initialised because it is declared below it; moving it above would read
     * an uninitialised _state.
     */
    init {
        state = _state.toLiveData()
    }

    /**
     * Notify the ViewModel regarding in-progress actions and user interaction.
     *
     * @param intent The current user action.
     */
    fun intent(intent: ViewIntent) {
        _state.update { state ->
            val newState = reduce(state, intent)
            Log.TerminalTippingPredefinedOptionsViewModel.d("State: $state -> $newState Intent: $intent")
            newState
        }
    }

    /**
     * Pushes presets only when an edit session ends in Updated with a list different from the one
     * it started with. Cancel restores initialOptions, so it never pushes.
     */
    internal fun mutate(old: State, current: State) {
        if (old is State.EditPredefinedOptions && current is State.Updated) {
            if (old.initialOptions != current.options) {
                val action = PaymentConfigurationManager.Action.UpdateTippingPresets(
                    ReaderModel.DatecsTouchV1,
                    current.options,
                )
                paymentConfigurationManager.action(action)
            }
        }
    }

    internal fun reduce(state: State, intent: ViewIntent): State = when (state) {
        is State.Updated -> reduce(state, intent)
        is State.EditPredefinedOptions -> reduce(state, intent)
    }

    private fun reduce(
        current: State.EditPredefinedOptions,
        intent: ViewIntent,
    ): State = when (intent) {
        is ViewIntent.ChangeEditMode -> {
            // Only the mode changes; existing values are not converted.
            current.copy(
                editMode = intent.editMode,
            )
        }

        is ViewIntent.UpdateOptionValue -> {
            val options = current.modifiedOptions.mapIndexed { index, optionValue ->
                if (index == intent.index) {
                    if (intent.type == KeyPadType.RAW) {
                        // Appends one digit only while room remains. For example, 12 with 5
                        // becomes 125, and 125 stays 125.
                        if (optionValue.toStringOrBlank().length + 1 <= MAX_INPUT_LENGTH) {
                            (optionValue.toStringOrBlank() + intent.value).toInt()
                        } else {
                            optionValue
                        }
                    } else if (intent.type == KeyPadType.BACK) {
                        // A null option becomes "null", then "nul", which parses to null, so an
                        // empty slot stays empty. For example, 15 becomes 1 and 5 becomes null.
                        optionValue.toString().dropLast(1).toIntOrNull()
                    } else {
                        if (intent.type == KeyPadType.DOUBLE_ZERO) {
                            // Needs two free characters. For example, 5 becomes 500, 12 stays 12,
                            // and an empty slot becomes 0.
                            if (optionValue.toStringOrBlank().length + 2 <= MAX_INPUT_LENGTH) {
                                (optionValue.toStringOrBlank() + "00").toInt()
                            } else {
                                optionValue
                            }
                        } else {
                            optionValue
                        }
                    }
                } else {
                    optionValue
                }
            }
            val errorList = current.editErrors.mapIndexed { index, errorType ->
                val optionValue = options[index]
                // Only the edited option is revalidated; the others keep their previous error.
                if (index == intent.index) {
                    when {
                        optionValue == null -> EditError.EMPTY
                        // Catches the 0 that double zero produces on an empty slot.
                        optionValue < 1 -> EditError.GRATUITY_TOO_LOW
                        optionValue > current.maxPercentage -> EditError.GRATUITY_TOO_HIGH
                        else -> EditError.NONE
                    }
                } else {
                    errorType
                }
            }
            current.copy(
                modifiedOptions = options,
                editErrors = errorList,
            )
        }

        // Restores the values but keeps the current edit mode.
        ViewIntent.CancelEdit -> State.Updated(
            current.initialOptions, current.currency, current.editMode, current.maxPercentage,
        )

        ViewIntent.ConfirmEdit -> {
            // Cleared slots are dropped. For example, [10, null, 20] becomes [10, 20], which
            // differs from initialOptions and so is pushed by mutate.
            val confirmedOptions = current.modifiedOptions.filterNotNull()
            State.Updated(
                confirmedOptions,
                current.currency,
                current.editMode,
                current.maxPercentage,
            )
        }

        // A repeated StartEdit keeps the edit in progress.
        ViewIntent.StartEdit -> current
    }

    private fun reduce(
        current: State.Updated,
        intent: ViewIntent,
    ): State = when (intent) {
        // Snapshots options as both the rollback copy and the working copy, with one NONE error
        // per option.
        ViewIntent.StartEdit -> State.EditPredefinedOptions(
            current.options,
            current.options,
            current.currency,
            current.maxPercentage,
            current.editMode,
            List(current.options.size) { EditError.NONE },
        )

        else -> current
    }

    /**
     * Ignores modelClass and always builds this ViewModel.
     */
    class Factory(
        private val initialOptions: List<Int>,
        private val currency: Currency,
        private val maxPercentage: Int,
        private val initialEditMode: EditMode,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = TerminalTippingPredefinedOptionsViewModel(
            initialOptions,
            currency,
            initialEditMode,
            maxPercentage,
        ) as T
    }

    /**
     * Null gives an empty string, so an empty slot counts as length 0.
     */
    private fun Int?.toStringOrBlank(): String = this?.toString().orEmpty()
}
