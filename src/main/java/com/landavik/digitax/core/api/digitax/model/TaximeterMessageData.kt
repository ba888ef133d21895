/*
 * Open so that message classes can derive from it, passing the command string to MessageData
 * unchanged.
 */
package com.landavik.digitax.core.api.digitax.model

open class TaximeterMessageData(command: String) : MessageData(command)
