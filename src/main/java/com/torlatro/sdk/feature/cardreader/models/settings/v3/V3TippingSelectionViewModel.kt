/*
 * Runs the Datecs V3 tipping settings screen as a state machine fed by
 * PaymentConfigurationManager. A Start intent sent while in Loading registers an observer, which
 * turns each manager state into a ConfigUpdated, NoConfiguration or Loading intent. Every intent,
 * whether from the UI or the observer, passes through intent(), where reduce picks the next State
 * inside _state.update. mutate then compares the old and new State and sends the matching manager
 * actions and analytics events. Start must come first, because no configuration reaches the screen
 * until the observer is registered, and onCleared removes that observer again.
 */
package com.torlatro.sdk.feature.cardreader.models.settings.v3

import androidx.annotation.Keep
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.torlatro.sdk.commons.ext.state.toLiveData
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.context.KeyTag
import com.torlatro.sdk.core.context.TorlatroGlobalContext
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel.DatecsV3
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.ui.InternalDependencyHolder
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import java.util.Currency

/**
 * The two shown states, TippingDisabled and TippingEnabled, carry the same seven fields and differ
 * only in their class.
 */
internal class V3TippingSelectionViewModel private constructor(
    paymentManager: Lazy<PaymentConfigurationManager>
) : ViewModel() {
    /**
     * Resolved on first read, so the global-context lookup behind the no-argument constructor
     * waits until Start, mutate or onCleared first needs the manager.
     */
    private val paymentConfigurationManager by paymentManager

    /**
     * Starts in Loading, and mutate is handed in with it; its old-state and new-state parameters
     * let state changes be turned into manager actions.
     */
    private val _state = MutableState.create<State>(State.Loading, ::mutate)
    val state: LiveData<State> = _state.toLiveData()

    /**
     * Takes a manager that is already built, wrapped with lazyOf so no lookup happens.
     */
    constructor(
        paymentManager: PaymentConfigurationManager
    ) : this(lazyOf(paymentManager))

    @Keep
    constructor() : this(lazy {
        TorlatroGlobalContext.get(
            KeyTag(PaymentConfigurationManager::class.java),
            null
        )
    })

    /**
     * Routes configuration changes through the same reduce path as user actions; it is registered
     * by Start and removed in onCleared.
     */
    private val paymentConfigurationObserver = object : StateObserver<PaymentConfigurationManager.State> {
        override fun onNext(state: PaymentConfigurationManager.State) {
            when (state) {
                is PaymentConfigurationManager.State.HasConfiguration -> {
                    // Entries may be null, and only the first one whose readerModel is DatecsV3 is
                    // used.
                    val v3GratuityConfig = state.configuration.gratuityConfigs
                        .firstOrNull { it?.readerModel == DatecsV3 }
                    if (v3GratuityConfig == null) {
                        intent(ViewIntent.NoConfiguration)
                    } else {
                        // isRefundAvailable goes through shouldShowRefundTipping, so it reaches
                        // the state as false.
                        intent(
                            ViewIntent.ConfigUpdated(
                                isAvailable = v3GratuityConfig.isAvailable,
                                isEnabled = v3GratuityConfig.isEnabled,
                                selectedStyle = v3GratuityConfig.settingStyle,
                                customPercentages = v3GratuityConfig.customPercentages,
                                availableStyles = v3GratuityConfig.availableStyles,
                                currency = state.configuration.currency,
                                maxPercentage = v3GratuityConfig.maxPercentage,
                                isRefundAvailable = shouldShowRefundTipping(v3GratuityConfig.isRefundAvailable),
                                isRefundEnabled = v3GratuityConfig.isRefundEnabled
                            )
                        )
                    }
                }
                // Both become NoConfiguration, which only moves Loading to TippingUnavailable; a
                // shown state stays as it is after the configuration is lost or the device goes
                // offline.
                PaymentConfigurationManager.State.NoConfiguration,
                PaymentConfigurationManager.State.Offline -> {
                    intent(ViewIntent.NoConfiguration)
                }
                else -> {
                    // No reducer acts on the Loading intent, so the current state is kept.
                    intent(ViewIntent.Loading)
                }
            }
        }
    }

    override fun onCleared() {
        paymentConfigurationManager.state.removeObserver(paymentConfigurationObserver)
        super.onCleared()
    }

    /**
     * The next state is computed from the current one inside update, and the old state, new state
     * and intent are logged together.
     */
    fun intent(intent: ViewIntent) {
        _state.update {
            reduce(it, intent).also { state ->
                Log.V3TippingSettingsViewModel.d("State: $it -> $state Intent: $intent")
            }
        }
    }

    /**
     * Runs the side effects of a transition, so the reducers for the shown states only have to
     * return a new State.
     */
    internal fun mutate(oldState: State, newState: State) {
        if (oldState is State.TippingEnabled && newState is State.TippingEnabled) {
            // Styles are compared by hexCode, so two styles with equal hexCode count as the same
            // choice and send nothing.
            if (oldState.selectedStyle.hexCode != newState.selectedStyle.hexCode) {
                paymentConfigurationManager.action(
                    PaymentConfigurationManager.Action.SelectSettingsTippingStyle(
                        DatecsV3,
                        newState.selectedStyle
                    )
                )
            }
            // The analytics event is reported before the refund action is sent.
            if (oldState.isRefundEnabled != newState.isRefundEnabled) {
                paymentConfigurationManager.action(
                    if (newState.isRefundEnabled) {
                        reportRefundTippingEnabled()
                        PaymentConfigurationManager.Action.EnableRefundTipping
                    } else {
                        reportRefundTippingDisabled()
                        PaymentConfigurationManager.Action.DisableRefundTipping
                    }
                )
            }
        }
        // An Enabled-to-Enabled change returns here because the classes match, so only switches
        // between Disabled and Enabled send an action; for example, TippingDisabled to
        // TippingEnabled sends EnableTipping(DatecsV3).
        if (oldState is State.TippingAvailable && newState is State.TippingAvailable) {
            // Ignore if classes are the same
            if (oldState::class.java == newState::class.java) return

            paymentConfigurationManager.action(
                if (newState is State.TippingEnabled) {
                    PaymentConfigurationManager.Action.EnableTipping(DatecsV3)
                } else {
                    PaymentConfigurationManager.Action.DisableTipping(DatecsV3)
                }
            )
        }

        // Reported when the screen first leaves Loading for a shown state; Loading to
        // TippingUnavailable reports nothing.
        if (oldState is State.Loading && newState is State.TippingAvailable) {
            reportViewedTippingSettings(newState is State.TippingEnabled)
        }
    }

    /**
     * Set from the Start intent while in Loading.
     */
    private var shouldShowRefundToggle = false

    // Refund tipping is currently never offered
    private fun shouldShowRefundTipping(isRefundAvailable: Boolean): Boolean {
        return false
    }

    /**
     * Each state decides which intents it accepts, and an intent it does not handle returns that
     * same state.
     */
    internal fun reduce(currentState: State, intent: ViewIntent): State = when (currentState) {
        is State.Loading -> currentState.reduce(intent)
        is State.TippingUnavailable -> currentState.reduce(intent)
        is State.TippingDisabled -> currentState.reduce(intent)
        is State.TippingEnabled -> currentState.reduce(intent)
    }

    private fun State.Loading.reduce(intent: ViewIntent): State {
        return when (intent) {
            is ViewIntent.Start -> {
                shouldShowRefundToggle = intent.shouldShowRefundToggle
                // Returning this keeps Loading until the observer delivers a ConfigUpdated or
                // NoConfiguration intent.
                paymentConfigurationManager.state.addObserver(paymentConfigurationObserver)
                this
            }
            is ViewIntent.ConfigUpdated -> onConfigUpdate(intent)
            is ViewIntent.NoConfiguration -> {
                State.TippingUnavailable
            }
            else -> {
                this
            }
        }
    }

    private fun reportRefundTippingDisabled() {
        InternalDependencyHolder.instance.analyticsReporter.report(
            InternalAnalyticsReporter.Event.ActivateRefundTippingToggled(
                isRefundTippingOn = false,
                readerModel = DatecsV3
            )
        )
    }

    private fun reportRefundTippingEnabled() {
        InternalDependencyHolder.instance.analyticsReporter.report(
            InternalAnalyticsReporter.Event.ActivateRefundTippingToggled(
                isRefundTippingOn = true,
                readerModel = DatecsV3
            )
        )
    }

    /**
     * isTippingOn tells whether the first shown state was TippingEnabled.
     */
    private fun reportViewedTippingSettings(tippingEnabled: Boolean) {
        val v3AnalyticsReporter = InternalDependencyHolder.instance.analyticsReporter
        v3AnalyticsReporter.report(
            InternalAnalyticsReporter.Event.ViewedTippingSettings(
                isTippingOn = tippingEnabled,
                readerModel = DatecsV3
            )
        )
    }

    /**
     * A configuration update is the only way out of TippingUnavailable.
     */
    private fun State.TippingUnavailable.reduce(intent: ViewIntent): State =
        when (intent) {
            is ViewIntent.ConfigUpdated -> onConfigUpdate(intent)
            else -> this
        }

    /**
     * EnableTipping carries every field over unchanged, and mutate then sends
     * EnableTipping(DatecsV3).
     */
    private fun State.TippingDisabled.reduce(intent: ViewIntent): State =
        when (intent) {
            is ViewIntent.EnableTipping -> {
                State.TippingEnabled(
                    availableStyles,
                    selectedStyle,
                    customPercentages,
                    currency,
                    maxPercentage,
                    isRefundAvailable,
                    isRefundEnabled
                )
            }
            is ViewIntent.ConfigUpdated -> {
                // A later configuration only replaces availableStyles here; its isEnabled,
                // selectedStyle and other fields are ignored.
                copy(availableStyles = intent.availableStyles)
            }
            else -> {
                this
            }
        }

    private fun State.TippingEnabled.reduce(intent: ViewIntent): State =
        when (intent) {
            is ViewIntent.DisableTipping -> {
                State.TippingDisabled(
                    availableStyles,
                    selectedStyle,
                    customPercentages,
                    currency,
                    maxPercentage,
                    isRefundAvailable,
                    isRefundEnabled
                )
            }
            is ViewIntent.ConfigUpdated -> {
                copy(availableStyles = intent.availableStyles)
            }
            is ViewIntent.SelectCustomTipAmount -> {
                // A null entry also passes the not-Percent test, but firstOrNull then yields null,
                // so that case falls to TippingUnavailable just as having no such style does.
                availableStyles.firstOrNull { it !is GratuityRequestType.Percent }?.let {
                    copy(selectedStyle = it)
                } ?: State.TippingUnavailable
            }
            is ViewIntent.SelectPredefinedTipping -> {
                // With no percentage style at all, the screen becomes TippingUnavailable.
                val percentageGratuity = availableStyles
                    .firstOrNull { it is GratuityRequestType.Percent }
                    ?: return State.TippingUnavailable
                // Switches only when the current style is not already a percentage; if
                // customPercentages is [10, 15, 20], the new style is Percent([10, 15, 20],
                // minPAVersion of the available percent style), and otherwise the stock percent
                // style is taken.
                if (selectedStyle !is GratuityRequestType.Percent) {
                    customPercentages?.let {
                        copy(
                            selectedStyle = GratuityRequestType.Percent(
                                it,
                                percentageGratuity.minPAVersion
                            )
                        )
                    } ?: copy(selectedStyle = percentageGratuity)
                } else {
                    this
                }
            }
            is ViewIntent.EnableRefundTipping -> {
                // mutate sees the flag flip, reports the event and sends EnableRefundTipping.
                copy(isRefundEnabled = true)
            }
            is ViewIntent.DisableRefundTipping -> {
                copy(isRefundEnabled = false)
            }
            else -> {
                this
            }
        }

    /**
     * isAvailable is checked before isEnabled, so an unavailable configuration gives
     * TippingUnavailable even when isEnabled is true.
     */
    private fun onConfigUpdate(intent: ViewIntent.ConfigUpdated): State =
        if (!intent.isAvailable) {
            State.TippingUnavailable
        } else if (intent.isEnabled) {
            State.TippingEnabled(
                availableStyles = intent.availableStyles,
                selectedStyle = intent.selectedStyle,
                customPercentages = intent.customPercentages,
                currency = intent.currency,
                maxPercentage = intent.maxPercentage,
                isRefundAvailable = intent.isRefundAvailable,
                isRefundEnabled = intent.isRefundEnabled
            )
        } else {
            State.TippingDisabled(
                availableStyles = intent.availableStyles,
                selectedStyle = intent.selectedStyle,
                customPercentages = intent.customPercentages,
                currency = intent.currency,
                maxPercentage = intent.maxPercentage,
                isRefundAvailable = intent.isRefundAvailable,
                isRefundEnabled = intent.isRefundEnabled
            )
        }

    sealed class ViewIntent {
        data class Start(
            val shouldShowRefundToggle: Boolean
        ) : ViewIntent()

        /**
         * Flattened V3 gratuity configuration plus the configuration's currency, as the observer
         * builds it.
         */
        data class ConfigUpdated(
            val isAvailable: Boolean,
            val isEnabled: Boolean,
            val selectedStyle: GratuityRequestType,
            val customPercentages: List<Int>?,
            val availableStyles: List<GratuityRequestType?>,
            val currency: Currency,
            val maxPercentage: Int,
            val isRefundAvailable: Boolean,
            val isRefundEnabled: Boolean
        ) : ViewIntent()

        object Loading : ViewIntent()
        object NoConfiguration : ViewIntent()
        object EnableTipping : ViewIntent()
        object DisableTipping : ViewIntent()
        object SelectCustomTipAmount : ViewIntent()
        object SelectPredefinedTipping : ViewIntent()
        object EnableRefundTipping : ViewIntent()
        object DisableRefundTipping : ViewIntent()
    }

    sealed class State {
        /**
         * True only for TippingDisabled and TippingEnabled, the states that implement
         * TippingAvailable.
         */
        val isTippingAvailable get() = this is TippingAvailable

        /**
         * Shared view of the fields both shown states carry, which lets mutate handle either one
         * through the same checks.
         */
        sealed interface TippingAvailable {
            val availableStyles: List<GratuityRequestType?>
            val selectedStyle: GratuityRequestType
            val customPercentages: List<Int>?
            val currency: Currency
            val maxPercentage: Int
            val isRefundAvailable: Boolean
            val isRefundEnabled: Boolean
        }

        object Loading : State()
        object TippingUnavailable : State()

        data class TippingDisabled(
            override val availableStyles: List<GratuityRequestType?>,
            override val selectedStyle: GratuityRequestType,
            override val customPercentages: List<Int>?,
            override val currency: Currency,
            override val maxPercentage: Int,
            override val isRefundAvailable: Boolean,
            override val isRefundEnabled: Boolean
        ) : State(), TippingAvailable

        data class TippingEnabled(
            override val availableStyles: List<GratuityRequestType?>,
            override val selectedStyle: GratuityRequestType,
            override val customPercentages: List<Int>?,
            override val currency: Currency,
            override val maxPercentage: Int,
            override val isRefundAvailable: Boolean,
            override val isRefundEnabled: Boolean
        ) : State(), TippingAvailable
    }
}
