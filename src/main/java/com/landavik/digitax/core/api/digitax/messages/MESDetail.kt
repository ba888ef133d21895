/*
 * Models the TM reply as sixteen 24-bit amounts, each read by the companion's parse.
 */
package com.landavik.digitax.core.api.digitax.messages

import com.landavik.digitax.core.api.digitax.client.ListOptions
import com.landavik.digitax.core.api.digitax.client.simple.BinaryReader
import com.landavik.digitax.core.api.digitax.client.simple.MessageMapper
import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData
import com.landavik.digitax.core.api.digitax.model.UInt32
import com.landavik.digitax.core.api.digitax.model.toUInt32

import kotlinx.coroutines.runBlocking

class MESDetail(
    @ListOptions(parseFn = "parse", size = 16) val mesAmount: List<UInt32>
) : TaximeterMessageData("TM") {

    companion object {
        const val COMMAND = "TM"

        /**
         * runBlocking holds the calling thread until readInt24 returns. The 0xFFFFFF mask keeps
         * only the low 24 bits, so -1 becomes 16777215.
         */
        fun parse(reader: BinaryReader, mapper: MessageMapper): UInt32 = runBlocking {
            (reader.readInt24() and 0xFFFFFF).toUInt32()
        }
    }
}
