package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import android.content.Context

/**
 * The system feature a payment terminal with a built-in pinpad declares.
 */
internal const val PINPAD_SYSTEM_FEATURE = "com.android.pinpad"

/**
 * Whether this device is a payment terminal with its own card reader (TouchV1), and the tag and
 * name that reader is kept under.
 */
interface DatecsReaderTouchV1Info {
    val isDatecsReaderTouchHardware: Boolean
    val tag: String
    val name: String

    companion object {
        fun create(context: Context): DatecsReaderTouchV1Info =
            DatecsReaderTouchV1InfoImpl(context.packageManager.hasSystemFeature(PINPAD_SYSTEM_FEATURE))
    }
}
