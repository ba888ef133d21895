package com.torlatro.sdk.feature.cardreader.ui.util

/**
 * The sounds a payment plays when it ends.
 */
internal enum class Sound {
    TRANSACTION_COMPLETE,
    TRANSACTION_CANCELLED
}
