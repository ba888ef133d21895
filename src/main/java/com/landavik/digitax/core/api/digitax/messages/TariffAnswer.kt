/*
 * Reply under command TQ pairing a UInt16 block number and question number with one UInt32 value.
 */
package com.landavik.digitax.core.api.digitax.messages

import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData
import com.landavik.digitax.core.api.digitax.model.UInt16
import com.landavik.digitax.core.api.digitax.model.UInt32

class TariffAnswer(
        val blockNumber: UInt16,
        val questionNumber: UInt16,
        val value: UInt32
) : TaximeterMessageData(COMMAND) {

    companion object {
        const val COMMAND = "TQ"
    }
}
