/*
 * Compares one reader's gratuity settings before and after a configuration change and dispatches
 * tipping analytics events for what changed. report runs three independent checks in a fixed
 * order: the enabled toggle, then the type and style selection, then the percentage presets. Each
 * check looks up the gratuity config for the given reader model in both states. Payloads are built
 * as org.json objects, and every event goes through one helper that adds the fixed domain,
 * subdomain and page.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import org.json.JSONArray
import org.json.JSONObject

class PaymentConfigurationAnalyticsReporterImpl(
    private val analytics: Analytics
) : PaymentConfigurationAnalyticsReporter {

    /**
     * All events share the same domain, subdomain and page, so only the action name and payload
     * vary.
     */
    private fun dispatchAnalyticsEvent(action: String, payload: JSONObject) {
        analytics.dispatch(
            event = Gdp.Event(
                domain = DOMAIN,
                subdomain = SUBDOMAIN,
                page = PAGE,
                action = action,
                eventVariables = payload
            )
        )
    }

    /**
     * The when has no else branch, so a new gratuity kind needs a branch here before this
     * compiles.
     */
    private fun GratuityRequestType.toAnalyticsValue(): String = when (this) {
        is GratuityRequestType.Extra -> ANALYTICS_CUSTOM_TYPE_EXTRA_AMOUNT
        is GratuityRequestType.Percent -> ANALYTICS_CUSTOM_TYPE_PERCENTAGE
        is GratuityRequestType.Total -> ANALYTICS_CUSTOM_TYPE_TOTAL_AMOUNT
    }

    /**
     * Extra and Total both report as Custom, and only Percent reports as Predefined.
     */
    private fun GratuityRequestType.toTippingStyleAnalyticsValue(): String = when (this) {
        is GratuityRequestType.Extra,
        is GratuityRequestType.Total -> ANALYTICS_CUSTOM_STYLE_VALUE
        is GratuityRequestType.Percent -> ANALYTICS_PREDEFINED_STYLE_VALUE
    }

    private fun trackGratuityTypeSelection(
        readerModel: ReaderModel,
        old: PaymentConfigurationManager.State.HasConfiguration,
        configuration: PaymentConfigurationManager.State.HasConfiguration
    ) {
        // Null entries in gratuityConfigs are skipped, and if either state has no config for this
        // reader, no event is sent.
        val oldGratuityConfig = old.configuration.gratuityConfigs.find { it?.readerModel == readerModel } ?: return
        val newGratuityConfig = configuration.configuration.gratuityConfigs.find { it?.readerModel == readerModel } ?: return

        // Fires when the style's hexCode differs or tipping has just been switched on, so enabling
        // tipping also reports the current type and style.
        if (oldGratuityConfig.settingStyle.hexCode != newGratuityConfig.settingStyle.hexCode || (!oldGratuityConfig.isEnabled && newGratuityConfig.isEnabled)) {
            val payload = JSONObject().apply {
                put(KEY_SDK_VERSION, SDK_V2_VERSION_NAME)
                put(KEY_TIPPING_TYPE, newGratuityConfig.settingStyle.toAnalyticsValue())
                put(KEY_TIPPING_STYLE, newGratuityConfig.settingStyle.toTippingStyleAnalyticsValue())
                put(KEY_TIPPING_READER_TYPE, readerModel.identifierInDirectPair())
            }
            // The same payload is sent twice, once under each action name.
            dispatchAnalyticsEvent(ACTION_SELECTED_TYPE_TIPPING, payload)
            dispatchAnalyticsEvent(ACTION_SELECTED_STYLE_TIPPING, payload)
        }
    }

    /**
     * Reports only when both the old and the new settingStyle are Percent and their option lists
     * differ, so switching to or from another kind sends nothing here.
     */
    private fun trackPercentageOptionsChange(
        readerModel: ReaderModel,
        old: PaymentConfigurationManager.State.HasConfiguration,
        configuration: PaymentConfigurationManager.State.HasConfiguration
    ) {
        (old.configuration.gratuityConfigs.find { it?.readerModel == readerModel }?.settingStyle as? GratuityRequestType.Percent)?.options
            ?.let { oldOptions ->
                (configuration.configuration.gratuityConfigs.find { it?.readerModel == readerModel }?.settingStyle as? GratuityRequestType.Percent)?.options
                    ?.let { options ->
                        if (oldOptions != options) {
                            // The payload carries the full new option list, not only the edited
                            // entries.
                            val editedPercentages = JSONArray(options)
                            // Flags each position whose value differs after toInt(). zip stops at
                            // the shorter list, so extra options get no flag, and values that
                            // convert to the same Int count as unchanged. Example: old [10, 15,
                            // 20] and new [10, 18, 20] give percentages [10, 18, 20] and
                            // changedValues [false, true, false].
                            val editedPercentagesIndices = oldOptions.zip(options).map { (old, new) -> old.toInt() != new.toInt() }
                            val changedValues = JSONArray(editedPercentagesIndices)
                            val payload = JSONObject().apply {
                                put(KEY_SDK_VERSION, SDK_V2_VERSION_NAME)
                                put(KEY_CHANGES, editedPercentages)
                                put(KEY_CHANGED_PRESETS, changedValues)
                                put(KEY_TIPPING_READER_TYPE, readerModel.identifierInDirectPair())
                            }

                            dispatchAnalyticsEvent(ACTION_EDIT_TIPPING_PRESETS, payload)

                        }
                    }

            }

    }

    private fun trackTippingEnabledChange(
        readerModel: ReaderModel,
        old: PaymentConfigurationManager.State.HasConfiguration,
        configuration: PaymentConfigurationManager.State.HasConfiguration
    ) {
        val oldGratuityConfig = old.configuration.gratuityConfigs.find { it?.readerModel == readerModel } ?: return
        val newGratuityConfig = configuration.configuration.gratuityConfigs.find { it?.readerModel == readerModel } ?: return

        // A toggle in either direction is reported, and isTippingOn holds the new state.
        if (oldGratuityConfig.isEnabled != newGratuityConfig.isEnabled) {
            val payload = JSONObject().apply {
                put(KEY_SDK_VERSION, SDK_V2_VERSION_NAME)
                put(KEY_IS_TIPPING_ON, newGratuityConfig.isEnabled)
                put(KEY_TIPPING_TYPE, newGratuityConfig.settingStyle.toAnalyticsValue())
                put(KEY_TIPPING_READER_TYPE, readerModel.identifierInDirectPair())
            }
            dispatchAnalyticsEvent(ACTION_ACTIVATED_TIPPING, payload)
        }
    }

    override fun report(
        readerModel: ReaderModel,
        old: PaymentConfigurationManager.State.HasConfiguration,
        configuration: PaymentConfigurationManager.State.HasConfiguration
    ) {
        // When several settings change at once, Activated is dispatched before the type, style and
        // preset events.
        trackTippingEnabledChange(readerModel, old, configuration)
        trackGratuityTypeSelection(readerModel, old, configuration)
        trackPercentageOptionsChange(readerModel, old, configuration)
    }
}
