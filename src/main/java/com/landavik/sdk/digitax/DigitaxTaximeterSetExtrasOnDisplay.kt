/*
 * Suspending extension that passes the list of extras to the trip service for display on the
 * taximeter.
 */
package com.landavik.sdk.digitax

import com.landavik.digitax.core.model.ExtraItem

internal suspend fun DigitaxTaximeter.setExtrasOnDisplay(extras: List<ExtraItem>) {
    tripService.setExtrasOnDisplay(extras)
}
