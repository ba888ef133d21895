/*
 * Pairs taximeter message data with a managed flag to form a client event.
 */
package com.landavik.digitax.core.api.digitax.client

import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData

data class DigitaxTaximeterEvent<out T: TaximeterMessageData>(
    val messageData: T,
    val managed: Boolean
)
