/*
 * Gives every internal reason code a named integer. The table covers capture, refund, payment,
 * terminal setup, activation, key injection, non-payment card reads and offline batches. It holds
 * successes and progress steps as well as failures. The constants are grouped by topic rather than
 * sorted, so numbers inside a group jump about.
 */
package com.obdatra.sdk.core.internal

/**
 * The 118 constants use each value from 1 to 118 exactly once, so a new code should take 119 to
 * stay unique.
 */
object InternalReasonCode {
    /**
     * Capture uses 21 for a general failure and 70 to 72 for the API outcomes success, failure and
     * error.
     */
    const val CAPTURE_FAILURE: Int = 21
    const val CAPTURE_API_SUCCESS: Int = 70
    const val CAPTURE_API_FAILURE: Int = 71
    const val CAPTURE_API_ERROR: Int = 72
    /**
     * Refund codes are declared out of numeric order. API error is 75, API success 76 and API
     * failure 77, while 20 is the general failure and 73 to 74 cover offline success and failure.
     */
    const val REFUND_API_ERROR: Int = 75
    const val REFUND_API_FAILURE: Int = 77
    const val REFUND_API_SUCCESS: Int = 76
    const val REFUND_FAILURE: Int = 20
    const val REFUND_OFFLINE_SUCCESS: Int = 73
    const val REFUND_OFFLINE_FAILURE: Int = 74
    /**
     * Connector session codes come in threes: opening uses 63 to 65 and closing 66 to 68. In each
     * set the plain step comes first, then timeout, then interrupted.
     */
    const val BLUETOOTH_CONNECTION_FAILED: Int = 10
    const val CONNECTOR_CLOSE_SESSION: Int = 66
    const val CONNECTOR_CLOSE_SESSION_INTERRUPTED: Int = 68
    const val CONNECTOR_CLOSE_SESSION_TIMEOUT: Int = 67
    const val CONNECTOR_OPEN_SESSION: Int = 63
    const val CONNECTOR_OPEN_SESSION_INTERRUPTED: Int = 65
    const val CONNECTOR_OPEN_SESSION_TIMEOUT: Int = 64
    /**
     * These tip codes, 53 and 54, are separate from the payment tip errors 31 and 32 further down.
     */
    const val HANDLE_TIP: Int = 53
    const val HANDLE_TIP_SHOW_INPUT_ERROR: Int = 54
    /**
     * General codes fill the lowest numbers: 1 not specified, 2 user aborted, 3 internal, 4
     * parameter failure and 5 network failure.
     */
    const val INTERNAL_ERROR: Int = 3
    const val NETWORK_CONNECTION_FAILED: Int = 5
    const val NOT_SPECIFIED: Int = 1
    const val PARAM_FAILED: Int = 4
    /**
     * Payment codes take most of 22 to 52, plus 69 for an abort with error. Start-transaction
     * steps sit mainly from 23 to 48 and continue-transaction steps from 28 and 41 to 44 up to 51.
     */
    const val PAYMENT_ABORT_WITH_ERROR: Int = 69
    const val PAYMENT_CONNECT_TO_TERMINAL: Int = 29
    const val PAYMENT_CONTINUE_TRANSACTION: Int = 51
    const val PAYMENT_CONTINUE_TRANSACTION_UNHANDLED_TEMPLATE: Int = 28
    const val PAYMENT_CONTINUE_TRANSACTION_TRY: Int = 43
    const val PAYMENT_CONTINUE_TRANSACTION_FAILED: Int = 44
    const val PAYMENT_CONTINUE_TRANSACTION_MPI_CLIENT_NOT_INIT: Int = 41
    const val PAYMENT_CONTINUE_TRANSACTION_ABORTED: Int = 42
    const val PAYMENT_FAILURE: Int = 22
    const val PAYMENT_MAG_SWIPE_NOT_SUCCESSFULISH: Int = 27
    const val PAYMENT_OFFLINE_NOT_ALLOWED: Int = 30
    const val PAYMENT_ONLINE_AUTH: Int = 50
    const val PAYMENT_START_TRANSACTION: Int = 47
    const val PAYMENT_START_TRANSACTION_TRY_PIN: Int = 45
    const val PAYMENT_START_TRANSACTION_ALREADY_STARTED: Int = 33
    const val PAYMENT_START_TRANSACTION_DECLINED: Int = 26
    const val PAYMENT_START_TRANSACTION_FAILED: Int = 40
    const val PAYMENT_START_TRANSACTION_HANDLE_RESPONSE: Int = 48
    const val PAYMENT_START_TRANSACTION_OFFLINE: Int = 23
    const val PAYMENT_START_TRANSACTION_SHOW_TEXT: Int = 46
    const val PAYMENT_START_TRANSACTION_TEMPLATE_EMPTY: Int = 25
    const val PAYMENT_START_TRANSACTION_UNHANDLED_TEMPLATE: Int = 24
    const val PAYMENT_START_TRANSACTION_TRY_CHIP: Int = 37
    const val PAYMENT_START_TRANSACTION_TRY_CONTACTLESS: Int = 35
    const val PAYMENT_START_TRANSACTION_WAIT_FOR_CARD_DATA: Int = 36
    const val PAYMENT_START_TRANSACTION_WAIT_FOR_SWIPE_DATA: Int = 38
    const val PAYMENT_START_TRANSACTION_TRY_SWIPE: Int = 39
    const val PAYMENT_START_TRANSACTION_MPI_CLIENT_NOT_INIT: Int = 34
    const val PAYMENT_TIP_ERROR: Int = 32
    const val PAYMENT_TIP_INTERRUPTED_ERROR: Int = 31
    const val PAYMENT_VALIDATE_EMV_TRANSACTION: Int = 49
    const val PAYMENT_VALIDATE_CONTINUE_EMV_RESPONSE: Int = 52
    /**
     * Terminal settings and pre-check failures use 6 to 19 and 78. Parameter update results use 55
     * to 62 and 15 to 18, and 112 for a failed applied check.
     */
    const val TERMINAL_BATTERY_ERROR: Int = 11
    const val TERMINAL_GET_PARAMS_FAILED: Int = 9
    const val TERMINAL_INFO_ERROR: Int = 12
    const val TERMINAL_NOT_ACTIVATED: Int = 19
    const val TERMINAL_P2PE_ERROR: Int = 13
    const val TERMINAL_PED_CONFIG_ERROR: Int = 14
    const val TERMINAL_SETTINGS_FAILED: Int = 6
    const val TERMINAL_PRE_CHECK_FAILED: Int = 7
    const val TERMINAL_PRE_CHECK_PARAMS_FAILED: Int = 8
    const val TERMINAL_PRE_CHECK_DATABASE_FAILED: Int = 78
    const val TERMINAL_UPDATE_PARAMS_COMPLETE: Int = 59
    const val TERMINAL_UPDATE_PARAMS_COMPLETE_INFO: Int = 61
    const val TERMINAL_UPDATE_PARAMS_COMPLETE_MPI_INIT: Int = 60
    const val TERMINAL_UPDATE_PARAMS_FAILED: Int = 15
    const val TERMINAL_UPDATE_PARAMS_FAILED_CONFIG: Int = 58
    const val TERMINAL_UPDATE_PARAMS_FAILED_FIRMWARE_KERNEL: Int = 56
    const val TERMINAL_UPDATE_PARAMS_FAILED_FIRMWARE_OS: Int = 55
    const val TERMINAL_UPDATE_PARAMS_FAILED_MPI: Int = 57
    const val TERMINAL_UPDATE_PARAMS_FILE_DOWNLOAD_FAILED: Int = 17
    const val TERMINAL_UPDATE_PARAMS_FILE_GENERATION_FAILED: Int = 18
    const val TERMINAL_UPDATE_PARAMS_POST_FAILED: Int = 16
    const val TERMINAL_UPDATE_PARAMS_REBOOT_FAILED: Int = 62
    const val USER_ABORTED: Int = 2
    /**
     * Activation codes use 79 to 87. Failures sit alongside progress steps such as P2PE init 84,
     * display text 85 and MPI init 87.
     */
    const val TERMINAL_ACTIVATION_POST_FAILURE: Int = 82
    const val TERMINAL_ACTIVATION_FAILED: Int = 79
    const val TERMINAL_ACTIVATION_CERTIFICATION_BYTES_FAILURE: Int = 80
    const val TERMINAL_ACTIVATION_SIGNATURE_BYTES_FAILURE: Int = 81
    const val TERMINAL_ACTIVATION_CONNECTION_FAILURE: Int = 86
    const val TERMINAL_ACTIVATION_API_CONNECTION_FAILURE: Int = 83
    const val TERMINAL_ACTIVATION_INIT_P2PE: Int = 84
    const val TERMINAL_ACTIVATION_DISPLAY_TEXT: Int = 85
    const val TERMINAL_ACTIVATION_MPI_INIT: Int = 87
    /**
     * Key injection uses the block 88 to 100. Its three P2PE status failures are 94 to 96.
     */
    const val TERMINAL_INJECT_FILES_FAILURE: Int = 97
    const val TERMINAL_INJECT_RKI_FAILURE: Int = 98
    const val TERMINAL_INJECT_DISPLAY_TEXT: Int = 99
    const val TERMINAL_INJECT_P2PE_STATUS_INIT_BIT_SET_FAILURE: Int = 95
    const val TERMINAL_INJECT_P2PE_STATUS_ANY_KEY_READY_FAILURE: Int = 96
    const val TERMINAL_INJECT_P2PE_STATUS_BYTE_FAILURE: Int = 94
    const val TERMINAL_INJECT_CONNECTION_FAILURE: Int = 89
    const val TERMINAL_INJECT_FAILED: Int = 88
    const val TERMINAL_INJECT_API_CONNECTION_FAILURE: Int = 93
    const val TERMINAL_INJECT_INIT_P2PE: Int = 100
    const val TERMINAL_INJECT_MPI_INIT: Int = 90
    const val TERMINAL_INJECT_P2PE_STATUS: Int = 91
    const val TERMINAL_INJECT_POST_FAILURE: Int = 92
    /**
     * Non-payment card reads use 104 to 111: magnetic swipe outcomes 104 to 107 and
     * start-transaction outcomes 108 to 111.
     */
    const val TERMINAL_NON_PAYMENT_MAG_SWIPE_ATTEMPT_FAILED: Int = 105
    const val TERMINAL_NON_PAYMENT_MAG_SWIPE_FAILED: Int = 104
    const val TERMINAL_NON_PAYMENT_MAG_SWIPE_RESPONSE_ERROR: Int = 106
    const val TERMINAL_NON_PAYMENT_MAG_SWIPE_START_ERROR: Int = 107
    const val TERMINAL_NON_PAYMENT_START_TRANSACTION_ALREADY_STARTED: Int = 108
    const val TERMINAL_NON_PAYMENT_START_TRANSACTION_FAILED: Int = 111
    const val TERMINAL_NON_PAYMENT_START_TRANSACTION_MPI_CLIENT_NOT_INIT: Int = 109
    const val TERMINAL_NON_PAYMENT_START_TRANSACTION_WAIT_FOR_CARD_DATA: Int = 110
    /**
     * The codes 101 to 103 were placed out of their topic groups: a heartbeat connection failure
     * and two parameter update API failures.
     */
    const val TERMINAL_ACTIVATION_HEARTBEAT_API_CONNECTION_FAILURE: Int = 101
    const val TERMINAL_UPDATE_PARAMS_FILE_DOWNLOAD_API_FAILED: Int = 103
    const val TERMINAL_UPDATE_PARAMS_API_FAILED: Int = 102
    const val TERMINAL_UPDATE_PARAMS_APPLIED_CHECK_FAILED: Int = 112
    /**
     * Offline batch errors take the consecutive run 113 to 117.
     */
    const val OFFLINE_BATCH_ERROR: Int = 113
    const val OFFLINE_BATCH_DATABASE_FAILED: Int = 114
    const val OFFLINE_BATCH_API_ERROR: Int = 115
    const val OFFLINE_BATCH_API_CONNECTION_FAILED: Int = 116
    const val OFFLINE_BATCH_AUTH_ERROR: Int = 117
    /**
     * 118 is the highest value in use.
     */
    const val DEVICE_REMOVE_FAILED: Int = 118
}
