/*
 * Defines the fixed Gdp event coordinates, action names and JSON payload keys that the
 * reader-update analytics reporter uses to build events.
 */
@file:JvmName("ReaderUpdateAnalyticsReporterKt")

package com.torlatro.sdk.feature.cardreader.readers.update

internal const val DOMAIN = "CardReader"
internal const val SUBDOMAIN = "Update"
internal const val PAGE = "Background"
/**
 * Action values. Failures and disconnects both use Failed and are told apart by the reason key.
 */
internal const val ACTION_STARTED = "Started"
internal const val ACTION_STARTED_REBOOT = "StartedReboot"
internal const val ACTION_FINISHED = "Finished"
internal const val ACTION_FAILED = "Failed"

/**
 * Payload keys. Reason, progress, elapsedTime and isLowPowerModeEnabled appear only when a value
 * is given.
 */
internal const val KEY_SESSION_ID = "updateSessionId"
internal const val KEY_READER_IDENTIFIER = "readerType"
internal const val KEY_READER_SERIAL_NUMBER = "serialNumber"
internal const val KEY_READER_SOFTWARE_VERSION = "softwareVersion"
internal const val KEY_READER_FIRMWARE_VERSION = "firmwareVersion"
internal const val KEY_READER_BLUETOOTH_VERSION = "bluetoothVersion"
internal const val KEY_READER_CONNECTION_TYPE = "readerConnectionType"
internal const val KEY_SDK_VERSION = "sdkVersionV2"
internal const val KEY_REASON = "reason"
internal const val KEY_PROGRESS = "progress"
internal const val KEY_ELAPSED_TIME = "elapsedTime"
internal const val KEY_LOW_POWER_MODE_ENABLED = "isLowPowerModeEnabled"
