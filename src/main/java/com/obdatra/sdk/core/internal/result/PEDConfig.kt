/*
 * Wraps a string-to-string map of configuration versions as a Serializable value.
 */
package com.obdatra.sdk.core.internal.result

import java.io.Serializable
import java.util.HashMap

data class PEDConfig(val configVersions: HashMap<String, String>) : Serializable {
    companion object {
        /**
         * One instance shared by every caller.
         */
        val EMPTY = PEDConfig(HashMap())
    }
}
