package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * An abstraction layer mapping a hardware connection, wired or wireless, to a common interface that the api consumer have to deal with
 */
internal interface ReaderTransport {

    val events: Flow<CroneCommand>

    /**
     * The outcome is one of four Send results. Only Successful carries a response.
     */
    suspend fun send(command: CroneCommand): Send

    /**
     * Has three outcomes and never carries a response command.
     */
    suspend fun sendWithoutResponse(command: CroneCommand): SendWithoutResponse

    fun setEncryption(encryption: ChannelEncryption)

    val type: TransportType

    /**
     * Being a StateFlow, it always holds a current connection state that can be read at once.
     */
    val connectedState: StateFlow<Boolean>

    suspend fun close()
}
