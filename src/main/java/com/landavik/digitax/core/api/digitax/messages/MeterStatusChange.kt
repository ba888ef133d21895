/*
 * Carries the single meter-state byte of an SM message, which reports a meter status change.
 */
package com.landavik.digitax.core.api.digitax.messages

import com.landavik.digitax.core.api.digitax.client.Options
import com.landavik.digitax.core.api.digitax.model.MeterState
import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData

class MeterStatusChange(
    @Options(bytes = 1) val meterStatus: MeterState
)
    : TaximeterMessageData("SM") {

    companion object {
        const val COMMAND = "SM"
    }
}
