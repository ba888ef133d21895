/*
 * Turns any Drawable into a square bitmap, and reuses the existing bitmap of a BitmapDrawable
 * instead of drawing it again.
 */
@file:JvmName("QrCodeGeneratorKt")

package com.torlatro.sdk.feature.qrc.ui.payment

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

internal fun Drawable.toBitmap(size: Int): Bitmap = if (this is BitmapDrawable) bitmap else Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply {
    val canvas = Canvas(this)
    // The bounds match the canvas, so the drawable fills the whole size-by-size square; a
    // BitmapDrawable ignores size and keeps its own dimensions.
    setBounds(0, 0, canvas.width, canvas.height)
    draw(canvas)
}
