/*
 * Holds the settings for rendering a code image: the value to encode, the pixel size, the error
 * correction level, and the code and background colors.
 */
package com.paypal.android.p2pmobile.qrcode.generator.barcode

import android.graphics.Color

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.paypal.android.p2pmobile.qrcode.generator.RenderOptions

/**
 * height defaults to width, so passing only a width yields a square image.
 */
data class BarCodeRenderOptions(
    val value: String?,
    val width: Int,
    val height: Int = width,
    val errorCorrectionLevel: ErrorCorrectionLevel? = ErrorCorrectionLevel.M,
    val colorCode: Int = Color.BLACK,
    val colorBackground: Int = Color.WHITE
) : RenderOptions {

}
