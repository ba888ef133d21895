/*
 * Wraps a raw byte array as the whole payload of a message under its command code.
 */
package com.landavik.digitax.core.api.digitax.messages

import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData

class BinaryData(val data: ByteArray): TaximeterMessageData(command = COMMAND) {
    companion object{
        const val COMMAND = "SQ"
    }
}
