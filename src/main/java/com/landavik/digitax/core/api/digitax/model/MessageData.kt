/*
 * Base for payloads with a command string; messageID stays -1 until set.
 */
package com.landavik.digitax.core.api.digitax.model

abstract class MessageData(val command: String = "") {
    internal var messageID: Int = -1
}
