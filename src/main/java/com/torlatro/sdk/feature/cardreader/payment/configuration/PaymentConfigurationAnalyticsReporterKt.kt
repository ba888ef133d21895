/*
 * Holds the fixed strings that place tipping analytics events, name their actions and payload
 * keys, and label gratuity types and styles.
 */
@file:JvmName("PaymentConfigurationAnalyticsReporterKt")

package com.torlatro.sdk.feature.cardreader.payment.configuration

internal const val DOMAIN = "Settings"
internal const val SUBDOMAIN = "Tipping"
internal const val PAGE = "TippingSettings"

internal const val ACTION_SELECTED_TYPE_TIPPING = "SelectedType"
internal const val ACTION_SELECTED_STYLE_TIPPING = "SelectedStyle"
internal const val ACTION_EDIT_TIPPING_PRESETS = "EditedPresetValues"
internal const val ACTION_ACTIVATED_TIPPING = "Activated"

/**
 * Every payload carries this key with SDK_V2_VERSION_NAME, which is a constant, so the value sent
 * is whatever is written here rather than read at runtime.
 */
internal const val KEY_SDK_VERSION = "sdkVersionV2"
internal const val KEY_CHANGED_PRESETS = "changedValues"
internal const val KEY_CHANGES = "percentages"
internal const val KEY_IS_TIPPING_ON = "isTippingOn"
internal const val KEY_TIPPING_TYPE = "type"
internal const val KEY_TIPPING_STYLE = "style"
internal const val KEY_TIPPING_READER_TYPE = "readerType"

internal const val SDK_V2_VERSION_NAME = "2.24.2"

/**
 * The style values come from toTippingStyleAnalyticsValue, and the three type values below come
 * from toAnalyticsValue.
 */
internal const val ANALYTICS_PREDEFINED_STYLE_VALUE = "Predefined"
internal const val ANALYTICS_CUSTOM_STYLE_VALUE = "Custom"
internal const val ANALYTICS_CUSTOM_TYPE_PERCENTAGE = "PERCENTAGE"
internal const val ANALYTICS_CUSTOM_TYPE_EXTRA_AMOUNT = "EXTRA_AMOUNT"
internal const val ANALYTICS_CUSTOM_TYPE_TOTAL_AMOUNT = "TOTAL_AMOUNT"
