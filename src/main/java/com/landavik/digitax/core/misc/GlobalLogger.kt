/*
 * Holds the shared Logger, a SystemOutLogger until reassigned, which the top-level log property
 * reads.
 */
package com.landavik.digitax.core.misc

object GlobalLogger {
    var log: Logger = SystemOutLogger()
}
