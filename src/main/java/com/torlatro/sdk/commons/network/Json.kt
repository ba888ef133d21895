/*
 * Holds the string keys and fixed values used to build and read the SDK's JSON messages. It also
 * has JSONObject extension functions that write binary buffers, the last known location, and
 * platform and app details into a request body. Most keys use upper snake case, while the card
 * payment info, references and nested location keys use camelCase. A caller builds a JSONObject
 * and then calls the put helpers on it in any order. Each helper writes only its own keys, and a
 * later non-null write to a key replaces the earlier value.
 */
package com.torlatro.sdk.commons.network

import com.torlatro.sdk.core.os.LocationData
import com.torlatro.sdk.io.toHexString
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.PlatformInfo
import org.json.JSONArray
import org.json.JSONObject

/**
 * CREDIT and DEBIT are value strings, not field names. The init transaction commands for a credit
 * or debit choice are declared separately, further down.
 */
internal const val ACCOUNT_TYPE_CREDIT = "CREDIT"

internal const val ACCOUNT_TYPE_DEBIT = "DEBIT"

/**
 * This is private, so it can only be written through putPlatformInfo. That function sends it as
 * the device platform on every call.
 */
private const val ANDROID_DEVICE_PLATFORM_ID = "ANDROID"

internal const val EMV_RESULT_TRANSACTION_APPROVED = "TRANSACTION_APPROVED"

internal const val EMV_STATE_ISSUE_READER_COMMAND = "ISSUE_READER_COMMAND"

/**
 * Its value is the two neighbouring state names joined by an underscore, but it is a separate
 * string. An equality check against either single state name fails for it.
 */
internal const val EMV_STATE_ISSUE_READER_COMMAND_AND_COMMUNICATION_FINISHED =
    "ISSUE_READER_COMMAND_AND_COMMUNICATION_FINISHED"

internal const val EMV_STATE_ISSUE_APP_COMMAND = "ISSUE_APP_COMMAND"

internal const val EMV_STATE_READY_TO_ISSUE_COMMAND = "READY_TO_ISSUE_COMMAND"

internal const val EMV_STATE_RESPONSE_FROM_READER = "RESPONSE_FROM_READER"

internal const val EMV_STATE_COMMUNICATION_FINISHED = "COMMUNICATION_FINISHED"

internal const val KEY_ACCOUNT_TYPE = "ACCOUNT_TYPE"

internal const val KEY_ACCOUNT_TYPE_SELECTION = "ACCOUNT_TYPE_SELECTION"

/**
 * The camelCase location keys (longitude, latitude, accuracy and the gpsCoordinates wrapper) are
 * private. They are written only by putLastLocation and toJSON below.
 */
private const val KEY_ACCURACY_METERS = "accuracyMeters"

/**
 * This has the same value as KEY_READER_GRATUITY_CONFIG_ALLOW_CENTS, so both constants address one
 * field name. They cannot hold two separate values in one JSONObject.
 */
internal const val KEY_ALLOW_CENTS = "ALLOW_CENTS"

internal const val KEY_APPLICATION_IDENTIFIER = "APPLICATION_IDENTIFIER"

internal const val KEY_APPLICATION_NAME = "APPLICATION_NAME"

internal const val KEY_APP_COMMAND = "APP_COMMAND"

/**
 * This is private and written only by putSdkInfo, from appInfo.appId.
 */
private const val KEY_APP_ID = "APP_ID"

/**
 * putPlatformInfo fills this from the device locale, the same value it writes under
 * KEY_DEVICE_LOCALE.
 */
private const val KEY_APP_LANGUAGE = "APP_LANGUAGE"

private const val KEY_APP_VERSION = "APP_VERSION"

internal const val KEY_AUTHORIZATION_CODE = "AUTHORIZATION_CODE"

internal const val KEY_CARDHOLDER_NAME = "CARDHOLDER_NAME"

internal const val KEY_CARDHOLDER_VERIFICATION_METHOD = "CARDHOLDER_VERIFICATION_METHOD"

internal const val KEY_CARD_HASH = "CARD_HASH"

internal const val KEY_CARD_INFO_KSN = "KSN"

internal const val KEY_CARD_ISSUING_BANK = "CARD_ISSUING_BANK"

internal const val KEY_CARD_LAST_DIGITS = "CARD_LAST_DIGITS"

internal const val KEY_CARD_PAYMENT_ENTRY_MODE = "CARD_PAYMENT_ENTRY_MODE"

internal const val KEY_CARD_PAYMENT_UUID = "CARD_PAYMENT_UUID"

internal const val KEY_CARD_TYPE = "CARD_TYPE"

internal const val KEY_COMMAND = "EMV_COMMAND"

internal const val KEY_COMMANDS = "EMV_COMMANDS"

internal const val KEY_CONTACTLESS_TOO_MANY_CONSECUTIVE_TX =
    "CONTACTLESS_TOO_MANY_CONSECUTIVE_TX"

/**
 * Card payment info keys use camelCase, unlike upper snake case keys such as KEY_CARD_HASH. A
 * field with the same meaning in both sets therefore sits under two different strings.
 */
internal const val KEY_CARD_PAYMENT_INFO_CARD_PAYMENT_UUID = "cardPaymentUUID"

internal const val KEY_CARD_PAYMENT_INFO_CARD_HASH = "cardHash"

internal const val KEY_CARD_PAYMENT_INFO_AMOUNT = "amount"

internal const val KEY_CARD_PAYMENT_INFO_REFERENCE_NUMBER =
    "referenceNumber"

internal const val KEY_CARD_PAYMENT_INFO_CARD_TYPE = "cardType"

internal const val KEY_CARD_PAYMENT_INFO_CARD_LAST_4_DIGITS = "panLastDigits"

internal const val KEY_CARD_PAYMENT_INFO_IS_REFUNDABLE = "isRefundable"

internal const val KEY_CARD_PAYMENT_INFO_ENTRY_MODE = "cardPaymentEntryMode"

internal const val KEY_CARD_PAYMENT_INFO_DATE = "date"

internal const val KEY_CARD_PAYMENT_INFO_APPLICATION_NAME = "applicationName"

internal const val KEY_CARD_PAYMENT_INFO_APPLICATION_IDENTIFIER =
    "applicationIdentifier"

internal const val KEY_CHIP_LOCAL_SCHEME_AGREEMENT_BODY =
    "CHIP_LOCAL_SCHEME_AGREEMENT_BODY"

internal const val KEY_CHIP_LOCAL_SCHEME_AGREEMENT_LINK_TEXT =
    "CHIP_LOCAL_SCHEME_AGREEMENT_LINK_TEXT"

internal const val KEY_CHIP_LOCAL_SCHEME_AGREEMENT_TITLE =
    "CHIP_LOCAL_SCHEME_AGREEMENT_TITLE"

internal const val KEY_CONVERSATION_CONTEXT = "CONVERSATION_CONTEXT"

internal const val KEY_COTS_ID = "COTS_ID"

internal const val KEY_CVM = "CVM"

/**
 * Each versioned reader identifier and the touch identifier below starts with this value. A prefix
 * test on it matches all four.
 */
internal const val KEY_DATECS_READER_PREFIX = "DATECS_DEVICE"

internal const val KEY_DATECS_READER_V1 = "DATECS_DEVICE_1"

internal const val KEY_DATECS_READER_V2 = "DATECS_DEVICE_2"

internal const val KEY_DATECS_READER_V3 = "DATECS_DEVICE_3"

internal const val KEY_DATECS_TERMINAL_TOUCH_1 = "DATECS_DEVICE_TOUCH_1"

internal const val KEY_DECLINED_SCA = "DECLINED_SCA"

/**
 * This is the same string as NAMED_COMMAND_FETCH_DESCRIPTORS, so the key and the command name are
 * equal as text.
 */
internal const val KEY_DESCRIPTORS_RESPONSE = "DESCRIPTORS_RESPONSE"

private const val KEY_DEVICE_LOCALE = "DEVICE_LOCALE"

private const val KEY_DEVICE_MODEL = "DEVICE_MODEL"

private const val KEY_DEVICE_NAME = "DEVICE_NAME"

private const val KEY_DEVICE_PLATFORM = "DEVICE_PLATFORM"

internal const val KEY_EMV_CONVERSATION_RESULT = "EMV_CONVERSATION_RESULT"

internal const val KEY_EMV_PROTOCOL_STATE = "EMV_PROTOCOL_STATE"

internal const val KEY_EMV_PROTOCOL_FEATURES = "EMV_PROTOCOL_FEATURES"

internal const val KEY_ERROR_MESSAGE_BODY_TEXT_KEY =
    "ERROR_MESSAGE_BODY_TEXT_KEY"

internal const val KEY_ERROR_MESSAGE_TITLE_TEXT_KEY =
    "ERROR_MESSAGE_TITLE_TEXT_KEY"

private const val KEY_GPS_COORDINATES = "gpsCoordinates"

internal const val KEY_GRATUITY_CURRENCY_EXPONENT =
    "GRATUITY_CURRENCY_EXPONENT"

/**
 * The value carries a VERSION suffix that the constant name leaves out.
 */
internal const val KEY_GRATUITY_MIN_PA = "GRATUITY_MIN_PA_VERSION"

internal const val KEY_GRATUITY_TYPE = "GRATUITY_TYPE"

internal const val KEY_GRATUITY_TYPES = "GRATUITY_TYPES"

internal const val KEY_INSTALLMENT_AMOUNT = "INSTALLMENT_AMOUNT"

internal const val KEY_INSTALLMENT_CONFIG = "INSTALLMENT_CONFIG"

/**
 * Unlike the other installment keys, MIN_AMOUNT and OPTIONS carry no prefix. In one JSONObject
 * they would clash with any other field of the same name.
 */
internal const val KEY_INSTALLMENT_MIN_AMOUNT = "MIN_AMOUNT"

internal const val KEY_INSTALLMENT_OPTIONS = "OPTIONS"

internal const val KEY_LAST_RECEIPT_COUNTRY_CODE =
    "LAST_RECEIPT_COUNTRY_CODE"

internal const val KEY_LAST_RECEIPT_EMAIL = "LAST_RECEIPT_EMAIL"

internal const val KEY_LAST_RECEIPT_PHONE_NUMBER =
    "LAST_RECEIPT_PHONE_NUMBER"

internal const val KEY_MASKED_PAN = "MASKED_PAN"

internal const val KEY_MX_CARD_TYPE = "MX_CARD_TYPE"

internal const val KEY_MX_FIID = "MX_FIID"

internal const val KEY_MX_PAYMENT_METHOD = "MX_PAYMENT_METHOD"

internal const val KEY_NAMED_COMMAND_BLOCKS = "NAMED_COMMAND_BLOCKS"

internal const val KEY_NAMED_COMMAND_COMMANDS = "COMMANDS"

internal const val KEY_NEW_CURRENCY = "currency"

private const val KEY_NEW_LATITUDE = "latitude"

private const val KEY_NEW_LONGITUDE = "longitude"

/**
 * NR_OF_INSTALLMENTS and NR_INSTALLMENTS are different strings. Picking the wrong constant writes
 * or reads a different field.
 */
internal const val KEY_NR_OF_INSTALLMENTS = "NR_OF_INSTALLMENTS"

internal const val KEY_NR_INSTALLMENTS = "NR_INSTALLMENTS"

internal const val KEY_PAYMENT_AMOUNT = "AMOUNT"

internal const val KEY_PAYLOAD = "PAYLOAD"

internal const val KEY_PIN_BLOCK = "PIN_BLOCK"

internal const val KEY_PIN_BLOCK_KSN = "PIN_BLOCK_KSN"

internal const val KEY_PIN_BYPASS_SUPPORT = "SUPPORTS_PIN_BYPASS"

internal const val KEY_READER_CONNECTION_TYPE = "READER_CONNECTION_TYPE"

internal const val KEY_READER_GRATUITY_CONFIG = "GRATUITY"

internal const val KEY_READER_GRATUITY_CONFIG_ALLOW_CENTS = "ALLOW_CENTS"

/**
 * The bare values AVAILABLE and TYPE repeat KEY_READER_OFFLINE_AVAILABLE and KEY_TYPE, so each
 * pair is equal as strings.
 */
internal const val KEY_READER_GRATUITY_CONFIG_AVAILABLE = "AVAILABLE"

internal const val KEY_READER_GRATUITY_CONFIG_CURRENCY_EXPONENT = "CURRENCY_EXPONENT"

internal const val KEY_READER_GRATUITY_CONFIG_MIN_PA_VERSION = "MIN_PA_VERSION"

/**
 * This is equal to the top-level PREDEFINED_PERCENTAGES constant near the end of the list.
 */
internal const val KEY_READER_GRATUITY_CONFIG_PREDEFINED_PERCENTAGES =
    "PREDEFINED_PERCENTAGES"

internal const val KEY_READER_GRATUITY_CONFIG_TYPE = "TYPE"

internal const val KEY_READER_GRATUITY_CONFIG_TYPES = "TYPES"

internal const val KEY_READER_IDENTIFIER = "READER_IDENTIFIER"

internal const val KEY_READER_OFFLINE_AVAILABLE = "AVAILABLE"

internal const val KEY_READER_OFFLINE_CONFIG = "OFFLINE"

internal const val KEY_READER_SERIAL_NUMBER = "READER_SERIAL_NUMBER"

internal const val KEY_REFERENCES = "REFERENCES"

/**
 * @see [KEY_REFERENCES]
 */
internal const val KEY_REFERENCES_GRATUTITY_AMOUNT = "gratuityAmount"

/**
 * @see [KEY_REFERENCES]
 */
internal const val KEY_REFERENCES_SHOPPING_CART = "shoppingCartUUID"

/**
 * @see [KEY_REFERENCES]
 */
internal const val KEY_REFERENCES_PAYPAL_CLIENT_METADATA_ID =
    "magnesPaypalClientMetaDataId"

/**
 * @see [KEY_REFERENCES]
 */
internal const val KEY_REFERENCES_PAYPAL_PARTNER_ATTRIBUTION_ID =
    "paypalPartnerAttributionId"

/**
 * @see [KEY_REFERENCES]
 */
internal const val KEY_REFERENCES_LOCAL_TRANSACTION_UUID = "localUUID"

/**
 * @see [KEY_REFERENCES]
 */
internal const val KEY_REFERENCES_API_REFERENCE = "apiReference"

/**
 * @see [KEY_REFERENCES]
 */
internal const val KEY_REFERENCES_READER_SOFTWARE_VERSION = "readerSwVersion"

internal const val KEY_REFERENCE_NUMBER = "REFERENCE_NUMBER"

internal const val KEY_REFUND_AMOUNT = "REFUND_AMOUNT"

internal const val KEY_REFUND_RESULT = "RESULT"

internal const val KEY_RESPONSE_CODE = "RESPONSE_CODE"

internal const val KEY_RESPONSE_PAYLOAD = "RESPONSE_PAYLOAD"

internal const val KEY_RESPONSE_PAYLOADS = "RESPONSE_PAYLOADS"

internal const val KEY_REVERSAL_REASON = "REVERSAL_REASON"

/**
 * The key string carries a V2 suffix that the constant name lacks. putSdkInfo sends
 * appInfo.sdkVersion under it.
 */
private const val KEY_SDK_VERSION = "SDK_VERSION_V2"

internal const val KEY_SIGNATURE_OPTIONAL = "SIGNATURE_OPTIONAL"

internal const val KEY_SIGNATURE_PERMISSIVE = "SIGNATURE_PERMISSIVE"

internal const val KEY_SIGNATURE_POINTS = "SIGNATURE_POINTS"

internal const val KEY_SIGNATURE_REQUIRED = "SIGNATURE_REQUIRED"

internal const val KEY_SIGNATURE_SKIPPED = "SIGNATURE_SKIPPED"

internal const val KEY_SOFTWARE_UPDATE = "READER_SOFTWARE_UPDATE"

internal const val KEY_SWIPE_DATA = "SWIPE_DATA"

internal const val KEY_TIMEZONE_OFFSET = "TRANSACTION_TIME_GMT_OFFSET"

internal const val KEY_TSI = "TSI"

internal const val KEY_TVR = "TVR"

internal const val KEY_TYPE = "TYPE"

/**
 * This is private and receives appInfo.deviceId in putSdkInfo.
 */
private const val KEY_UNIQUE_DEVICE_ID = "UNIQUE_DEVICE_ID"

/**
 * NAMED_COMMAND values are command names, not field keys. The gratuity commands come in plain, V2
 * and V3 forms, and these are distinct strings.
 */
internal const val NAMED_COMMAND_CAPTURE_GRATUITY = "CAPTURE_GRATUITY"

internal const val NAMED_COMMAND_CAPTURE_GRATUITY_V2 = "CAPTURE_GRATUITY_V2"

internal const val NAMED_COMMAND_CONFIGURATION = "CONFIGURATION"

internal const val NAMED_COMMAND_FETCH_DESCRIPTORS = "DESCRIPTORS_RESPONSE"

internal const val NAMED_COMMAND_INIT_CONTACTLESS_TRANSACTION =
    "START_CONTACTLESS_TRANSACTION"

internal const val NAMED_COMMAND_INIT_EMV_TRANSACTION = "START_EMV_TRANSACTION"

internal const val NAMED_COMMAND_INIT_GRATUITY_V3 = "INIT_GRATUITY_V3"

internal const val NAMED_COMMAND_INIT_TRANSACTION = "INIT_TRANSACTION"

internal const val NAMED_COMMAND_INIT_TRANSACTION_CREDIT =
    "INIT_TRANSACTION_CREDIT_SELECTED"

internal const val NAMED_COMMAND_INIT_TRANSACTION_DEBIT =
    "INIT_TRANSACTION_DEBIT_SELECTED"

internal const val NAMED_COMMAND_INIT_TRANSACTION_GRATUITY =
    "INIT_TRANSACTION_GRATUITY"

internal const val NAMED_COMMAND_PRESENT_CARD_MESSAGE =
    "INSERT_OR_SWIPE_CARD"

internal const val NAMED_COMMAND_RESET_DEVICE = "RESET_DEVICE"

internal const val NAMED_COMMAND_SOFTWARE_UPDATE = "SOFTWARE_UPDATE"

internal const val ONLINE_HOST_REQUEST_MESSAGE_MAC =
    "ONLINE_HOST_REQUEST_MESSAGE_MAC"

/**
 * This has the same value as KEY_READER_GRATUITY_CONFIG_PREDEFINED_PERCENTAGES, so either constant
 * names the same field.
 */
internal const val PREDEFINED_PERCENTAGES = "PREDEFINED_PERCENTAGES"

/**
 * Stores the result of toHexString for the bytes under key, replacing any value already there.
 */
fun JSONObject.putBuffer(key: String, value: ByteArray) {
    put(key, value.toHexString())
}

/**
 * Writes a list of buffers as one JSONArray, with each element converted by toHexString in list
 * order. For example, two buffers give a two-element array.
 */
fun JSONObject.putBuffer(key: String, value: List<ByteArray>) {
    // JSONArray.put returns the same array, so the reassignment keeps pointing at one growing
    // array.
    var array = JSONArray()
    // An empty list skips the loop and still writes an empty array under key, rather than leaving
    // the key out.
    for (buffer in value) {
        array = array.put(buffer.toHexString())
    }
    // put replaces whatever key held before, so calling this twice keeps only the second list.
    put(key, array)
}

/**
 * putOpt does nothing when the value is null. A null location leaves the object unchanged,
 * including any coordinates written earlier, instead of writing null.
 */
fun JSONObject.putLastLocation(location: LocationData?) {
    putOpt(KEY_GPS_COORDINATES, location?.toJSON())
}

fun JSONObject.putPlatformInfo(platformInfo: PlatformInfo) {
    // The platform value is a fixed private constant, so every call writes it even when all
    // platformInfo fields are null.
    putOpt(KEY_DEVICE_PLATFORM, ANDROID_DEVICE_PLATFORM_ID)
    putOpt(KEY_DEVICE_NAME, platformInfo.deviceName)
    putOpt(KEY_DEVICE_MODEL, platformInfo.deviceModelBrand)
    putOpt(KEY_DEVICE_LOCALE, platformInfo.deviceLocale)
    // App language is filled from the device locale as well. The two keys always carry the same
    // value, or both are skipped when the locale is null.
    putOpt(KEY_APP_LANGUAGE, platformInfo.deviceLocale)
}

/**
 * Writes the app id, SDK version and device id through putOpt. Any of them that is null is left
 * out, and an existing value under that key stays.
 */
fun JSONObject.putSdkInfo(appInfo: AppInfo) {
    putOpt(KEY_APP_ID, appInfo.appId)
    putOpt(KEY_SDK_VERSION, appInfo.sdkVersion)
    putOpt(KEY_UNIQUE_DEVICE_ID, appInfo.deviceId)
}

/**
 * Builds the nested location object that putLastLocation stores. putOpt returns the receiver, so
 * the three calls chain on one object, and any null field is left out.
 */
private fun LocationData.toJSON(): JSONObject {
    return JSONObject()
        .putOpt(KEY_NEW_LONGITUDE, this.longitude)
        .putOpt(KEY_NEW_LATITUDE, this.latitude)
        .putOpt(KEY_ACCURACY_METERS, this.accuracy)
}
