/*
 * Holds the black key state as a single one-byte field, and isInserted turns that byte into a yes
 * or no answer by testing it against zero.
 */
package com.landavik.digitax.core.api.digitax.messages

import com.landavik.digitax.core.api.digitax.client.Options
import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData
import com.landavik.digitax.core.api.digitax.model.UInt8
import com.landavik.digitax.core.api.digitax.model.intValue

/**
 * CommandUY
 */
class BlackKeyState(
    @Options(bytes = 1) val state: UInt8// 0: removed / anything else: inserted
) : TaximeterMessageData(COMMAND) {

    /**
     * Only an exact zero reads as removed, so the result is the same whether the byte is treated
     * as signed or unsigned.
     */
    val isInserted get() = state.intValue() != 0
    companion object {
        const val COMMAND = "UY"
    }
}
