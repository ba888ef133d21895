/*
 * Message with no fields, recognised solely by its GR command code.
 */
package com.landavik.digitax.core.api.digitax.messages

import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData

class RequestingGpsPosition : TaximeterMessageData(COMMAND) {

    companion object {
        const val COMMAND = "GR"
    }
}
