/*
 * Defines how terminal parameters are read from an MPI client over a given interface type.
 */
package com.obdatra.sdk.core.internal.terminal.types.miura.capabilities

import com.obdatra.sdk.android.terminal.miura.MpiClient
import com.obdatra.sdk.android.terminal.miura.enums.InterfaceType
import com.obdatra.sdk.core.internal.model.HipsException
import com.obdatra.sdk.core.internal.model.TerminalParams

interface TerminalInfoLoader {
    @Throws(HipsException::class)
    fun load(
        mpiClient: MpiClient?,
        interfaceType: InterfaceType,
    ): TerminalParams
}
