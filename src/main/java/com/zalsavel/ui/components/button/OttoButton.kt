/*
 * Builds a MaterialButton whose look comes from two enums read from XML: OttoButtonAttr turns the
 * attributes into a size type and a colour style, and initUI then applies the type, the style,
 * fixed defaults and an accessible touch target, in that order. setType and setStyle are public,
 * so callers can restyle the button after construction. The corner radius is set once, after the
 * first layout, from the measured height.
 */
package com.zalsavel.ui.components.button

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.TextViewCompat
import com.google.android.material.button.MaterialButton
import com.zalsavel.ui.extentions.removeUnderline
import com.zalsavel.ui.extentions.setAccessibleTouchTarget
import com.zalsavel.ui.extentions.setUnderline
import com.torlatro.sdk.R

class OttoButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) :
    MaterialButton(context, attrs, defStyleAttr) {
    /**
     * Assigned only in initAttributes; it is read by initUI, so it must be set first.
     */
    private lateinit var componentAttributes: OttoButtonAttr

    init {
        // Must run before initUI: reading an unassigned lateinit property throws
        // UninitializedPropertyAccessException.
        initAttributes(attrs)
        initUI()
    }

    private fun initAttributes(attrs: AttributeSet?) {
        // OttoButtonAttr recycles this array once it has read it, so it is not used again here.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.OttoButton)
        componentAttributes = OttoButtonAttr(typedArray)
    }

    private fun initUI() {
        setType(componentAttributes.type)
        setStyle(componentAttributes.style)
        // Runs after setType and setStyle, so the fixed defaults override anything those two set
        // on the same properties.
        setDefaultAttributes()
        setAccessibleTouchTarget(this)
    }

    private fun setDefaultAttributes() {
        isAllCaps = false
        isClickable = true
        typeface = ResourcesCompat.getFont(context, R.font.zen_screen)
        letterSpacing = 0.0f
        // Only the left and right padding become grid_2x; the current top and bottom padding are
        // kept.
        resources.getDimensionPixelSize(R.dimen.grid_2x).let { horizontalPadding ->
            setPadding(
                horizontalPadding,
                paddingTop,
                horizontalPadding,
                paddingBottom
            )
        }
        // Zero insets let the background fill the full view height.
        insetTop = 0
        insetBottom = 0
        iconPadding = resources.getDimensionPixelSize(R.dimen.grid_1x)
        iconGravity = ICON_GRAVITY_TEXT_START
        gravity = Gravity.CENTER
        setDefaultCornerRadius()
    }

    // Rounds the corners to half the height once the button has been laid out.
    private fun setDefaultCornerRadius() {
        // The listener removes itself after the first layout, so later height changes, such as a
        // setType call that raises minHeight, do not update the radius. Integer division: a height
        // of 48 px gives 24, and 45 px gives 22.
        addOnLayoutChangeListener(object : OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                cornerRadius = measuredHeight / 2
                removeOnLayoutChangeListener(this)
            }
        })
    }

    /**
     * Each colour is resolved against the current theme. The inline styles underline the text, and
     * every other style removes the underline, so switching styles at runtime clears an underline
     * left by an earlier style.
     */
    fun setStyle(style: OttoButtonStyles) {
        strokeColor = ResourcesCompat.getColorStateList(
            resources,
            style.strokeColor,
            context.theme
        )
        backgroundTintList = ResourcesCompat.getColorStateList(
            resources,
            style.backgroundTint,
            context.theme
        )
        rippleColor = ResourcesCompat.getColorStateList(
            resources,
            style.rippleColor,
            context.theme
        )
        strokeWidth = resources.getDimensionPixelSize(style.strokeWidth)
        iconTint =
            ResourcesCompat.getColorStateList(resources, style.iconTint, context.theme)
        setTextColor(ResourcesCompat.getColorStateList(resources, style.textColor, context.theme))
        when (style) {
            OttoButtonStyles.INLINE, OttoButtonStyles.INLINE_DESTRUCTIVE -> {
                setUnderline(this)
            }
            else -> {
                removeUnderline(this)
            }
        }
    }

    fun setType(type: OttoButtonTypes) {
        minHeight = resources.getDimensionPixelSize(type.minHeight)
        // The text size is set in raw pixels from getDimension, so the dimen's own unit conversion
        // is not applied a second time.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(type.textSize))
        TextViewCompat.setLineHeight(this, resources.getDimensionPixelSize(type.lineHeight))
    }
}
