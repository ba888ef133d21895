/*
 * Carries a fixed activation request; the only accessible constructor takes no arguments and
 * always supplies HipsUiSettings.Request.Activation.
 */
package com.obdatra.sdk.hips.ui.internal.model

import com.obdatra.sdk.core.internal.result.HipsUiSettings

class HipsUiActivateTerminalLauncherInput private constructor(
    val request: HipsUiSettings.Request.Activation,
) {

    internal constructor() : this(
        request = HipsUiSettings.Request.Activation,
    )
}
