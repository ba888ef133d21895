/*
 * Implements ResponseHelper by saving each given string into a terminal token Store, at the
 * location produced by converting the configured path with toPath.
 */
package com.obdatra.sdk.core.internal.network

import com.obdatra.sdk.core.internal.ext.toPath
import com.obdatra.sdk.core.internal.terminal.device.Store
import com.obdatra.sdk.core.internal.terminal.device.TerminalTokenStore

class AuthResponseHelper(
    val store: Store<TerminalTokenStore.Load>,
    val path: String,
) : ResponseHelper {

    override fun save(value: String) {
        store.save(
            value = value,
            path = path.toPath()
        )
    }
}
