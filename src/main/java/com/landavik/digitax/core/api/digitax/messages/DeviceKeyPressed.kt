/*
 * Message data under command XKE that carries one DeviceKey, which the Options annotation marks as
 * a single byte.
 */
package com.landavik.digitax.core.api.digitax.messages

import com.landavik.digitax.core.api.digitax.client.Options
import com.landavik.digitax.core.api.digitax.model.DeviceKey
import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData

class DeviceKeyPressed(
    @Options(bytes = 1)
    val key: DeviceKey,
): TaximeterMessageData(COMMAND) {
    companion object {
        const val COMMAND = "XKE"
    }
}
