/*
 * Message data carrying a ProtocolException together with the command it belongs to.
 */
package com.landavik.digitax.core.api.digitax.model

import com.landavik.digitax.core.api.digitax.client.ProtocolException

class ExceptionMessageData(
    command: String,
    val exception: ProtocolException,
) : TaximeterMessageData(command)
