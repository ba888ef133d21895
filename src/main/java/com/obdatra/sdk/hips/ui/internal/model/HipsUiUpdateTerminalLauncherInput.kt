/*
 * Input for the terminal update launcher, which needs no caller data.
 */
package com.obdatra.sdk.hips.ui.internal.model

import com.obdatra.sdk.core.internal.result.HipsUiSettings

class HipsUiUpdateTerminalLauncherInput private constructor(
    val request: HipsUiSettings.Request.ParamUpdate
) {

    /**
     * The no-argument constructor always supplies the fixed ParamUpdate request.
     */
    constructor() : this(
        HipsUiSettings.Request.ParamUpdate
    )
}
