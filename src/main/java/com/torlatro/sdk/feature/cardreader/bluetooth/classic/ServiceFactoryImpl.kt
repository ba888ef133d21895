/*
 * Builds a ClassicServiceImpl for each UUID, passing along the CharacteristicsFactory supplied at
 * construction.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.classic

import java.util.UUID

internal class ServiceFactoryImpl(private val characteristic: CharacteristicsFactory) : ServiceFactory {
    override fun create(uuid: UUID): ClassicService = ClassicServiceImpl(uuid, characteristic)
}
