/*
 * States of building direct-pair query parameters: fetching, failed, or successful with the
 * parameters and the transaction active at that moment.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers.usb

import com.torlatro.sdk.feature.cardreader.payment.Transaction

sealed interface DirectPairUriState {
    object Fetching : DirectPairUriState
    object Failed : DirectPairUriState
    data class Successful(
        val queryParams: List<Pair<String, String>>,
        val activeTransaction: Transaction?
    ) : DirectPairUriState
}
