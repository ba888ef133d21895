package com.torlatro.sdk.core.log

/**
 * Data is safe to log.
 */
interface SafeToLog {

    /**
     * Returns the text used when this object is written to logs.
     */
    fun toLogString(): String
}
