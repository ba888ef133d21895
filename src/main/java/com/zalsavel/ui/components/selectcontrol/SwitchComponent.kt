/*
 * Turns the select control into a switch. It resizes the background and the indicator, gives the
 * background a selector, and keeps the indicator visible, choosing among six prebuilt drawables by
 * the checked and enabled flags. Animated checked changes show the transition drawables, other
 * updates show the resting drawables, and disabled states show plain vector drawables. Touches on
 * the indicator itself are handled here, so a release toggles the switch without the parent taking
 * over the gesture.
 */
package com.zalsavel.ui.components.selectcontrol

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.annotation.AttrRes
import androidx.core.content.ContextCompat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.torlatro.sdk.R

open class SwitchComponent @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, @AttrRes defStyleAttr: Int = 0
) : SelectControlComponent(context, attrs, defStyleAttr) {

    /**
     * The four animated drawables are chosen only while the switch is enabled. The two plain
     * vector drawables are shown only while it is disabled.
     */
    private val indicatorOff: AnimatedVectorDrawableCompat?
    private val indicatorOffAnimation: AnimatedVectorDrawableCompat?
    private val indicatorOffDisabled: VectorDrawableCompat?
    private val indicatorOn: AnimatedVectorDrawableCompat?
    private val indicatorOnAnimation: AnimatedVectorDrawableCompat?
    private val indicatorOnDisabled: VectorDrawableCompat?

    init {
        indicatorOffAnimation = AnimatedVectorDrawableCompat.create(context, R.drawable.anim_switch_indicator_off)
        indicatorOnAnimation = AnimatedVectorDrawableCompat.create(context, R.drawable.anim_switch_indicator_on)
        indicatorOff = AnimatedVectorDrawableCompat.create(context, R.drawable.switch_indicator_off)
        indicatorOn = AnimatedVectorDrawableCompat.create(context, R.drawable.switch_indicator_on)
        indicatorOffDisabled = VectorDrawableCompat.create(context.resources, R.drawable.switch_indicator_off_disabled, null)
        indicatorOnDisabled = VectorDrawableCompat.create(context.resources, R.drawable.switch_indicator_on_disabled, null)

        getSelectControlBackground().layoutParams.width = resources.getDimension(R.dimen.grid_7x).toInt()
        getSelectControlBackground().layoutParams.height = resources.getDimension(R.dimen.grid_4x).toInt()

        getSelectControlIndicator().layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
        getSelectControlIndicator().layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT

        getSelectControlBackground().background = ContextCompat.getDrawable(context, R.drawable.selectcontrol_switch_background_selector)

        // This call is needed because the superclass constructor already called the overridden
        // toggleIndicatorVisibility while these fields were still null, which left the indicator
        // without a drawable.
        initSwitchState()
        setOnTouchToggleListener(getSelectControlIndicator())
    }

    private fun initSwitchState() {
        setIndicatorDrawable(indicatorOff, indicatorOn)
    }

    private fun setIndicatorDrawable(animationOff: AnimatedVectorDrawableCompat?, animationOn: AnimatedVectorDrawableCompat?) {
        // A disabled switch ignores both arguments. For example, a switch that is checked and
        // enabled, given the animation pair, shows indicatorOnAnimation and starts it.
        if (!isChecked) {
            if (!isEnabled) {
                getSelectControlIndicator().setImageDrawable(indicatorOffDisabled)
            } else {
                getSelectControlIndicator().setImageDrawable(animationOff)
            }
        } else {
            if (!isEnabled) {
                getSelectControlIndicator().setImageDrawable(indicatorOnDisabled)
            } else {
                getSelectControlIndicator().setImageDrawable(animationOn)
            }
        }
        // Only enabled states start the drawable, because the disabled ones are
        // VectorDrawableCompat and would fail this cast.
        if (isEnabled) {
            val drawable = getSelectControlIndicator().drawable as AnimatedVectorDrawableCompat?
            drawable?.start()
        }
    }

    private fun setOnTouchToggleListener(indicator: CheckableImageView) {
        // Toggle if switch indicator pressed
        indicator.setOnTouchListener { _, event ->
            indicator.parent.requestDisallowInterceptTouchEvent(true)
            // The parent is kept from intercepting the gesture. On a release while the switch is
            // enabled and clickable, the click is performed here. Every other event goes to the
            // component's own touch handling, and its result is returned.
            if (event.action == MotionEvent.ACTION_UP && isEnabled && isClickable) {
                // Clears the pressed state and pending callbacks set up by the earlier events.
                val cancel = MotionEvent.obtain(event)
                cancel.action = MotionEvent.ACTION_CANCEL
                super.onTouchEvent(cancel)
                cancel.recycle()
                // performClick toggles the checked state, so a release on the indicator flips the
                // switch.
                performClick()
                true
            } else {
                super.onTouchEvent(event)
            }
        }
    }

    fun setSwitchEnabled(isEnabled: Boolean) {
        this.isEnabled = isEnabled
        // Redraws without animation so the drawable for the new enabled state appears. Setting
        // isEnabled alone does not swap the drawable.
        toggleIndicatorVisibility(withAnim = false)
    }

    /**
     * Unlike the base version, this never hides the indicator. It is final, so further subclasses
     * keep this drawable choice.
     */
    final override fun toggleIndicatorVisibility(withAnim: Boolean) {
        if (withAnim) {
            setIndicatorDrawable(indicatorOffAnimation, indicatorOnAnimation)
        } else {
            setIndicatorDrawable(indicatorOff, indicatorOn)
        }
    }
}
