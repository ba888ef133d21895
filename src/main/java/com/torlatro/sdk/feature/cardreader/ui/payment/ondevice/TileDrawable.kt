/*
 * Draws a drawable as a repeating pattern. The constructor renders it once into a bitmap at its
 * intrinsic size and wraps that bitmap in a BitmapShader that uses the given tile mode on both
 * axes. draw then fills the canvas with that paint, and alpha and colour filter changes go to the
 * same paint.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.ondevice

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Shader
import android.graphics.drawable.Drawable

/**
 * Fills its bounds with [drawable] repeated as a pattern.
 */
internal class TileDrawable(drawable: Drawable, tileMode: Shader.TileMode) : Drawable() {

    private val paint = Paint().apply {
        shader = BitmapShader(drawable.toBitmap(), tileMode, tileMode)
    }

    override fun draw(canvas: Canvas) {
        // drawPaint ignores this drawable's bounds and covers the canvas's whole clip.
        canvas.drawPaint(paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    private fun Drawable.toBitmap(): Bitmap {
        // A drawable without an intrinsic size reports -1; coercing to 1 keeps createBitmap from
        // failing and gives a 1 by 1 tile.
        val width = intrinsicWidth.coerceAtLeast(1)
        val height = intrinsicHeight.coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Changes the bounds of the drawable that was passed in.
        setBounds(0, 0, width, height)
        draw(canvas)
        return bitmap
    }
}
