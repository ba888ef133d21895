/*
 * Serializes a named screen parameter to bytes as TLV records: tag 1 for the name, followed by a
 * value written by each subtype, with StringParameter using tag 2; the result is read back out of
 * one okio Buffer.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

import okio.Buffer

internal sealed class ScreenDynamicParameter {
    abstract val name: String

    abstract fun Buffer.writeParameterValue()

    data class StringParameter(
        override val name: String,
        val value: String,
    ) : ScreenDynamicParameter() {
        override fun Buffer.writeParameterValue() {
            writeTLVString(2, value)
        }
    }

    fun toByteArray() = Buffer().use {
        it.run {
            writeTLVString(1, name)
            writeParameterValue()
            readByteArray()
        }
    }
}
