/*
 * Holds the string constants for the analytics reporter. They supply the domain, sub-domain, page
 * and action that name each Gdp.Event, the JSON field keys for its payload, and the labels for
 * card entry modes. Changing a value changes the name or key that recorded events carry, not only
 * the code that uses it.
 */
package com.torlatro.sdk.feature.cardreader.sdk.analytics

/**
 * DOMAIN_SETTINGS and SUB_DOMAIN_SETTINGS share the value "Settings", though they fill different
 * positions in an event.
 */
internal const val DOMAIN_SETTINGS = "Settings"
internal const val DOMAIN_CARD_READER = "CardReader"
internal const val DOMAIN_PAYMENTS = "Payments"

internal const val SUB_DOMAIN_SETTINGS = "Settings"
internal const val SUB_DOMAIN_PAIRING = "Pairing"
internal const val SUB_DOMAIN_CARD = "Card"
internal const val SUB_DOMAIN_TIPPING = "Tipping"

internal const val PAGE_READER_LIST = "ReaderList"
internal const val PAGE_READER_DETAILS = "ReaderDetails"
internal const val PAGE_FORGET_POPUP = "ForgetPopup"
internal const val PAGE_CARD = "Card"
internal const val PAGE_WIZARD = "Wizard"
internal const val PAGE_HELP_VIEW = "HelpView"
internal const val PAGE_BACKGROUND = "Background"
internal const val PAGE_DIRECT_PAIR = "DirectPair"
internal const val PAGE_PREDEFINED_TIP = "PredefinedTip"
internal const val PAGE_CUSTOM_TIP = "CustomTip"
internal const val PAGE_EDIT_PREDEFINED_TIP = "EditPredefinedTip"
internal const val PAGE_TIPPING_SETTINGS = "TippingSettings"

/**
 * ACTION_VIEWED is reused across pages, so events that use it are told apart by their page.
 */
internal const val ACTION_VIEWED = "Viewed"
internal const val ACTION_VIEWED_READER_LIST = "ViewedReaderList"
internal const val ACTION_VIEWED_READER_DETAILS = "ViewedReaderDetails"
internal const val ACTION_VIEWED_FORGET_POPUP = "ViewedForgetPopup"
/**
 * The value names the forget-reader click, not the popup.
 */
internal const val ACTION_CLICKED_FORGET_POPUP = "ClickedForgetReader"
internal const val ACTION_ERASED_SIGNATURE = "ErasedSignature"
internal const val ACTION_CLICKED_BUY_READER = "ClickedBuyReader"
internal const val ACTION_CLICKED_CONTACT_SUPPORT = "ClickedContactSupport"
internal const val ACTION_CANCELLED_BY_USER = "CancelledByUser"
internal const val ACTION_VIEWED_DIRECT_PAIR_POWER_OFF = "ViewedDirectPairReaderPoweredOff"
internal const val ACTION_VIEWED_READER_ALREADY_CONNECTED = "ViewedReaderAlreadyConnected"
internal const val ACTION_CLICKED_CONNECT_NEW_READER = "ClickedConnectNewReader"
internal const val ACTION_CLICKED_KEEP_CURRENT_READER = "ClickedKeepCurrentReader"
internal const val ACTION_CLICKED_READ_MORE_TIPPING = "ClickedReadMore"
internal const val ACTION_ACTIVATED_REFUND_TIPPING = "RefundTippingActivated"
internal const val ACTION_FAILED_EDIT_TIP_VALIDATION = "FailedEditTipValidation"
internal const val ACTION_CLICKED_EDIT_PREDEFINED_OPTIONS = "ClickedEditTipOptions"
internal const val ACTION_CLICKED_SELECTED_STYLE = "ClickedSelectedStyle"

/**
 * Every report overload writes this key first.
 */
internal const val KEY_SDK_VERSION = "sdkVersionV2"
internal const val KEY_PAYMENT_LOCAL_ID = "paymentSessionId"
internal const val KEY_PAYMENT_REFERENCE = "reference"
internal const val KEY_PAYMENT_AMOUNT = "amount"
internal const val KEY_PAYMENT_METHOD = "entryMode"
internal const val KEY_FAILURE_REASON = "reason"
internal const val KEY_READER_COUNT = "readersCount"
internal const val KEY_READER_TYPE = "readerType"
/**
 * KEY_READER_IDENTIFIER has the same value as KEY_READER_TYPE, so both write one JSON field and a
 * later put replaces an earlier one.
 */
internal const val KEY_READER_IDENTIFIER = "readerType"
internal const val KEY_SERIAL_NUMBER = "serialNumber"
internal const val KEY_CONNECTION_STATE = "connectionState"
internal const val KEY_DIRECT_PAIR_TYPE = "directPairType"
internal const val KEY_READER_SOFTWARE_VERSION = "readerVersion"
/**
 * Same value as KEY_SERIAL_NUMBER, so settings and payment events report serials under one field
 * name.
 */
internal const val KEY_READER_SERIAL_NUMBER = "serialNumber"
internal const val KEY_IS_TIPPING_ON = "isTippingOn"
internal const val KEY_IS_REFUND_TIPPING_ON = "isRefundTippingOn"
internal const val KEY_PREDEFINED_OPTION_NUMBER = "optionNumber"
internal const val KEY_PREDEFINED_OPTION_ERROR_TYPE = "errorType"
internal const val KEY_PREDEFINED_OPTION_VALUE = "value"
internal const val KEY_TIPPING_TYPE = "type"
internal const val KEY_TIPPING_STYLE = "style"

/**
 * These are the entryMode labels that toEntryDescription returns for Chip, Magstripe and
 * Contactless.
 */
internal const val ENTRY_MODE_EMV = "EMV"
internal const val ENTRY_MODE_MAGSTRIPE = "MAGSTRIPE"
internal const val ENTRY_MODE_CONTACTLESS = "CONTACTLESS_EMV"
