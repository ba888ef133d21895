/*
 * Payload-free message identified only by the PB command it hands to TaximeterMessageData.
 */
package com.landavik.digitax.core.api.digitax.messages

import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData

class PrinterBusy : TaximeterMessageData(COMMAND) {

    companion object{
        const val COMMAND = "PB"
    }
}
