package com.landavik.digitax.core.api.digitax.client

import com.landavik.digitax.core.api.digitax.model.MessageData

/**
 * The request command also serves as the MessageData command; optional responses wait 700 ms
 * unless set.
 */
open class Request constructor(
    val requestCommand: String,
    val responseCommand: String = "",
    val optionalResponse: Boolean = false,
    val optionalResponseTimeoutMs: Long = 700L,
    val blockRequestQueueMs: Long = 0L,
    val waitForPrinterReady: Boolean = false,
    val waitForMeterStatusReady: Boolean = false,
    val resetOnTimeout: Boolean = false

) : MessageData(requestCommand) {

    /**
     * The setup requests' form: an operation, the operation of the reply (null for none), and
     * wakesUp for a reply that comes only when the meter reports an error.
     */
    constructor(operation: String, expectedResponseOperation: String?, wakesUp: Boolean, nMetersResponse: Boolean = false) :
        this(operation, expectedResponseOperation ?: "", optionalResponse = wakesUp)
}
