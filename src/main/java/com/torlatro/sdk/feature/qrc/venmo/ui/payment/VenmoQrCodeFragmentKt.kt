@file:JvmName("VenmoQrCodeFragmentKt")

package com.torlatro.sdk.feature.qrc.venmo.ui.payment

import com.torlatro.sdk.feature.qrc.ui.payment.QrCodeFragmentResources
import com.torlatro.sdk.feature.qrc.venmo.R

/**
 * The QR code fragment resource. QrCodeFragment class can be subclassed and [QrCodeFragment.getFragmentResources]
 * overridden to change the resources used for a scanner.
 */
internal val venmoQrCodeFragmentResources = QrCodeFragmentResources(
    R.string.venmo_qrc_payment_ready,
)
