/*
 * Private string constants that name the card reader pairing analytics events: a fixed domain and
 * subdomain, the keys for event properties, and page names, each followed by the action names that
 * belong to that page. Being private, they are visible only inside this file.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

private const val DOMAIN = "CardReader"
private const val SUBDOMAIN = "Pairing"

/**
 * Property keys; the reader identifier is stored under the key string readerType, so the constant
 * name and its value differ.
 */
private const val KEY_READER_IDENTIFIER = "readerType"
private const val KEY_COLOR = "color"
private const val KEY_SESSION_ID = "sessionId"
private const val KEY_DIRECT_PAIR_TYPE = "directPairType"
private const val KEY_RSSI = "rssi"
private const val KEY_NAME = "name"
private const val KEY_POWER_STATE = "powerState"
private const val KEY_REASON = "reason"
private const val KEY_SDK_VERSION = "sdkVersionV2"

private const val PAGE_WIZARD = "Wizard"
private const val ACTION_MODELS_VIEWED_WIZARD = "ViewedWizard"

/**
 * Permissions has a page name but no action constants of its own here.
 */
private const val PAGE_PERMISSIONS = "Permissions"
private const val PAGE_SCANNING = "Scanning"
private const val ACTION_SCANNING_VIEWED_SCANNING = "ViewedScanning"
private const val ACTION_SCANNING_CLICKED_START = "ClickedStartScanning"
private const val ACTION_SCANNING_FOUND_DEVICE = "FoundDevice"
private const val ACTION_SCANNING_EXITED_SCANNING = "ExitedScanning"

private const val PAGE_DIRECT_PAIR = "DirectPair"
private const val ACTION_VIEWED_DIRECT_PAIR = "ViewedDirectPair"
private const val ACTION_VIEWED_DIRECT_PAIR_FAILED = "ViewedDirectPairFailed"

private const val PAGE_BONDING = "Bonding"
private const val ACTION_BONDING_VIEWED_CONFIRM_CODE = "ViewedConfirmCode"
private const val ACTION_BONDING_CLICKED_CONFIRM_CODE_ON_READER = "ClickedConfirmOnReader"
private const val ACTION_BONDING_CLICKED_CONFIRM_CODE_ON_PHONE = "ClickedConfirmOnPhone"
private const val ACTION_BONDING_VIEWED_FINALIZING = "ViewedBondingFinalizing"
private const val ACTION_BONDING_VIEWED_FINISHED = "ViewedBondingFinished"
private const val ACTION_BONDING_VIEWED_STARTED = "ViewedBondingStarted"
private const val ACTION_BONDING_VIEWED_FAILED = "ViewedBondingFailed"
private const val ACTION_BONDING_VIEWED_ADVERT_STOP_NEEDED = "ViewedAdvertisingStopNeeded"

private const val PAGE_HELP_VIEW = "HelpView"
private const val ACTION_INFO_HELP_VIEWED_HELP_VIEW = "ViewedHelpView"

/**
 * This action has no page constant beside it, unlike the groups above.
 */
private const val ACTION_VIEWED_BLUETOOTH_DISABLED = "ViewedBluetoothDisabled"
