/*
 * Acts as an AvailableReadersProvider whose state is driven by passing ReadersManager states to
 * map. create returns the default implementation, which uses the V3 beta flag manager to decide
 * whether DatecsV3 readers are listed.
 */
package com.torlatro.sdk.feature.cardreader.readers.manager

import com.torlatro.sdk.feature.cardreader.payment.AvailableReadersProvider
import com.torlatro.sdk.feature.cardreader.readers.pairing.V3ReaderBetaFlagManager

internal interface AvailableReadersHolder : AvailableReadersProvider {
    fun map(state: ReadersManager.State)

    companion object {
        fun create(v3ReaderBetaFlagManager: V3ReaderBetaFlagManager): AvailableReadersHolder =
            AvailableReadersHolderImpl(v3ReaderBetaFlagManager)
    }
}
