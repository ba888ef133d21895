/*
 * Extends Reader with an observable, nullable active transport type and a separately readable
 * previous transport type.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import kotlinx.coroutines.flow.StateFlow

internal interface MultiTransportReader : Reader {
    public val activeTransportType: StateFlow<TransportType?>

    public val previousActiveTransportType: TransportType?
}
