/*
 * Carries the current fare amount as a single UIntString field annotated with a width of 8 bytes,
 * identified by its command code.
 */
package com.landavik.digitax.core.api.digitax.messages

import com.landavik.digitax.core.api.digitax.client.Options
import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData
import com.landavik.digitax.core.api.digitax.model.UIntString

class CurrentFare(
    @Options(bytes = 8) val amount: UIntString
) : TaximeterMessageData(COMMAND) {
    companion object {
        const val COMMAND = "MF"
    }
}
