/*
 * Groups the settings for drawing the QR body modules: the generator that draws them, a scale
 * factor passed along with it, and their color.
 */
package com.paypal.android.p2pmobile.qrcode.generator.qrcode.core

import android.graphics.Color

import androidx.annotation.ColorInt

import com.paypal.android.p2pmobile.qrcode.generator.qrcode.body.CircleBodyGenerator

data class BodyPatternConfig @JvmOverloads constructor(
    val generator: QrcBodyGenerator? = CircleBodyGenerator(),
    val scaleFactor: Float = 0.8f,
    @ColorInt val color: Int = Color.BLACK
)
