/*
 * Gives the connection type reported to analytics for a reader. A multi-transport reader uses its
 * active transport, or its previous one when none is active. Any other reader gives null.
 */
@file:JvmName("ReaderKt")

package com.torlatro.sdk.feature.cardreader.readers.core.extensions

import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.Reader

internal fun Reader.toAnalyticsConnectionType(): String? = when (this) {
    is MultiTransportReader -> (activeTransportType.value ?: previousActiveTransportType)?.text
    else -> null
}
