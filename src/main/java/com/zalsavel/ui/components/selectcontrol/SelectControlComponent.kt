/*
 * Implements a checkable row control that inflates its own layout and reads its starting label,
 * descriptions, error, checked, enabled and clickable values from styled attributes. It keeps the
 * indicator, the drawable state and the accessibility data in step with two flags, checked and
 * error. Checked changes from setChecked, toggle or a click all go through setCheckedAction, which
 * notifies the registered listeners, updates the indicator and refreshes the drawable state. The
 * error flag picks which of the two stored content descriptions is current and adds a custom
 * drawable state. Subclasses can replace toggleIndicatorVisibility to draw the indicator their own
 * way.
 */
package com.zalsavel.ui.components.selectcontrol

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Checkable
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.zalsavel.ui.extentions.removeAccessibleTouchTarget
import com.zalsavel.ui.extentions.setAccessibleTouchTarget
import com.zalsavel.ui.extentions.setVisibilityVisibleOrGone
import com.torlatro.sdk.R

open class SelectControlComponent @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr), Checkable {
    /**
     * Listeners run in the order they were added. A listener added twice is called twice, and a
     * single remove takes out only one occurrence.
     */
    private val listeners = mutableListOf<OnCheckedChangeListener>()
    private lateinit var componentAttributes: SelectControlComponentAttributes

    private var label: String? = null
    private var hintText: String? = null
    private var checked = false
    // error state, reflected in the drawable state and the accessibility description
    private var error = false

    /**
     * This is the description that is announced now. It mirrors either the default or the error
     * description, depending on the error flag.
     */
    private var selectControlContentDescription: String? = null
    private var selectControlDefaultContentDescription: String? = null
    private var selectControlErrorContentDescription: String? = null
    private var selectControlHintTextContentDescription: String? = null

    /**
     * The order matters: attributes must be read before initUI uses the lateinit
     * componentAttributes, and the layout must be inflated before any child view is looked up.
     */
    init {
        initAttributes(attrs)
        inflateView(context)
        initUI()
    }

    private fun inflateView(context: Context) {
        inflate(context, R.layout.select_control, this)
    }

    private fun initAttributes(attrs: AttributeSet?) {
        val array = context.obtainStyledAttributes(attrs, R.styleable.SelectControlComponent)
        componentAttributes = SelectControlComponentAttributes(array)
    }

    private fun initUI() {
        setLabelText(componentAttributes.label)
        // Error is still false here, so the default description becomes current. setErrorState
        // then switches to the error description if the error attribute is set.
        setDefaultContentDescription(componentAttributes.selectControlDefaultContentDescription)
        setErrorContentDescription(componentAttributes.selectControlErrorContentDescription)
        setErrorState(componentAttributes.error)
        // This sets the flag directly, so no listener fires for the starting state.
        setIsChecked(componentAttributes.checked)
        isEnabled = componentAttributes.enabled
        isClickable = componentAttributes.clickable
        isFocusable = true
        // Draws the indicator for the starting state without playing its animation.
        toggleIndicatorVisibility(false)
    }

    // Updates the state, notifies all listeners and refreshes the indicator when the state changes
    private fun setCheckedAction(newCheckedState: Boolean, withAnim: Boolean = true) {
        // Listeners run before the indicator and drawable state are updated, so they see the new
        // flag while the old visuals are still shown.
        if (checked != newCheckedState) {
            checked = newCheckedState
            listeners.forEach { listener -> listener.onCheckedChanged(this, checked) }
            toggleIndicatorVisibility(withAnim)
            refreshDrawableState()
        }
    }

    private fun setIsChecked(isChecked: Boolean) {
        this.checked = isChecked
    }

    open fun toggleIndicatorVisibility(withAnim: Boolean = true) {
        // An unchecked control hides the indicator entirely. When checked, the indicator drawable
        // must be null or an AnimatedVectorDrawableCompat, or the cast below throws.
        if (checked.not()) {
            val indicator = getSelectControlIndicator()
            indicator.visibility = View.GONE
        } else {
            val indicator = getSelectControlIndicator()
            indicator.visibility = View.VISIBLE
            // A null drawable passes this cast; start() replays its animation each time the
            // control becomes checked with animation.
            val drawable = indicator.drawable as AnimatedVectorDrawableCompat?
            if (withAnim) {
                drawable?.start()
            }
        }
    }

    fun addOnCheckChangeListener(onCheckedChangeListener: OnCheckedChangeListener) {
        listeners.add(onCheckedChangeListener)
    }

    fun getHintText(): CharSequence {
        return getSelectControlHintText().text
    }

    fun getSelectControlBackground(): RelativeLayout = findViewById(R.id.select_control_background)
    fun getSelectControlHintText(): AppCompatTextView = findViewById(R.id.select_control_hintText)
    fun getSelectControlIndicator(): CheckableImageView = findViewById(R.id.select_control_indicator)
    fun getSelectControlLabel(): AppCompatTextView = findViewById(R.id.select_control_label)

    override fun isChecked() = checked

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // Reserves two extra slots so both custom states fit. For example, with error and checked
        // both set, scc_error and state_checked are appended after the states that View supplies.
        val drawableState = super.onCreateDrawableState(extraSpace + ATTRS_COUNT)
        if (error) {
            View.mergeDrawableStates(drawableState, STATE_ERROR)
        }
        if (isChecked) {
            View.mergeDrawableStates(drawableState, STATE_CHECKED)
        }
        return drawableState
    }

    override fun onInitializeAccessibilityEvent(event: AccessibilityEvent?) {
        super.onInitializeAccessibilityEvent(event)
        event?.isChecked = isChecked
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo?) {
        super.onInitializeAccessibilityNodeInfo(info)
        info?.isCheckable = true
        info?.isChecked = isChecked
        // Falls back from the current description to the label and then to the class name. For
        // example, with no descriptions and a label of Terms, the node text is Terms.
        info?.text = selectControlContentDescription ?: label ?: this::class.simpleName
    }

    override fun performClick(): Boolean {
        // Toggles before the superclass runs any click listener, so that listener reads the new
        // checked state.
        toggle()
        return super.performClick()
    }

    fun removeAllOnCheckChangeListeners() {
        listeners.clear()
    }

    fun removeOnCheckChangeListener(onCheckedChangeListener: OnCheckedChangeListener) {
        listeners.remove(onCheckedChangeListener)
    }

    override fun setChecked(isChecked: Boolean) {
        setCheckedAction(isChecked)
    }

    // same as setChecked, but the indicator is updated without animation
    fun setCheckedWithoutAnim(isChecked: Boolean) {
        setCheckedAction(isChecked, false)
    }

    fun setDefaultContentDescription(description: String?) {
        selectControlDefaultContentDescription = description
        // Also becomes the current description while the error flag is off.
        if (!error) {
            selectControlContentDescription = description
        }
    }

    fun setErrorContentDescription(description: String?) {
        selectControlErrorContentDescription = description
        // Also becomes the current description while the error flag is on.
        if (error) {
            selectControlContentDescription = description
        }
    }

    fun setErrorState(newState: Boolean) {
        this.error = newState
        // Re-applies the stored description through its setter so the current description follows
        // the new flag. For example, turning error on makes the error description current.
        if (newState) {
            setErrorContentDescription(selectControlErrorContentDescription)
        } else {
            setDefaultContentDescription(selectControlDefaultContentDescription)
        }
        // Adds or drops the scc_error drawable state.
        refreshDrawableState()
    }

    fun setHintText(hint: String?) {
        this.hintText = hint
        val hintTextView = getSelectControlHintText()
        hintTextView.text = hint
        // The text view is flagged visible only for a non-empty hint.
        hintTextView.setVisibilityVisibleOrGone(isVisible = !(hint.isNullOrEmpty()))
    }

    fun setLabelText(label: String?) {
        this.label = label
        val labelTextView = getSelectControlLabel()
        labelTextView.text = label
        labelTextView.setVisibilityVisibleOrGone(isVisible = !(label.isNullOrEmpty()))
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        // Only VISIBLE gets the accessible touch target; INVISIBLE and GONE both remove it.
        if (visibility == View.VISIBLE) {
            setAccessibleTouchTarget()
        } else {
            removeAccessibleTouchTarget()
        }
    }

    override fun toggle() {
        // Routes through setChecked, so a toggle animates and notifies like any other change.
        setChecked(!checked)
    }

    fun interface OnCheckedChangeListener {
        fun onCheckedChanged(view: View, isChecked: Boolean)
    }

    companion object {
        // number of custom drawable states (error and checked)
        private const val ATTRS_COUNT = 2
        /**
         * This drawable state comes from the library's own attribute and is added only while the
         * error flag is set.
         */
        private val STATE_ERROR = intArrayOf(R.attr.scc_error)
        private val STATE_CHECKED = intArrayOf(android.R.attr.state_checked)
    }

}
