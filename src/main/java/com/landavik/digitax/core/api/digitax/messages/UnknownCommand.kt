/*
 * Carries no fields and only supplies the command code UK to TaximeterMessageData.
 */
package com.landavik.digitax.core.api.digitax.messages

import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData

class UnknownCommand : TaximeterMessageData(COMMAND) {
    companion object {
        const val COMMAND = "UK"
    }
}
