/*
 * Outcome of a send that expects a reply; only Successful carries the response.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand

internal sealed interface Send {
    data class Successful(val response: CroneCommand) : Send
    object SendFailed : Send
    object ReceiveFailed : Send
    object Timeout : Send
}
