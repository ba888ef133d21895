/*
 * Message data with no fields, sent under the command code K0.
 */
package com.landavik.digitax.core.api.digitax.messages

import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData

class DeviceKeyOp : TaximeterMessageData(COMMAND) {
    companion object { const val COMMAND = "K0" }
}
