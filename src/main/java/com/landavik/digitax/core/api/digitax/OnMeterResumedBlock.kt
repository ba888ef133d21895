package com.landavik.digitax.core.api.digitax

import com.landavik.digitax.core.api.TaximeterAPIException
import com.landavik.digitax.core.misc.log

/**
 * Internal
 *
 * Sends the last display extras to the taximeter after the meter was resumed.
 */
internal class OnMeterResumedBlock(private val api: DigitaxTaximeterAPI) {

    /**
     * Only TaximeterAPIException is caught and logged, so resuming goes on even when the extras
     * cannot be sent.
     */
    suspend fun run() {
        try {
            val request = api.paymentHelper.createSetExtrasRequest(api.lastExtrasToDisplay)
            api.helper.queueNoResponse(request)
        } catch (e: TaximeterAPIException) {
            log.error("DigitaxTaximeterAPI", "Error setting display extras after trip was resumed. Exception: $e")
        }
    }
}
