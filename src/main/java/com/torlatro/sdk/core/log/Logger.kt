/*
 * A standalone Loggable whose tag is fixed at construction from an optional parent and custom tag.
 */
package com.torlatro.sdk.core.log

class Logger(val customTag: String? = null, val parent: String? = null) : Loggable {
    /**
     * For example, parent Pay with no custom tag gives Pay:Logger, no parent with custom tag Net
     * gives Net, and neither gives Logger.
     */
    override val logTag = parent?.let { "$parent:${customTag ?: "Logger"}" } ?: customTag ?: "Logger"
}
