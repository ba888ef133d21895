/*
 * Holds one log entry's level, tag and message as a value compared by content.
 */
package com.landavik.digitax.core.misc

data class LoggerRecord(val level: Logger.Level, val tag: String, val message: String)
