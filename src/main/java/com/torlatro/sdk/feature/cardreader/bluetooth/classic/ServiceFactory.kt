/*
 * Declares a factory that builds a ClassicService for a given UUID.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.classic

import java.util.UUID

internal interface ServiceFactory {
    fun create(uuid: UUID) : ClassicService
}
