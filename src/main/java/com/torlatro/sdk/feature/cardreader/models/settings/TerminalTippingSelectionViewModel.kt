/*
 * Keeps a tipping-settings screen state for the DatecsTouchV1 reader in step with the payment
 * configuration manager, in both directions. Manager states reach an observer, which turns them
 * into ViewIntents; intent() runs these through the reduce functions inside MutableState.update,
 * and the resulting State is exposed as LiveData. User intents go through the same reducers, and
 * mutate, passed to MutableState as its callback with the old and new state, turns relevant
 * changes into manager actions and one analytics event. The observer is registered during
 * construction and must be removed in onCleared.
 */
package com.torlatro.sdk.feature.cardreader.models.settings

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.torlatro.sdk.commons.ext.state.toLiveData
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.context.KeyTag
import com.torlatro.sdk.core.context.TorlatroGlobalContext
import com.torlatro.sdk.feature.cardreader.models.settings.TerminalTippingSelectionViewModel.State.Loading
import com.torlatro.sdk.feature.cardreader.models.settings.TerminalTippingSelectionViewModel.State.TippingAvailable
import com.torlatro.sdk.feature.cardreader.models.settings.TerminalTippingSelectionViewModel.State.TippingDisabled
import com.torlatro.sdk.feature.cardreader.models.settings.TerminalTippingSelectionViewModel.State.TippingEnabled
import com.torlatro.sdk.feature.cardreader.models.settings.TerminalTippingSelectionViewModel.State.TippingUnavailable
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.ui.InternalDependencyHolder
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType.Percent
import java.util.Currency

/**
 * Both public constructors funnel into this one by wrapping the manager in a Lazy, either already
 * resolved or looked up on first access.
 */
internal class TerminalTippingSelectionViewModel private constructor(private val paymentManagerLazy: Lazy<PaymentConfigurationManager>) : ViewModel() {
    @SuppressWarnings("unused")
    constructor(paymentConfigurationManager: PaymentConfigurationManager) :
        this(lazyOf(paymentConfigurationManager))

    /**
     * The no-argument form resolves the manager from the global context, keyed by the manager's
     * class.
     */
    @SuppressWarnings("unused")
    constructor() : this(lazy {
        TorlatroGlobalContext.get(KeyTag(PaymentConfigurationManager::class.java), null)
    })

    /**
     * Every read goes through the Lazy, so the first access, made by the init block during
     * construction, is what triggers the lookup.
     */
    private val paymentConfigurationManager: PaymentConfigurationManager
        get() = paymentManagerLazy.value

    /**
     * Declared before the observer and the init block because Kotlin initialises in declaration
     * order, and a synchronous observer callback during registration would call intent(), which
     * needs _state to exist.
     */
    private val _state = MutableState.create<State>(Loading, this::mutate)
    /**
     * Maps each manager state onto a ViewIntent rather than setting State directly, so config
     * changes pass through the same reducers as user actions.
     */
    private val paymentConfigurationObserver = object : StateObserver<PaymentConfigurationManager.State> {
        override fun onNext(state: PaymentConfigurationManager.State) {
            when (state) {
                is PaymentConfigurationManager.State.HasConfiguration -> {
                    val configs = state.configuration.gratuityConfigs
                    // Only the entry for DatecsTouchV1 is used, and null entries are skipped by
                    // the safe call; with no match the screen is told there is no configuration.
                    val gratuityConfig = configs.firstOrNull { it?.readerModel == ReaderModel.DatecsTouchV1 }
                        ?: run {
                            intent(ViewIntent.NoConfiguration)
                            // This return leaves onNext itself, because run is inline, so no
                            // ConfigUpdated is sent.
                            return
                        }
                    intent(
                        ViewIntent.ConfigUpdated(
                            isAvailable = gratuityConfig.isAvailable,
                            isEnabled = gratuityConfig.isEnabled,
                            selectedStyle = gratuityConfig.settingStyle,
                            customPercentages = gratuityConfig.customPercentages,
                            availableStyles = gratuityConfig.availableStyles,
                            currency = state.configuration.currency,
                            maxPercentage = gratuityConfig.maxPercentage
                        )
                    )
                }
                // Offline is treated exactly like a missing configuration.
                PaymentConfigurationManager.State.NoConfiguration, PaymentConfigurationManager.State.Offline -> {
                    intent(ViewIntent.NoConfiguration)
                }
                else -> intent(ViewIntent.Loading)
            }
        }
    }
    val state: LiveData<State> = _state.toLiveData()

    init {
        paymentConfigurationManager.state.addObserver(paymentConfigurationObserver)
    }

    /**
     * Unregisters the observer, which otherwise stays with the manager after this view model is
     * cleared and keeps issuing intents.
     */
    override fun onCleared() {
        paymentConfigurationManager.state.removeObserver(paymentConfigurationObserver)
        super.onCleared()
    }

    /**
     * Availability wins over the enabled flag, so isAvailable=false with isEnabled=true still
     * gives TippingUnavailable.
     */
    private fun onConfigUpdate(updated: ViewIntent.ConfigUpdated): State {
        return when {
            !updated.isAvailable -> TippingUnavailable
            updated.isEnabled -> TippingEnabled(updated.availableStyles, updated.selectedStyle, updated.customPercentages, updated.currency, updated.maxPercentage)
            else -> TippingDisabled(updated.availableStyles, updated.selectedStyle, updated.customPercentages, updated.currency, updated.maxPercentage)
        }
    }

    /**
     * The Loading intent sent for unknown manager states changes nothing here, and it is ignored
     * by every other state as well.
     */
    private fun reduce(current: Loading, intent: ViewIntent) = when (intent) {
        is ViewIntent.ConfigUpdated -> onConfigUpdate(intent)
        ViewIntent.NoConfiguration -> TippingUnavailable
        else -> current
    }

    private fun reportViewedTippingSettings(isTippingEnabled: Boolean) {
        InternalDependencyHolder.instance.analyticsReporter.report(
            InternalAnalyticsReporter.Event.ViewedTippingSettings(
                isTippingEnabled,
                ReaderModel.DatecsTouchV1
            )
        )
    }

    /**
     * Every state change, from either side, funnels through here, and each transition is logged
     * with its old state, new state and intent.
     */
    fun intent(intent: ViewIntent) {
        _state.update {
            reduce(it, intent).also { newState ->
                Log.TerminalTippingSettingsViewModel.d("State: $it -> $newState Intent: $intent")
            }
        }
    }

    // Pushes user-driven state changes back to the payment configuration manager
    internal fun mutate(old: State, state: State) {
        // A style change is pushed only while tipping stays enabled, and only when the hex codes
        // differ, so replacing the style with an equal-coded one sends nothing.
        when {
            old is TippingEnabled && state is TippingEnabled -> {
                if (old.selectedStyle.hexCode != state.selectedStyle.hexCode) {
                    paymentConfigurationManager.action(PaymentConfigurationManager.Action.SelectSettingsTippingStyle(ReaderModel.DatecsTouchV1, state.selectedStyle))
                }
            }
        }
        when {
            // Only a switch between Enabled and Disabled sends an action. The early return on the
            // same class also skips the analytics check below, which cannot apply anyway because
            // it needs an old Loading state.
            old is TippingAvailable && state is TippingAvailable -> {
                if (old.javaClass == state.javaClass)
                    return
                val action = when (state) {
                    is TippingEnabled -> {
                        PaymentConfigurationManager.Action.EnableTipping(ReaderModel.DatecsTouchV1)
                    }
                    else -> {
                        PaymentConfigurationManager.Action.DisableTipping(ReaderModel.DatecsTouchV1)
                    }
                }
                paymentConfigurationManager.action(action)
            }
        }
        when {
            // The viewed event fires once per leave from Loading into an available state,
            // recording whether tipping was enabled at that moment.
            old is Loading && state is TippingAvailable -> reportViewedTippingSettings(state is TippingEnabled)
        }
    }

    /**
     * Dispatches to the per-state reducer. The when is exhaustive over the sealed State, so adding
     * a state forces a branch here.
     */
    internal fun reduce(current: State, intent: ViewIntent): State {
        return when (current) {
            is Loading -> reduce(current, intent)
            is TippingUnavailable -> reduce(current, intent)
            is TippingDisabled -> reduceTippingDisabled(current, intent)
            is TippingEnabled -> reduceTippingEnabled(current, intent)
        }
    }

    /**
     * Only a config update can bring tipping back from unavailable.
     */
    private fun reduce(current: TippingUnavailable, intent: ViewIntent) = if (intent is ViewIntent.ConfigUpdated) {
        onConfigUpdate(intent)
    } else current

    private fun reduceTippingDisabled(current: TippingDisabled, intent: ViewIntent): State {
        return when {
            // Once settled, a config update refreshes only availableStyles, so manager-side
            // changes to enabled, availability or style do not alter this state.
            intent is ViewIntent.ConfigUpdated -> current.copy(availableStyles = intent.availableStyles)
            intent == ViewIntent.EnableTipping -> TippingEnabled(
                current.availableStyles,
                current.selectedStyle,
                current.customPercentages,
                current.currency,
                current.maxPercentage
            )
            else -> current
        }
    }

    private fun reduceTippingEnabled(current: TippingEnabled, intent: ViewIntent): State {
        return when {
            intent is ViewIntent.ConfigUpdated -> current.copy(availableStyles = intent.availableStyles)
            intent == ViewIntent.DisableTipping -> TippingDisabled(
                current.availableStyles,
                current.selectedStyle,
                current.customPercentages,
                current.currency,
                current.maxPercentage
            )
            // Picks the first non-percent style. If none exists, tipping becomes unavailable
            // rather than keeping the old selection.
            intent == ViewIntent.SelectCustomTipAmount -> {
                current.availableStyles.firstOrNull { it !is Percent }?.let {
                    current.copy(selectedStyle = it)
                } ?: State.TippingUnavailable
            }
            // With custom percentages set, a new Percent is built from them, reusing minPAVersion
            // from the first Percent style. Otherwise that style is used as it is.
            intent == ViewIntent.SelectPredefinedTipping -> {
                current.availableStyles.firstOrNull { it is Percent }?.let {
                    if (current.customPercentages != null) {
                        current.copy(selectedStyle = Percent(current.customPercentages, it.minPAVersion))
                    } else {
                        current.copy(selectedStyle = it)
                    }
                } ?: State.TippingUnavailable
            }
            else -> current
        }
    }

    sealed class State {
        /**
         * Holds the fields shared by the enabled and disabled states, so mutate can compare them
         * without caring which of the two it has.
         */
        sealed interface TippingAvailable {
            val availableStyles: List<GratuityRequestType>
            val selectedStyle: GratuityRequestType
            val customPercentages: List<Int>?
            val currency: Currency
            val maxPercentage: Int
        }

        data class TippingEnabled(
            override val availableStyles: List<GratuityRequestType>,
            override val selectedStyle: GratuityRequestType,
            override val customPercentages: List<Int>?,
            override val currency: Currency,
            override val maxPercentage: Int
        ) : State(), TippingAvailable

        data class TippingDisabled(
            override val availableStyles: List<GratuityRequestType>,
            override val selectedStyle: GratuityRequestType,
            override val customPercentages: List<Int>?,
            override val currency: Currency,
            override val maxPercentage: Int
        ) : State(), TippingAvailable

        object TippingUnavailable : State()
        object Loading : State()

        /**
         * True only for TippingEnabled and TippingDisabled.
         */
        val isTippingAvailable get() = this is TippingAvailable
    }

    /**
     * Objects are compared with == in the reducers. ConfigUpdated carries one reader's gratuity
     * config plus the configuration's currency.
     */
    sealed class ViewIntent {
        object Loading : ViewIntent()
        object NoConfiguration : ViewIntent()
        object EnableTipping : ViewIntent()
        object DisableTipping : ViewIntent()
        object SelectCustomTipAmount : ViewIntent()
        object SelectPredefinedTipping : ViewIntent()
        data class ConfigUpdated(
            val isAvailable: Boolean,
            val isEnabled: Boolean,
            val selectedStyle: GratuityRequestType,
            val customPercentages: List<Int>?,
            val availableStyles: List<GratuityRequestType>,
            val currency: Currency,
            val maxPercentage: Int
        ) : ViewIntent()
    }
}
