/*
 * Base exception for taximeter API failures, with subclasses for unsupported features, oversized
 * print data, protocol errors and an offline printer.
 */
package com.landavik.digitax.core.api

import com.landavik.digitax.core.api.digitax.client.ProtocolException

open class TaximeterAPIException(msg: String, e: Exception? = null) : Exception(msg, e) {
    class NotSupported(msg : String = "") : TaximeterAPIException(msg)

    /**
     * Keeps the rejected data in base64Data for the caller.
     */
    class PrintBufferOverflow(val base64Data: String) : TaximeterAPIException("Print size too large max 2048")

    class ClientProtocolException(e: ProtocolException, msg: String) : TaximeterAPIException(
        "Message: $msg $e", e
    )

    class PrinterOffline(msg: String = "Printer is offline") : TaximeterAPIException(msg)
}
