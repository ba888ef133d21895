/*
 * Shows a looping loading spinner that follows the theme's contrast mode. The drawables are built
 * and started each time the view is attached to a window, and stopped when it is detached. In high
 * contrast, a themed circular progress drawable becomes the image, over a faint background.
 * Otherwise, an animated vector spinner is used with no background.
 */
package com.torlatro.sdk.feature.cardreader.ui.view

import android.content.Context
import android.graphics.drawable.Animatable
import android.util.AttributeSet
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.CircularProgressDrawable

import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.util.RepeatableAnimatedVectorDrawable
import com.torlatro.sdk.feature.tipping.ui.utils.isHighContrast
import com.torlatro.sdk.feature.tipping.ui.utils.obtainColor
import com.torlatro.sdk.feature.tipping.ui.utils.obtainDimension

class ContrastSpinnerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : AppCompatImageView(context, attrs, defStyleAttr) {

    /**
     * Set only in the high-contrast branch; it is kept so that detach can stop it.
     */
    private var progressIcon: CircularProgressDrawable? = null
    /**
     * Set only in the normal branch; it is kept so that detach can stop it.
     */
    private var spinnerAnimation: Animatable? = null

    init {
        scaleType = ImageView.ScaleType.FIT_CENTER
    }

    /**
     * Stroke width and colour come from theme attributes, falling back to 0 when either attribute
     * is missing.
     */
    private fun contrastSpinner(): CircularProgressDrawable {
        return CircularProgressDrawable(context).apply {
            setStrokeWidth(
                context.theme.obtainDimension(
                    R.attr.contrast_image_stroke_width,
                    0.0F
                )
            )
            setColorSchemeColors(
                context.theme.obtainColor(
                    R.attr.contrast_color_on_primary,
                    0
                )
            )
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // The mode is read on each attach, so a theme change takes effect the next time the view
        // is attached.
        if (context.theme.isHighContrast) {
            progressIcon = contrastSpinner()
            progressIcon?.start()
            setImageDrawable(progressIcon)
            background = ContextCompat.getDrawable(context, R.drawable.bg_contrast_spinner)?.apply {
                // 0.2 × 255 truncates to 51, so the background shows at about 20% opacity.
                alpha = (SPINNER_BG_ALPHA * 255).toInt()
            }
        } else {
            // The spinner receives this view along with the vector resource; unlike the
            // high-contrast path, there is no setImageDrawable call here.
            spinnerAnimation = RepeatableAnimatedVectorDrawable(
                this,
                R.drawable.payment_onreader_spinner
            )
            // This clears any contrast background left from an earlier attach in high-contrast
            // mode.
            background = null
            spinnerAnimation?.start()
        }
    }

    /**
     * Both are stopped because either may be set; a null one is skipped.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        progressIcon?.stop()
        spinnerAnimation?.stop()
    }
}

private const val SPINNER_BG_ALPHA = 0.2F
