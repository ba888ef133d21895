/*
 * Shows a vector illustration whose themed colours come from a chosen style. On construction it
 * reads its XML attributes into an OttoIllustrationAttr and, if an image is set, draws it;
 * setImageAndStyle can be called later to swap the image and style together.
 */
package com.zalsavel.ui.components.illustration

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatImageView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.torlatro.sdk.R

class OttoIllustration @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    private lateinit var componentAttributes: OttoIllustrationAttr

    /**
     * initAttributes must run first, because initUI reads the lateinit componentAttributes and
     * would throw if it were still unset.
     */
    init {
        initAttributes(attrs)
        initUI()
    }

    private fun initAttributes(attrs: AttributeSet?) {
        val attrsArray = context.obtainStyledAttributes(attrs, R.styleable.OttoIllustration)
        componentAttributes = OttoIllustrationAttr(attrsArray)
    }

    private fun initUI() {
        componentAttributes.apply {
            // With no image attribute, this code sets no drawable.
            image?.let {
                setImageAndStyle(it, style)
            }
        }
    }

    fun setImageAndStyle(image: OttoIllustrationImages, style: OttoIllustrationStyles) {
        val wrappedContext =
            ContextThemeWrapper(context, style.styleRes)
        // Resources come from the view's own context, but the theme comes from the wrapped one, so
        // theme attributes in the drawable resolve against the style.
        val drawable = VectorDrawableCompat.create(
            context.resources,
            image.drawableRes,
            wrappedContext.theme
        )
        setImageDrawable(drawable)
    }

}
