/*
 * Groups core Params with a HipsCore instance into one value that is passed as a unit.
 */
package com.obdatra.sdk.hips.ui.internal.model

import com.obdatra.sdk.core.HipsCore
import com.obdatra.sdk.core.internal.model.Params

internal data class UiParams(
    val params: Params,
    val hipsCore: HipsCore,
)
