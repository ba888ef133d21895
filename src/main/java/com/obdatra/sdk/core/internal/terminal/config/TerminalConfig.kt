/*
 * Declares a single operation through which callers obtain a ConfigResult.
 */
package com.obdatra.sdk.core.internal.terminal.config

import com.obdatra.sdk.core.internal.model.ConfigResult

interface TerminalConfig {
    fun getConfig(): ConfigResult
}
