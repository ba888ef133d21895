package com.landavik.digitax.core.api.digitax.requests

import com.landavik.digitax.core.api.digitax.client.Options
import com.landavik.digitax.core.api.digitax.client.Request
import com.landavik.digitax.core.api.digitax.model.UInt8

/**
 * Each class sends the two-letter code passed to Request, followed by its annotated properties.
 */
object BrokenRequests {
    class CompleteTrip : Request("GH")

    class PauseTrip(
        @property:Options(bytes = 1) val action: UInt8
    ) : Request("PA")

    @Deprecated("Doesn't work")
    class PrintLastShiftReport : Request("P1")

    /**
     * The timeout is text of at most two bytes, so only 0 to 99 fits as decimal digits.
     */
    class KeyboardLock(
        @property:Options(maxBytes = 2) val timeoutInMinutes: String // 0-99
    ) : Request("KL")

    class Login : Request("LI")
    class Logout : Request("LO")

    /**
     * Changes the baud rate of the connection.
     *
     * @param packetSize packet size sent along with the new rate.
     */
    class ChangeBaudRate(
        val rate: Byte,
        val packetSize: Short,
    ) : Request("US")

    /**
     * Restores the previous baud rate.
     */
    class RestoreBaudRate : Request("UR")

    /**
     * Adds a free text line to the receipt header.
     */
    class AddSubHeaderReceiptText(
        @property:Options(maxBytes = 128) val data: String
    ) : Request("GX")

}
