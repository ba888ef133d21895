/*
 * Message with no fields, recognised solely by its PO command code.
 */
package com.landavik.digitax.core.api.digitax.messages

import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData

class PrinterOutOfLine : TaximeterMessageData(COMMAND) {

    companion object {
        const val COMMAND = "PO"
    }
}
