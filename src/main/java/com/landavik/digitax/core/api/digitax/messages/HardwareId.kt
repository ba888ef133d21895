/*
 * Carries the four-byte hardware identifier of a B5 reply.
 */
package com.landavik.digitax.core.api.digitax.messages

import com.landavik.digitax.core.api.digitax.client.Options
import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData
import com.landavik.digitax.core.api.digitax.model.UInt32

class HardwareId(
    @Options(bytes = 4) val id: UInt32
) : TaximeterMessageData("B5") {

    companion object {
        /**
         * Must match the literal passed to the superclass.
         */
        const val COMMAND = "B5"
    }
}
