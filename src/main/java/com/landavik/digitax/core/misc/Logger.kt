/*
 * Defines a leveled logging interface where implementers supply only log, and debug, info, warn
 * and error forward to it with their matching Level.
 */
package com.landavik.digitax.core.misc

interface Logger {
    enum class Level { Debug, Info, Warning, Error }

    fun log(level: Level, tag: String, str: String)

    fun debug(tag: String, str: String) = log(Level.Debug, tag, str)
    fun info(tag: String, str: String) = log(Level.Info, tag, str)
    fun warn(tag: String, str: String) = log(Level.Warning, tag, str)
    fun error(tag: String, str: String) = log(Level.Error, tag, str)
}
