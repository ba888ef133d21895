/*
 * Shows a looping progress spinner whose look follows the theme's high-contrast flag, checked each
 * time the view attaches to a window. In high contrast it draws a CircularProgressDrawable styled
 * from theme attributes over a faded background; otherwise it plays an animated vector drawable
 * with no background. Animations start on attach and stop on detach.
 */
package com.zalsavel.payments.android.ui.view

import android.content.Context
import android.graphics.drawable.Animatable
import android.util.AttributeSet
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.CircularProgressDrawable

import com.zalsavel.android.tipping.ui.utils.isHighContrast
import com.zalsavel.payments.android.ui.R
import com.zalsavel.payments.android.ui.util.RepeatableAnimatedVectorDrawable
import com.zalsavel.payments.android.ui.util.obtainColor
import com.zalsavel.payments.android.ui.util.obtainDimension

internal class ContrastSpinnerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    private var progressIcon: CircularProgressDrawable? = null
    private var spinnerAnimation: Animatable? = null

    init {
        scaleType = ImageView.ScaleType.FIT_CENTER
    }

    private fun contrastSpinner(): CircularProgressDrawable {
        return CircularProgressDrawable(context).apply {
            strokeWidth = obtainDimension(
                context.theme,
                R.attr.contrast_image_stroke_width,
                0f
            )
            setColorSchemeColors(
                obtainColor(
                    context.theme,
                    R.attr.contrast_color_on_primary,
                    0
                )
            )
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Re-evaluated on every attach, so a theme change between attachments switches style,
        // while the field from the other branch keeps its earlier drawable.
        if (context.theme.isHighContrast) {
            progressIcon = contrastSpinner()
            progressIcon?.apply {
                start()
                setImageDrawable(this)
            }
            setBackgroundDrawable(
                ContextCompat.getDrawable(context, R.drawable.bg_contrast_spinner)?.apply {
                    // SPINNER_BG_ALPHA of 0.2 gives 0.2 × 255 = 51 after truncation, about
                    // one-fifth opacity.
                    alpha = (SPINNER_BG_ALPHA * 255).toInt()
                }
            )
        } else {
            spinnerAnimation = RepeatableAnimatedVectorDrawable(this, R.drawable.payment_onreader_spinner)
            // Clears any high-contrast background left from a previous attach.
            setBackgroundDrawable(null)
            spinnerAnimation?.start()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Each field is set only by the branch that ran, so ?. skips whichever was never created.
        progressIcon?.stop()
        spinnerAnimation?.stop()
    }
}
