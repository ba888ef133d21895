/*
 * Carries no data; only the PR command code tells it apart.
 */
package com.landavik.digitax.core.api.digitax.messages

import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData

class PrinterReady : TaximeterMessageData(COMMAND) {

    companion object {
        const val COMMAND = "PR"
    }
}
