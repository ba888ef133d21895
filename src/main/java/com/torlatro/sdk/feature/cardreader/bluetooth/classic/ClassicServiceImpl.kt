/*
 * Wraps one characteristic, created from the service's own UUID, and passes link-state changes and
 * close on to it.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.classic

import com.torlatro.sdk.feature.cardreader.bluetooth.Characteristic
import java.util.UUID

internal class ClassicServiceImpl internal constructor(
    override val uuid: UUID,
    factory: CharacteristicsFactory) : ClassicService {
    /**
     * Holds exactly one characteristic, built by the factory with the same UUID as the service.
     */
    private val _characteristics = listOf(factory.create(uuid))

    override val characteristics: List<Characteristic>
        get() = _characteristics

    override fun onLinkStateChanged(state: Int) = _characteristics.forEach {
        it.onLinkStateChanged(state)
    }

    override fun close() = _characteristics.forEach {
        it.close()
    }
}
