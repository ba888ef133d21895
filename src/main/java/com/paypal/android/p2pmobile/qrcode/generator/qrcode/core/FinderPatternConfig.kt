/*
 * Pairs the generator that draws the finder patterns with their draw color, defaulting to a round
 * frame in black.
 */
package com.paypal.android.p2pmobile.qrcode.generator.qrcode.core

import android.graphics.Color

import androidx.annotation.ColorInt

import com.paypal.android.p2pmobile.qrcode.generator.qrcode.finder.frame.RoundFinderFrameGenerator

data class FinderPatternConfig @JvmOverloads constructor(
    val generator: QrcFinderGenerator? = RoundFinderFrameGenerator(),
    @ColorInt val color: Int = Color.BLACK
    )
