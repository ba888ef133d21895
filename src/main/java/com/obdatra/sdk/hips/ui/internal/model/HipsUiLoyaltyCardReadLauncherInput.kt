/*
 * Holds the request that is passed in to start a loyalty card read.
 */
package com.obdatra.sdk.hips.ui.internal.model

import com.obdatra.sdk.core.internal.result.HipsUiLoyaltyCardRead
import com.obdatra.sdk.hips.common.model.HipsLoyaltyCardReadRequest

class HipsUiLoyaltyCardReadLauncherInput private constructor(
    val request: HipsUiLoyaltyCardRead.Request,
) {

    /**
     * Only a MagSwipe read request is accepted, so this input never holds another
     * HipsLoyaltyCardReadRequest kind; it is wrapped into a HipsUiLoyaltyCardRead.Request.
     */
    internal constructor(
        request: HipsLoyaltyCardReadRequest.MagSwipe,
    ) : this(
        request = HipsUiLoyaltyCardRead.Request(
            hipsLoyaltyCardReadRequest = request,
        )
    )
}
