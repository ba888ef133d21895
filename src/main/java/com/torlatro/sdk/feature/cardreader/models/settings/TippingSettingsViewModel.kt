/*
 * Holds the tipping settings screen state for the DatecsV2 reader and keeps it in sync with
 * PaymentConfigurationManager. An observer on the manager turns each manager state into a
 * ViewIntent, and `intent` runs it through the `reduce` extension to get the next State. The state
 * holder is created with `mutate` as its change callback; `mutate` compares old and new Available
 * states and sends one manager action per changed field. The observer is registered in init and
 * removed in onCleared, so manager updates only reach a live view model.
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
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfiguration
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.ui.InternalDependencyHolder
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType

/**
 * Both public constructors delegate here, passing either a lazily looked-up manager or an already
 * resolved one.
 */
internal class TippingSettingsViewModel private constructor(
    paymentConfigurationManagerDelegate: Lazy<PaymentConfigurationManager>
) : ViewModel() {

    /**
     * The Lazy is first read by the observer registration in init, so a failed lookup surfaces
     * while the view model is being built.
     */
    private val paymentConfigurationManager by paymentConfigurationManagerDelegate

    /**
     * Loading is the start state; NoConfiguration and NotAvailable are terminal, because `reduce`
     * returns them unchanged for every intent.
     */
    sealed class State {
        object Loading : State()
        object NoConfiguration : State()
        object NotAvailable : State()

        data class Available(
            val isTippingEnabled: Boolean,
            val isRefundTippingEnabled: Boolean,
            val isRefundTippingAvailable: Boolean,
            val activeStyle: GratuityRequestType?,
            val availableStyles: List<GratuityRequestType>
        ) : State()
    }

    /**
     * ConfigUpdated, NoConfiguration and Loading come from the manager observer; the remaining
     * intents come from the settings UI.
     */
    sealed class ViewIntent {
        data class ConfigUpdated(
            val isTippingAvailable: Boolean,
            val isTippingEnabled: Boolean,
            val isRefundTippingEnabled: Boolean,
            val isRefundTippingAvailable: Boolean,
            val activeStyle: GratuityRequestType?,
            val availableStyles: List<GratuityRequestType>
        ) : ViewIntent()

        object NoConfiguration : ViewIntent()
        object Loading : ViewIntent()
        object EnableTipping : ViewIntent()
        object DisableTipping : ViewIntent()
        object EnableRefundTipping : ViewIntent()
        object DisableRefundTipping : ViewIntent()
        object SelectAmountStyle : ViewIntent()
        object SelectPercentageStyle : ViewIntent()
        object Cancel : ViewIntent()
    }

    /**
     * Starts in Loading and calls `mutate` with the old and new state, so manager actions and
     * analytics come from state diffs rather than from the intents themselves.
     */
    private val _state = MutableState.create<State>(
        State.Loading,
        ::mutate
    )

    /**
     * Read-only view of `_state` for the UI.
     */
    val state: LiveData<State> = _state.toLiveData()

    private val observer = object : StateObserver<PaymentConfigurationManager.State> {
        override fun onNext(state: PaymentConfigurationManager.State) {
            when (state) {
                is PaymentConfigurationManager.State.HasConfiguration -> {
                    // Only the first gratuity config whose reader model is DatecsV2 is used; null
                    // entries are skipped by the safe call.
                    val datecs = state.configuration.gratuityConfigs.find {
                        it?.readerModel == ReaderModel.DatecsV2
                    }
                    // A missing DatecsV2 entry, or one that is not a
                    // PaymentConfiguration.Gratuity, becomes NoConfiguration.
                    when (datecs) {
                        is PaymentConfiguration.Gratuity -> ViewIntent.ConfigUpdated(
                            isTippingAvailable = datecs.isAvailable,
                            isTippingEnabled = datecs.isEnabled,
                            isRefundTippingEnabled = datecs.isRefundEnabled,
                            isRefundTippingAvailable = datecs.isRefundAvailable,
                            activeStyle = datecs.settingStyle,
                            availableStyles = datecs.availableStyles
                        )
                        else -> ViewIntent.NoConfiguration
                    }.also { intent(it) }
                }
                is PaymentConfigurationManager.State.Loading -> intent(ViewIntent.Loading)
                PaymentConfigurationManager.State.NoConfiguration -> intent(ViewIntent.NoConfiguration)
                // Offline is handled the same as having no configuration.
                PaymentConfigurationManager.State.Offline -> intent(ViewIntent.NoConfiguration)
                is PaymentConfigurationManager.State.WaitingForNetwork -> intent(ViewIntent.Loading)
                is PaymentConfigurationManager.State.WaitingForRetry -> intent(ViewIntent.Loading)
            }
        }
    }

    init {
        // Observation starts as soon as the view model is built, so any state the manager pushes
        // can move the screen out of Loading.
        paymentConfigurationManager.state.addObserver(observer)
    }

    override fun onCleared() {
        // Unregistering stops the manager from calling into a cleared view model.
        paymentConfigurationManager.state.removeObserver(observer)
        super.onCleared()
    }

    /**
     * Applies the intent to the current state through `reduce`; each resulting transition is
     * logged together with the intent that caused it.
     */
    fun intent(intent: ViewIntent) = _state.update { current ->
        current.reduce(intent).also {
            Log.TippingSettingsViewModel.d("State: $current -> $it Intent: $intent")
        }
    }

    /**
     * Only differences between two Available states produce actions. For example,
     * Available(isTippingEnabled = false) followed by EnableTipping gives
     * Available(isTippingEnabled = true), and this sends EnableTipping(DatecsV2) to the manager.
     * Unchanged fields send nothing.
     */
    internal fun mutate(old: State, new: State) {
        when {
            old is State.Available && new is State.Available -> {
                if (old.isTippingEnabled != new.isTippingEnabled) {
                    (if (new.isTippingEnabled)
                        PaymentConfigurationManager.Action.EnableTipping(ReaderModel.DatecsV2)
                    else
                        PaymentConfigurationManager.Action.DisableTipping(ReaderModel.DatecsV2))
                        .let(paymentConfigurationManager::action)
                }
                // The analytics report is sent before the matching refund tipping action is handed
                // to the manager.
                if (old.isRefundTippingEnabled != new.isRefundTippingEnabled) {
                    (
                            if (new.isRefundTippingEnabled) {
                                reportRefundTippingEnabled()
                                PaymentConfigurationManager.Action.EnableRefundTipping
                            } else {
                                reportRefundTippingDisabled()
                                PaymentConfigurationManager.Action.DisableRefundTipping
                            }
                            ).let(paymentConfigurationManager::action)
                }
                // Styles are compared by hexCode, so two style values with the same hexCode count
                // as unchanged.
                if (old.activeStyle?.hexCode != new.activeStyle?.hexCode) {
                    // If the new style is null, for example when no matching style exists in
                    // availableStyles, no style action is sent.
                    new.activeStyle?.let { style ->
                        PaymentConfigurationManager.Action.SelectSettingsTippingStyle(
                            ReaderModel.DatecsV2,
                            style
                        ).let(paymentConfigurationManager::action)
                    }
                }
            }
        }

        // Reporting one time for Reader Model: Datecs
        if (old is State.Loading && new is State.Available) {
            // Loading can only lead to Available once, because `reduce` never returns to Loading.
            // The viewed event is therefore reported once per view model.
            reportViewedTippingSettings(new.isTippingEnabled)
        }
    }

    /**
     * Pure transition function: it returns a new or the same State and has no side effects. Side
     * effects live in `mutate`.
     */
    @SuppressWarnings("ComplexMethod")
    internal fun State.reduce(intent: ViewIntent): State = when (this) {
        is State.Loading -> when (intent) {
            is ViewIntent.ConfigUpdated -> {
                // A config that reports tipping as unavailable ends in NotAvailable, which no
                // later intent can leave.
                if (intent.isTippingAvailable) {
                    State.Available(
                        isTippingEnabled = intent.isTippingEnabled,
                        isRefundTippingEnabled = intent.isRefundTippingEnabled,
                        isRefundTippingAvailable = intent.isRefundTippingAvailable,
                        activeStyle = intent.activeStyle,
                        availableStyles = intent.availableStyles
                    )
                } else {
                    State.NotAvailable
                }
            }
            // From Loading, user intents and repeated Loading intents are ignored until a
            // configuration arrives.
            ViewIntent.NoConfiguration -> State.NoConfiguration

            ViewIntent.SelectAmountStyle,
            ViewIntent.SelectPercentageStyle,
            ViewIntent.Cancel,
            ViewIntent.EnableTipping,
            ViewIntent.EnableRefundTipping,
            ViewIntent.DisableRefundTipping,
            ViewIntent.DisableTipping,
            ViewIntent.Loading -> this
        }
        is State.Available -> when (intent) {
            is ViewIntent.ConfigUpdated -> this
            // Once Available, later ConfigUpdated intents are ignored. The screen therefore keeps
            // its own values rather than being refreshed by the manager.
            ViewIntent.DisableTipping -> {
                State.Available(
                    isTippingEnabled = false,
                    isRefundTippingEnabled = isRefundTippingEnabled,
                    isRefundTippingAvailable = isRefundTippingAvailable,
                    activeStyle = activeStyle,
                    availableStyles = availableStyles
                )
            }
            ViewIntent.EnableTipping -> State.Available(
                isTippingEnabled = true,
                isRefundTippingEnabled = isRefundTippingEnabled,
                isRefundTippingAvailable = isRefundTippingAvailable,
                activeStyle = activeStyle,
                availableStyles = availableStyles
            )
            ViewIntent.EnableRefundTipping -> {
                State.Available(
                    isTippingEnabled = isTippingEnabled,
                    isRefundTippingEnabled = true,
                    isRefundTippingAvailable = isRefundTippingAvailable,
                    activeStyle = activeStyle,
                    availableStyles = availableStyles
                )
            }
            ViewIntent.DisableRefundTipping -> {
                State.Available(
                    isTippingEnabled = isTippingEnabled,
                    isRefundTippingEnabled = false,
                    isRefundTippingAvailable = isRefundTippingAvailable,
                    activeStyle = activeStyle,
                    availableStyles = availableStyles
                )
            }
            // Loading and NoConfiguration from the manager do not leave Available either.
            ViewIntent.Loading -> this
            ViewIntent.NoConfiguration -> this
            // Picks the first available style that is not Percent. If availableStyles holds one
            // Percent entry and one other entry, the other entry becomes active; if every entry is
            // Percent, activeStyle becomes null.
            ViewIntent.SelectAmountStyle -> {
                val isTippingEnabled = isTippingEnabled
                val isRefundTippingEnabled = isRefundTippingEnabled
                val isRefundTippingAvailable = isRefundTippingAvailable
                val activeStyle = availableStyles.find { it !is GratuityRequestType.Percent }
                val availableStyles = availableStyles
                State.Available(isTippingEnabled, isRefundTippingEnabled, isRefundTippingAvailable, activeStyle, availableStyles)
            }

            // Picks the first Percent style, or null when none is present.
            ViewIntent.SelectPercentageStyle -> {
                val isTippingEnabled = isTippingEnabled
                val isRefundTippingEnabled = isRefundTippingEnabled
                val isRefundTippingAvailable = isRefundTippingAvailable
                val activeStyle = availableStyles.find { it is GratuityRequestType.Percent }
                val availableStyles = availableStyles
                State.Available(isTippingEnabled, isRefundTippingEnabled, isRefundTippingAvailable, activeStyle, availableStyles)
            }
            // Cancel leaves the state untouched, so pending selections are not rolled back here.
            ViewIntent.Cancel -> this
        }
        is State.NoConfiguration -> this
        is State.NotAvailable -> this
    }

    /**
     * Reports that the tipping settings were viewed for DatecsV2, together with whether tipping
     * was enabled at that moment.
     */
    private fun reportViewedTippingSettings(isTippingEnabled: Boolean) {
        InternalDependencyHolder.instance.analyticsReporter.report(
            InternalAnalyticsReporter.Event.ViewedTippingSettings(
                isTippingEnabled,
                ReaderModel.DatecsV2
            )
        )
    }

    /**
     * Reports a refund tipping toggle with the value true for DatecsV2.
     */
    private fun reportRefundTippingEnabled() {
        InternalDependencyHolder.instance.analyticsReporter.report(
            InternalAnalyticsReporter.Event.ActivateRefundTippingToggled(
                true,
                ReaderModel.DatecsV2
            )
        )
    }

    /**
     * Reports the same toggle event with the value false.
     */
    private fun reportRefundTippingDisabled() {
        InternalDependencyHolder.instance.analyticsReporter.report(
            InternalAnalyticsReporter.Event.ActivateRefundTippingToggled(
                false,
                ReaderModel.DatecsV2
            )
        )
    }

    /**
     * The manager is fetched from TorlatroGlobalContext with a null default. Resolution happens in
     * init.
     */
    constructor() : this(lazy {
        // With a null default the lookup may give no manager; the failure would only appear when
        // init first reads the delegate.
        TorlatroGlobalContext.get(
            KeyTag(PaymentConfigurationManager::class.java),
            null
        )
    })

    /**
     * Lets the caller supply the manager directly instead of looking it up in the global context.
     */
    constructor(paymentConfigurationManager: PaymentConfigurationManager
    ) : this(lazyOf(paymentConfigurationManager))
}
