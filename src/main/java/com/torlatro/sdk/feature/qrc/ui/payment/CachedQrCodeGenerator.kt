package com.torlatro.sdk.feature.qrc.ui.payment

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * Draws a payment's QR code with the scheme's icon in its centre, and keeps the last one drawn so
 * the same payload and size are drawn only once.
 */
open class CachedQrCodeGenerator(
    private val context: Context,
    @DrawableRes private val innerIcon: Int,
) {
    private var cachedKey: Pair<String, Int>? = null
    private var cachedBitmap: Bitmap? = null

    /**
     * Returns null when the payload can't be encoded at that size.
     */
    @Synchronized
    fun create(payload: String, size: Int): Bitmap? {
        val key = payload to size
        cachedBitmap?.takeIf { cachedKey == key }?.let { return it }
        val bitmap = try {
            draw(payload, size)
        } catch (e: WriterException) {
            null
        } catch (e: IllegalArgumentException) {
            null
        }
        cachedKey = key
        cachedBitmap = bitmap
        return bitmap
    }

    /**
     * Forgets the cached code.
     */
    @Synchronized
    fun release() {
        cachedKey = null
        cachedBitmap = null
    }

    private fun draw(payload: String, size: Int): Bitmap {
        // The highest error correction level lets the code still be read with the icon over its
        // centre.
        val hints = mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.H, EncodeHintType.MARGIN to 1)
        val matrix = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, size, size, hints)
        val pixels = IntArray(matrix.width * matrix.height) { index ->
            if (matrix.get(index % matrix.width, index / matrix.width)) Color.BLACK else Color.WHITE
        }
        val bitmap = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, matrix.width, 0, 0, matrix.width, matrix.height)
        ContextCompat.getDrawable(context, innerIcon)?.let { icon ->
            val iconSize = matrix.width / ICON_SIZE_DIVIDER
            val left = (matrix.width - iconSize) / 2
            val top = (matrix.height - iconSize) / 2
            icon.bounds = Rect(left, top, left + iconSize, top + iconSize)
            icon.draw(Canvas(bitmap))
        }
        return bitmap
    }

    private companion object {
        /**
         * The icon covers a fifth of the code's side, well within what level H can restore.
         */
        const val ICON_SIZE_DIVIDER = 5
    }
}
