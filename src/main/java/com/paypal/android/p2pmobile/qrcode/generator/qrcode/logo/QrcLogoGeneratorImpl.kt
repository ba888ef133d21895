/*
 * Draws an optional logo bitmap centred on a QR code canvas and returns the rectangle it covers.
 * It returns an empty RectF when there is no logo config, no bitmap, or the scaled size truncates
 * to zero. The scale is the smallest of three limits: the configured scale factor, a limit from
 * how much of the symbol the error-correction level lets be covered, and a limit that keeps the
 * logo box off the finder patterns. draw calls getMaxLogoScale, which first calls
 * getMaxScaleForErrorCorrectionLevel and then clamps the result. No state is kept between calls.
 */
package com.paypal.android.p2pmobile.qrcode.generator.qrcode.logo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import com.paypal.android.p2pmobile.qrcode.generator.qrcode.core.QrCodeRenderOptions
import com.paypal.android.p2pmobile.qrcode.generator.qrcode.core.QrcErrorCorrectionLevel
import com.paypal.android.p2pmobile.qrcode.generator.qrcode.core.QrcLogoGenerator
import com.paypal.android.p2pmobile.qrcode.generator.qrcode.percentDataRemoveAllowed
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

internal class QrcLogoGeneratorImpl : QrcLogoGenerator {

    /**
     * Takes the error-correction limit and caps the logo box at the code area. It centres the box,
     * offset by quietZone, and clamps its edges between finderEdge and padding. It then returns
     * the scale at which the bitmap fits the clamped box.
     */
    private fun getMaxLogoScale(
        logo: Bitmap,
        cellSize: Float,
        matrixWidth: Int,
        maxLogoScale: Float,
        errorCorrectionLevel: QrcErrorCorrectionLevel,
        qrcWidth: Float,
        qrcHeight: Float,
        quietZone: Float,
    ): Float {
        val maxScaleForErrorCorrectionLevel = getMaxScaleForErrorCorrectionLevel(
            logo,
            cellSize,
            matrixWidth,
            maxLogoScale,
            errorCorrectionLevel
        )

        // Keeps the logo no larger than the inner code area; a 200px-wide logo at scale 2 in a
        // 300px area gives 300.
        val supportedWidth = min(logo.width * maxScaleForErrorCorrectionLevel, qrcWidth)
        val supportedHeight = min(logo.height * maxScaleForErrorCorrectionLevel, qrcHeight)

        // The box is centred in the inner area and then shifted by quietZone, so its coordinates
        // are in full-canvas space.
        val logoRect = RectF(
            (qrcWidth - supportedWidth).times(0.5f).toFloat() + quietZone,
            (qrcHeight - supportedHeight).times(0.5f).toFloat() + quietZone,
            (qrcWidth + supportedWidth).times(0.5f).toFloat() + quietZone,
            (qrcHeight + supportedHeight).times(0.5f).toFloat() + quietZone,
        )

        // The Logo bounding box cannot overlap the position patterns or QR code edges.
        val finderEdge = cellSize * 8.0f + quietZone
        // With a 25-wide matrix, cellSize 10 and quietZone 20, finderEdge is 100 and padding is
        // 190.
        val padding = cellSize * (matrixWidth - 8) + quietZone

        // Clamp the logo bounding box to the finder patterns
        // - top-left
        // - bottom-left
        // - top-right
        logoRect.bottom = min(max(finderEdge, logoRect.bottom), min(logoRect.bottom, padding))
        // This and the bottom expression above reduce to min(value, padding), so only the far
        // edges are capped.
        logoRect.right = min(max(finderEdge, logoRect.right), min(logoRect.right, padding))
        // This and the left expression reduce to max(finderEdge, value); with the numbers above, a
        // box spanning 80..210 becomes 100..190.
        logoRect.top = max(max(finderEdge, logoRect.top), min(logoRect.top, padding))
        logoRect.left = max(max(finderEdge, logoRect.left), min(logoRect.left, padding))

        // The smaller ratio keeps the aspect ratio inside both sides; a 100x50 logo in a 90x90 box
        // gives min(0.9, 1.8) = 0.9.
        return min(logoRect.width() / logo.width, logoRect.height() / logo.height)
    }

    /**
     * Turns the allowed percentage of modules, after subtracting 192, into a square side,
     * shortened by 2 cells. It returns the scale that gives the logo that square's area. For
     * example, a 25-wide matrix at 30 percent gives 129 modules and side 11, so 9 cells. At
     * cellSize 10 that is 8100px², and a 60x60 logo gets sqrt(8100/3600) = 1.5.
     */
    private fun getMaxScaleForErrorCorrectionLevel(
        logo: Bitmap,
        cellSize: Float,
        matrixWidth: Int,
        maxLogoScale: Float,
        errorCorrectionLevel: QrcErrorCorrectionLevel,
    ): Float {
        // Maximum number of codewords that can contain correction information of the given ECC level
        val qrcCorrectionCodeWords =
            ((matrixWidth * matrixWidth - 192) * percentDataRemoveAllowed(
                errorCorrectionLevel
            ) / 100f).toInt()
        // Length of the square mask
        val sideLength = sqrt(qrcCorrectionCodeWords.toDouble()).toFloat()
        // Maximum area which can be covered by the logo
        val maxLogoArea = cellSize
            .times(sideLength.toInt() - 2)
            .toDouble()
            .pow(2.0)
            .toFloat()
        // New scale of the logo
        val newScale = sqrt((maxLogoArea / (logo.width * logo.height)).toDouble()).toFloat()

        // Never exceeds the configured scale factor.
        return min(maxLogoScale, newScale)
    }

    /**
     * Centres the logo on the full canvas size, quiet zone included, and returns the bounds it was
     * drawn at.
     */
    override fun draw(
        options: QrCodeRenderOptions,
        cellSize: Float,
        matrixWidth: Int,
        quietZone: Float,
        canvas: Canvas,
    ): RectF {
        val paint = Paint().apply {
            isAntiAlias = true
        }

        return options.logoConfig?.let { logo ->
            val maxLogoScale = logo.scaleFactor
            // A null bitmap leaves the let with an empty rectangle, so the outer run branch only
            // handles a null logoConfig.
            val bitmap = logo.bitmap ?: return@let RectF()

            // Width and height are passed without both quiet zones because getMaxLogoScale adds
            // quietZone back to its coordinates.
            val logoScale = min(
                maxLogoScale,
                getMaxLogoScale(
                    bitmap,
                    cellSize,
                    matrixWidth,
                    logo.scaleFactor,
                    options.errorCorrectionLevel,
                    options.width.toFloat() - 2 * quietZone,
                    options.height.toFloat() - 2 * quietZone,
                    quietZone,
                )
            )

            // Truncates to whole pixels; 60 * 1.5 gives 90.
            val logoWidth = (bitmap.width * logoScale).toInt()
            val logoHeight = (bitmap.height * logoScale).toInt()

            // Bitmap.createScaledBitmap throws for zero or negative sizes, so tiny scales fall
            // through to an empty rectangle.
            if (logoHeight > 0 && logoWidth > 0) {
                // Passing true turns on filtering when scaling the bitmap.
                val scaledLogo = Bitmap.createScaledBitmap(
                    bitmap,
                    logoWidth,
                    logoHeight,
                    true
                )

                // The offset is computed in Float: a 300px canvas with a 90px logo puts the left
                // edge at 105.
                canvas.drawBitmap(
                    scaledLogo,
                    (options.width - scaledLogo.width).times(0.5f).toFloat(),
                    (options.height - scaledLogo.height).times(0.5f).toFloat(),
                    paint,
                )

                // Built from the same offsets as drawBitmap, so callers get exactly the area drawn
                // over.
                RectF(
                    (options.width - scaledLogo.width).times(0.5f).toFloat(),
                    (options.height - scaledLogo.height).times(0.5f).toFloat(),
                    (options.width + scaledLogo.width).times(0.5f).toFloat(),
                    (options.height + scaledLogo.height).times(0.5f).toFloat(),
                )
            } else {
                RectF()
            }
        } ?: run {
            RectF()
        }
    }

}
