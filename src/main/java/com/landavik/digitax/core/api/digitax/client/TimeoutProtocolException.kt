/*
 * Raised when no response transmission starts in time; the message names the command.
 */
package com.landavik.digitax.core.api.digitax.client

class TimeoutProtocolException(
    cmd: String
) : ProtocolException("Timeout waiting for response transmission to start $cmd")
