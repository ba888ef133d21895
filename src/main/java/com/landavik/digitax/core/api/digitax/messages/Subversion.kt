/*
 * Carries a single UInt8 subversion number under the SV command code.
 */
package com.landavik.digitax.core.api.digitax.messages

import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData
import com.landavik.digitax.core.api.digitax.model.UInt8

class Subversion(
        val subversion: UInt8
) : TaximeterMessageData(COMMAND) {

    companion object {
        const val COMMAND = "SV"
    }
}
