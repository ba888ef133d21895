/*
 * Defines the string labels that `InternalAnalyticsReporterImpl` combines into each dispatched
 * event: domain, subdomain, page and action names, JSON payload keys, and entry-mode values.
 */
package com.zalsavel.payments.android.sdk.analytics

/**
 * `DOMAIN_SETTINGS` and `SUB_DOMAIN_SETTINGS` hold the same text but fill different slots: tipping
 * events use it as the domain, while reader settings events use it as the subdomain under
 * CardReader.
 */
internal const val DOMAIN_SETTINGS = "Settings"
internal const val DOMAIN_CARD_READER = "CardReader"
internal const val DOMAIN_PAYMENTS = "Payments"

internal const val SUB_DOMAIN_SETTINGS = "Settings"
internal const val SUB_DOMAIN_PAIRING = "Pairing"
internal const val SUB_DOMAIN_CARD = "Card"
internal const val SUB_DOMAIN_TIPPING = "Tipping"

internal const val PAGE_BACKGROUND = "Background"
internal const val PAGE_WIZARD = "Wizard"
internal const val PAGE_HELP_VIEW = "HelpView"
internal const val PAGE_READER_LIST = "ReaderList"
internal const val PAGE_READER_DETAILS = "ReaderDetails"
internal const val PAGE_FORGET_POPUP = "ForgetPopup"
internal const val PAGE_CARD = "Card"
internal const val PAGE_TIPPING_SETTINGS = "TippingSettings"

internal const val ACTION_CANCELLED_BY_USER = "CancelledByUser"
internal const val ACTION_CLICKED_BUY_READER = "ClickedBuyReader"
internal const val ACTION_VIEWED_READER_LIST = "ViewedReaderList"
internal const val ACTION_VIEWED_FORGET_POPUP = "ViewedForgetPopup"
internal const val ACTION_VIEWED_READER_DETAILS = "ViewedReaderDetails"
/**
 * The name mentions the popup, but the value is ClickedForgetReader, which is what the
 * forget-reader click sends.
 */
internal const val ACTION_CLICKED_FORGET_POPUP = "ClickedForgetReader"
internal const val ACTION_ERASED_SIGNATURE = "ErasedSignature"
internal const val ACTION_CLICKED_CONTACT_SUPPORT = "ClickedContactSupport"
/**
 * Tipping actions are bare verbs; they are only sent with the Settings/Tipping/TippingSettings
 * labels, which supply the context.
 */
internal const val ACTION_VIEWED_TIPPING = "Viewed"
internal const val ACTION_ACTIVATED_TIPPING = "Activated"
internal const val ACTION_ACTIVATED_REFUND_TIPPING = "RefundTippingActivated"
internal const val ACTION_SELECTED_TYPE_TIPPING = "SelectedType"
internal const val ACTION_CLICKED_READ_MORE_TIPPING = "ClickedReadMore"

internal const val KEY_SDK_VERSION = "sdkVersionV2"
internal const val KEY_PAYMENT_LOCAL_ID = "paymentSessionId"
internal const val KEY_PAYMENT_REFERENCE = "reference"
internal const val KEY_PAYMENT_AMOUNT = "amount"
internal const val KEY_PAYMENT_METHOD = "entryMode"
internal const val KEY_FAILURE_REASON = "reason"

internal const val KEY_READER_TYPE = "readerType"
internal const val KEY_READER_SOFTWARE_VERSION = "readerVersion"
internal const val KEY_READER_SERIAL_NUMBER = "serialNumber"
internal const val KEY_CONNECTION_STATE = "connectionState"
internal const val KEY_READER_COUNT = "readersCount"

/**
 * Has the same key text as `KEY_READER_TYPE`, so the reader, tipping and transaction builders all
 * report the reader under readerType.
 */
internal const val KEY_READER_IDENTIFIER = "readerType"
internal const val KEY_SERIAL_NUMBER = "serialNumber"
internal const val KEY_IS_TIPPING_ON = "isTippingOn"
internal const val KEY_IS_REFUND_TIPPING_ON = "isRefundTippingOn"
/**
 * The tipping type goes under the plain key type.
 */
internal const val KEY_TIPPING_TYPE = "type"

/**
 * These entry-mode labels are written under entryMode by `reportTransaction` when an entry mode is
 * given.
 */
internal const val ENTRY_MODE_EMV = "EMV"
internal const val ENTRY_MODE_MAGSTRIPE = "MAGSTRIPE"
internal const val ENTRY_MODE_CONTACTLESS = "CONTACTLESS_EMV"
