/*
 * Bundles a logo bitmap with the generator and scale factor used for it; bitmap has no default, so
 * callers must pass it, even as null.
 */
package com.paypal.android.p2pmobile.qrcode.generator.qrcode.core

import android.graphics.Bitmap

import com.paypal.android.p2pmobile.qrcode.generator.qrcode.logo.QrcLogoGeneratorImpl

data class LogoConfig (
    val generator: QrcLogoGenerator? = QrcLogoGeneratorImpl(),
    val bitmap: Bitmap?,
    val scaleFactor: Float = 1f
)
