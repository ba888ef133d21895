/*
 * A message with no fields of its own: its command code alone identifies it.
 */
package com.landavik.digitax.core.api.digitax.messages

import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData

class DeviceKeyK3 : TaximeterMessageData(COMMAND) {
    companion object {
        const val COMMAND = "K3"
    }
}
