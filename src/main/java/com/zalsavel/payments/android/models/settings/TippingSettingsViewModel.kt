/*
 * Keeps a tipping settings screen in step with a payment configuration manager. An observer turns
 * each manager state into a ViewIntent, and intent() feeds it, just like user actions, through
 * reduce() into the held State. Reduction picks a per-state reduce extension: Loading waits for
 * configuration, Available applies toggles and style choices, and NoConfiguration and NotAvailable
 * keep themselves. The callback given to MutableState.create passes each old and new state to
 * mutate, which sends actions back to the manager and reports analytics. The observer is added in
 * init and removed in onCleared.
 */
package com.zalsavel.payments.android.models.settings

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.zalsavel.android.commons.ext.state.toLiveData
import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.util.Log
import com.zalsavel.android.tipping.core.GratuityRequestType
import com.zalsavel.payments.android.payment.configuration.PaymentConfigurationManager
import com.zalsavel.payments.android.sdk.InternalDependencyHolder
import com.zalsavel.payments.android.sdk.analytics.InternalAnalyticsReporter
import com.torlatro.android.sdk.core.context.TorlatroGlobalContext
import kotlin.Lazy

/**
 * Both public constructors resolve to this one, which holds the manager as a Lazy; the init block
 * reads it, so the Lazy is resolved when the view model is constructed.
 */
class TippingSettingsViewModel private constructor(private val paymentManager: Lazy<PaymentConfigurationManager>) :
    ViewModel() {

    /**
     * Takes the manager as a Lazy from TorlatroGlobalContext.inject.
     */
    @Suppress("unused")
    constructor() : this(TorlatroGlobalContext.inject<PaymentConfigurationManager>())

    /**
     * lazyOf wraps an existing instance so it can use the same private constructor.
     */
    constructor(paymentConfigurationManager: PaymentConfigurationManager) : this(lazyOf(paymentConfigurationManager))

    /**
     * Reads paymentManager.value on every access; only the first access resolves it.
     */
    private val paymentConfigurationManager: PaymentConfigurationManager
        get() = paymentManager.value

    /**
     * Starts at Loading. Side effects run in mutate, keyed on the transition rather than the
     * intent, so an intent that leaves the state unchanged produces no action or event.
     */
    private val _state = MutableState.create<State>(State.Loading) { old, new ->
        mutate(old, new)
    }

    val state: LiveData<State> = _state.toLiveData()

    /**
     * Property initializers run in declaration order, so _state and this observer exist before
     * init registers it, even if onNext is called from addObserver.
     */
    private val observer = object : StateObserver<PaymentConfigurationManager.State> {
        override fun onNext(paymentConfigurationState: PaymentConfigurationManager.State) {
            when (paymentConfigurationState) {
                is PaymentConfigurationManager.State.HasConfiguration -> {
                    // A configuration without gratuity settings is handled like NoConfiguration;
                    // isAvailable travels on so Loading.reduce can choose Available or
                    // NotAvailable.
                    paymentConfigurationState
                        .configuration
                        .gratuityConfiguration
                        ?.let {
                            ViewIntent.ConfigUpdated(
                                isTippingAvailable = it.isAvailable,
                                isTippingEnabled = it.isEnabled,
                                isRefundTippingEnabled = it.isRefundEnabled,
                                isRefundTippingAvailable = it.isRefundAvailable,
                                activeStyle = it.style,
                                availableStyles = it.availableStyles
                            )
                        } ?: ViewIntent.NoConfiguration
                }
                is PaymentConfigurationManager.State.Loading -> ViewIntent.Loading
                // Offline and NoConfiguration both become ViewIntent.NoConfiguration, while the
                // waiting states map to Loading.
                PaymentConfigurationManager.State.NoConfiguration -> ViewIntent.NoConfiguration
                PaymentConfigurationManager.State.Offline -> ViewIntent.NoConfiguration
                is PaymentConfigurationManager.State.WaitingForNetwork -> ViewIntent.Loading
                is PaymentConfigurationManager.State.WaitingForRetry -> ViewIntent.Loading
            }
                .let { intent(it) }
        }
    }

    init {
        paymentConfigurationManager.state.addObserver(observer)
    }

    /**
     * Removes the observer before super.onCleared so the manager stops calling back into this
     * cleared view model.
     */
    override fun onCleared() {
        paymentConfigurationManager.state.removeObserver(observer)
        super.onCleared()
    }

    sealed class State {
        object Loading : State()
        object NoConfiguration : State()
        object NotAvailable : State()
        /**
         * There is no isTippingAvailable field, because reaching Available requires that flag to
         * be true.
         */
        data class Available(
            val isTippingEnabled: Boolean,
            val isRefundTippingEnabled: Boolean,
            val isRefundTippingAvailable: Boolean,
            val activeStyle: GratuityRequestType?,
            val availableStyles: List<GratuityRequestType>
        ) : State()
    }

    /**
     * ConfigUpdated, NoConfiguration and Loading come from the observer; the rest come from user
     * actions.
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
        object EnableRefundTipping : ViewIntent()
        object DisableTipping : ViewIntent()
        object DisableRefundTipping : ViewIntent()
        object SelectAmountStyle : ViewIntent()
        object SelectPercentageStyle : ViewIntent()
        object Cancel : ViewIntent()
    }

    /**
     * Reduces against the current state, then logs the previous state, the result and the intent.
     */
    fun intent(viewIntent: ViewIntent) = _state.update { current ->
        reduce(current, viewIntent).also {
            Log.TippingSettingsViewModel.d("State: $current -> $it Intent: $viewIntent")
        }
    }

    internal fun reduce(current: State, viewIntent: ViewIntent) = when (current) {
        is State.Loading -> current.reduce(viewIntent)
        is State.NoConfiguration -> current.reduce(viewIntent)
        is State.NotAvailable -> current.reduce(viewIntent)
        is State.Available -> current.reduce(viewIntent)
    }

    /**
     * Only ConfigUpdated and NoConfiguration leave Loading. For example, ConfigUpdated with
     * isTippingAvailable false gives NotAvailable, and with true gives Available with the other
     * five fields copied over.
     */
    private fun State.Loading.reduce(viewIntent: ViewIntent): State {
        return when (viewIntent) {
            is ViewIntent.ConfigUpdated ->
                if (viewIntent.isTippingAvailable) {
                    State.Available(
                        viewIntent.isTippingEnabled,
                        viewIntent.isRefundTippingEnabled,
                        viewIntent.isRefundTippingAvailable,
                        viewIntent.activeStyle,
                        viewIntent.availableStyles
                    )
                } else {
                    State.NotAvailable
                }
            ViewIntent.NoConfiguration -> State.NoConfiguration
            ViewIntent.DisableTipping,
            ViewIntent.EnableTipping,
            ViewIntent.EnableRefundTipping,
            ViewIntent.DisableRefundTipping,
            ViewIntent.Loading,
            ViewIntent.SelectAmountStyle,
            ViewIntent.SelectPercentageStyle,
            ViewIntent.Cancel -> this
        }
    }

    /**
     * NoConfiguration returns itself for every intent, including a later ConfigUpdated.
     */
    private fun State.NoConfiguration.reduce(viewIntent: ViewIntent): State {
        return this
    }

    /**
     * NotAvailable also ignores every intent.
     */
    private fun State.NotAvailable.reduce(viewIntent: ViewIntent): State {
        return this
    }

    /**
     * ConfigUpdated returns this here, so only the first configuration seeds Available, and later
     * manager updates leave local edits as they are.
     */
    private fun State.Available.reduce(viewIntent: ViewIntent): State {
        return when (viewIntent) {
            ViewIntent.Cancel -> this
            ViewIntent.DisableTipping -> copy(
                isTippingEnabled = false
            )
            ViewIntent.EnableTipping -> copy(
                isTippingEnabled = true
            )
            ViewIntent.DisableRefundTipping -> copy(
                isRefundTippingEnabled = false
            )
            ViewIntent.EnableRefundTipping -> copy(
                isRefundTippingEnabled = true
            )
            ViewIntent.Loading,
            ViewIntent.NoConfiguration -> this
            // Picks the first style that is not Percent. For example, [Percent, Extra, Total]
            // gives Extra. If there is no match, activeStyle becomes null and mutate sends
            // nothing.
            ViewIntent.SelectAmountStyle -> copy(
                activeStyle = availableStyles.firstOrNull { it !is GratuityRequestType.Percent }
            )
            // Picks the first Percent entry, or null if there is none.
            ViewIntent.SelectPercentageStyle -> copy(
                activeStyle = availableStyles.firstOrNull { it is GratuityRequestType.Percent }
            )
            is ViewIntent.ConfigUpdated -> this
        }
    }

    // Applies the changed settings to the configuration manager and reports them
    internal fun mutate(old: State, new: State) {
        // Only Available to Available transitions send manager actions. Each changed field is
        // reported first and then sent as its own action.
        if (old is State.Available && new is State.Available) {
            if (old.isTippingEnabled != new.isTippingEnabled) {
                val action = if (new.isTippingEnabled) {
                    reportTippingEnabled()
                    PaymentConfigurationManager.Action.EnableTipping
                } else {
                    reportTippingDisabled()
                    PaymentConfigurationManager.Action.DisableTipping
                }
                paymentConfigurationManager.action(action)
            }

            if (old.isRefundTippingEnabled != new.isRefundTippingEnabled) {
                val action = if (new.isRefundTippingEnabled) {
                    reportRefundTippingEnabled()
                    PaymentConfigurationManager.Action.EnableRefundTipping
                } else {
                    reportRefundTippingDisabled()
                    PaymentConfigurationManager.Action.DisableRefundTipping
                }
                paymentConfigurationManager.action(action)
            }

            // Compares styles by hexCode, not by equality. A change to a null style sends neither
            // a report nor an action.
            if (old.activeStyle?.hexCode != new.activeStyle?.hexCode) {
                new.activeStyle?.let {
                    reportSelectedTippingStyle(it.toAnalyticsValue())
                    PaymentConfigurationManager.Action.SelectTippingStyle(it)
                }?.let {
                    paymentConfigurationManager.action(it)
                }
            }
        }
        // Loading to Available happens when the settings first appear with a configuration, so the
        // viewed event is reported once for that transition.
        if (old is State.Loading && new is State.Available) {
            reportViewedTippingSettings(new.isTippingEnabled)
        }
    }

    /**
     * Each report method looks up analyticsReporter through InternalDependencyHolder.instance at
     * call time.
     */
    private fun reportTippingEnabled() {
        InternalDependencyHolder
            .instance
            .analyticsReporter
            .report(InternalAnalyticsReporter.Event.ActivateTippingToggled(true))
    }

    private fun reportTippingDisabled() {
        InternalDependencyHolder
            .instance
            .analyticsReporter
            .report(InternalAnalyticsReporter.Event.ActivateTippingToggled(false))
    }

    private fun reportRefundTippingEnabled() {
        InternalDependencyHolder
            .instance
            .analyticsReporter
            .report(InternalAnalyticsReporter.Event.ActivateRefundTippingToggled(true))
    }

    private fun reportRefundTippingDisabled() {
        InternalDependencyHolder
            .instance
            .analyticsReporter
            .report(InternalAnalyticsReporter.Event.ActivateRefundTippingToggled(false))
    }

    /**
     * Sends whether tipping was enabled when the settings were first shown.
     */
    private fun reportViewedTippingSettings(isTippingEnabled: Boolean) {
        InternalDependencyHolder
            .instance
            .analyticsReporter
            .report(InternalAnalyticsReporter.Event.ViewedTippingSettings(isTippingEnabled))
    }

    /**
     * Receives the string from toAnalyticsValue, not the style object.
     */
    private fun reportSelectedTippingStyle(style: String) {
        InternalDependencyHolder
            .instance
            .analyticsReporter
            .report(InternalAnalyticsReporter.Event.SelectedTippingType(style))
    }

    /**
     * Percent is matched by type because it carries data, while Extra and Total are single
     * objects.
     */
    private fun GratuityRequestType.toAnalyticsValue() = when (this) {
        GratuityRequestType.Extra -> "EXTRA_AMOUNT"
        is GratuityRequestType.Percent -> "PERCENTAGE"
        GratuityRequestType.Total -> "TOTAL_AMOUNT"
    }
}
