/*
 * Queues one extended meter status request through the API helper and checks that exactly one
 * response of the expected type came back. Any TaximeterAPIException raised on the way becomes a
 * logged warning instead of reaching the caller.
 */
package com.landavik.digitax.core.api.digitax

import com.landavik.digitax.core.api.TaximeterAPIException
import com.landavik.digitax.core.api.digitax.messages.MeterStatusExtended
import com.landavik.digitax.core.api.digitax.requests.TaximeterRequests
import com.landavik.digitax.core.misc.log

/**
 * Internal
 *
 * Requests the extended meter status and logs a warning if the request fails.
 */
internal class MeterStatusRequestBlock(private val api: DigitaxTaximeterAPI) {

    suspend fun run() {
        try {
            val response = api.helper.queueMultiple(listOf(  // TODO: why queue instead of silence? When to report what type of error?
                TaximeterRequests.MeterStatExtended()
            )).all.let { responses ->
                when {
                    // An empty response list maps to null, which the check below turns into a "no
                    // response" exception.
                    responses.isEmpty() -> null
                    responses.size > 1 -> throw TaximeterAPIException("Unexpected multiple responses from taximeter, only one expected.")
                    responses.size <= 0 -> throw TaximeterAPIException("Not enough responses from taximeter client, wanted index 0 but size is only ${responses.size}")
                    else -> responses[0].also { it as? MeterStatusExtended ?: throw TaximeterAPIException("Response is of wrong type ${it::class.simpleName}, expected ${MeterStatusExtended::class.simpleName}.") }
                }
            }
            if (response == null) {
                throw TaximeterAPIException("No response from taximeter client")
            }
        } catch (e: TaximeterAPIException) {
            // Only TaximeterAPIException is caught here, so other exception types still propagate
            // out of run.
            log.warn("DigitaxTaximeterAPI", "Error requesting meter status: $e")
        }
    }
}
