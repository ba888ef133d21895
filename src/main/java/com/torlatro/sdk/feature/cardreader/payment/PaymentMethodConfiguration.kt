/*
 * Describes one payment method's type, currency and minimum and maximum amounts, and writes or
 * reads them as a binary record.
 */
package com.torlatro.sdk.feature.cardreader.payment

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException

class PaymentMethodConfiguration(
    val type: String,
    val currency: String,
    val minimum: Long,
    val maximum: Long,
) {
    @Throws(IOException::class)
    fun serialize(out: DataOutputStream) {
        out.writeUTF(type)
        out.writeUTF(currency)
        out.writeLong(minimum)
        out.writeLong(maximum)
    }

    companion object {
        /**
         * Reads fields in the same order that serialize writes them, and a truncated stream raises
         * an IOException.
         */
        @Throws(IOException::class)
        fun deserialize(inp: DataInputStream): PaymentMethodConfiguration =
            PaymentMethodConfiguration(
                type = inp.readUTF(),
                currency = inp.readUTF(),
                minimum = inp.readLong(),
                maximum = inp.readLong(),
            )
    }
}
