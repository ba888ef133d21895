package com.landavik.digitax.core.api.digitax

import com.landavik.digitax.core.api.digitax.client.DigitaxTaximeterEvent
import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData

/**
 * Internal
 *
 * Forwards a taximeter event to [DigitaxTaximeterAPI.onTaximeterEvent].
 */
internal class StartEventBlock(
    private val taximeterEvent: DigitaxTaximeterEvent<TaximeterMessageData>,
    private val localPrevEvent: DigitaxTaximeterEvent<TaximeterMessageData>?,
    private val api: DigitaxTaximeterAPI
) {

    /**
     * With a null localPrevEvent, such as for the first event, the event is always forwarded
     * unchanged.
     */
    suspend fun run() {
        // An unmanaged "SM" event directly after a managed "ST" event is forwarded as managed
        if (taximeterEvent.messageData.command == "SM" && !taximeterEvent.managed
            && localPrevEvent?.messageData?.command == "ST" && localPrevEvent.managed
        ) {
            // Only the managed flag changes here; every other case, including an already managed
            // SM, forwards the event as received.
            api.onTaximeterEvent(taximeterEvent.copy(managed = true))
        } else {
            api.onTaximeterEvent(taximeterEvent)
        }
    }
}
