/*
 * Outcome of a send with no reply, carrying no data.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

sealed interface SendWithoutResponse {
    object Successful : SendWithoutResponse
    object Failed : SendWithoutResponse
    object Timeout : SendWithoutResponse
}
