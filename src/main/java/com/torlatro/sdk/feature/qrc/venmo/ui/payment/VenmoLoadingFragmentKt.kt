@file:JvmName("VenmoLoadingFragmentKt")

package com.torlatro.sdk.feature.qrc.venmo.ui.payment

import com.torlatro.sdk.feature.qrc.ui.payment.LoadingFragmentResources
import com.torlatro.sdk.feature.qrc.venmo.R

/**
 * The loading fragment resources. LoadingFragment class can be subclassed and [LoadingFragment.getFragmentResources]
 * overridden to change the resources used for a scanner.
 */
internal val venmoLoadingFragmentResources = LoadingFragmentResources(
    R.string.venmo_qrc_payment_in_progress,
    R.string.venmo_qrc_payment_please_wait,
    R.string.venmo_qrc_payment_scanned,
)
