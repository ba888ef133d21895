/*
 * Exposes the shared logger as a top-level log property, reading GlobalLogger on each access so
 * reassignments take effect.
 */
@file:JvmName("LoggerKt")

package com.landavik.digitax.core.misc

inline val log: Logger get() = GlobalLogger.log
