/*
 * Exposes a companion hook that accepts a Crone command response; the class cannot be instantiated
 * from outside.
 */
package com.torlatro.sdk.feature.cardreader.readers.manager

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand

@Suppress("unused")
internal class CommandDebugger private constructor() {
    companion object {
        internal fun onCommandResponse(commandResponse: CroneCommand) {
        }
    }
}
