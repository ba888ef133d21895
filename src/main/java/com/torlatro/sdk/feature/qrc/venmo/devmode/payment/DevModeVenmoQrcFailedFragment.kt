/*
 * Dev-mode failure screen for Venmo QRC payments that reuses the shared dev-mode failed fragment
 * with Venmo resources.
 */
package com.torlatro.sdk.feature.qrc.venmo.devmode.payment

import com.torlatro.sdk.feature.qrc.devmode.payment.DevModeQrcFailedFragment
import com.torlatro.sdk.feature.qrc.ui.payment.FailedFragmentResources
import com.torlatro.sdk.feature.qrc.venmo.ui.payment.venmoFailedFragmentResources

internal class DevModeVenmoQrcFailedFragment : DevModeQrcFailedFragment() {
    /**
     * This value is the class's only override.
     */
    override val fragmentResources: FailedFragmentResources = venmoFailedFragmentResources
}
