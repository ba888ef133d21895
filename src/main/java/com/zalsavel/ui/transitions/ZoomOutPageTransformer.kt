/*
 * Shrinks and shifts ViewPager pages near the centre and hides pages more than one page away,
 * where position -1, 0 and 1 mean the left, centred and right page.
 */
package com.zalsavel.ui.transitions

import android.view.View
import androidx.viewpager.widget.ViewPager

class ZoomOutPageTransformer : ViewPager.PageTransformer {

    override fun transformPage(view: View, position: Float) = with(view) {
        val pageWidth = width
        val pageHeight = height

        when {
            position < -1 -> {
                alpha = 0F
            }
            position <= 1 -> {
                val minScale = 0.95f
                // Scale never drops below 0.95: position 0.5 gives offset 0.95, insets of 2.5% of
                // the width and vZoom of 1.25% of the height.
                val offset = Math.max(minScale, 1 - Math.abs(position));
                val insets = pageWidth * ((1F - offset) / 2F)
                val vZoom = (1F - offset) * pageHeight / 2F / 2F;
                translationX = if (position < 0) insets - vZoom else insets + vZoom

                scaleX = offset;
                scaleY = offset;

                // The fraction is multiplied by 1 - 1f, which is zero, so pages in range get alpha
                // 1.
                alpha = (1.0f + (offset - minScale) / (1 - minScale) * (1 - 1f));
            }
            else -> {
                alpha = 0F
            }
        }
    }
}
