/*
 * Message data with no fields, sent under the command code K4.
 */
package com.landavik.digitax.core.api.digitax.messages

import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData

class DeviceKeyK4 : TaximeterMessageData(COMMAND) {
    companion object { const val COMMAND = "K4" }
}
