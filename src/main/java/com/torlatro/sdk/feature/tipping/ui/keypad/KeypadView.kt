/*
 * Builds an on-screen number pad for entering amounts: it inflates a keypad layout, labels the ten
 * digit keys, and wires every key to report a fixed KeyPad value to one registered
 * KeyPadPressListener. Besides the digits there is one action key and one mode key. The action key
 * shows a cart-plus pair of icons (ADD), a backspace icon (BACK) or nothing. The mode key is
 * either the locale's decimal separator or a double zero. Callers choose these with setAction and
 * setKeypadMode; setEnabled switches clickability of every key at once, while setActionEnabled and
 * setModeEnabled only change the enabled flag of the action or mode keys.
 */
package com.torlatro.sdk.feature.tipping.ui.keypad

import android.content.Context
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.torlatro.sdk.feature.tipping.core.KeyPadType
import com.torlatro.sdk.feature.tipping.ui.R
import com.torlatro.sdk.feature.tipping.ui.utils.isHighContrast
import com.torlatro.sdk.feature.tipping.ui.utils.obtainColor
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale

class KeypadView : FrameLayout {

    /**
     * Containers for the ten digit keys; each holds a child TextView with id keypad that carries
     * the visible digit.
     */
    private val keypadNumber0: View
    private val keypadNumber1: View
    private val keypadNumber2: View
    private val keypadNumber3: View
    private val keypadNumber4: View
    private val keypadNumber5: View
    private val keypadNumber6: View
    private val keypadNumber7: View
    private val keypadNumber8: View
    private val keypadNumber9: View
    /**
     * The single action key; its two image slots hold the cart and plus icons, only the backspace
     * icon, or nothing, depending on setAction.
     */
    private val keypadNumberAction: View
    private val keypadAction0: ImageView
    private val keypadAction1: ImageView
    /**
     * Mode keys; setKeypadMode keeps one of the decimal and double-zero containers visible and
     * removes the other from layout.
     */
    private val keypadNumberDecimal: View
    private val keypadDecimal: TextView
    private val keypadNumberDoubleZero: View
    private val keypadDoubleZero: TextView

    /**
     * Null until setKeyPadPressListener is called, so presses made before then are dropped.
     */
    private var listener: KeyPadPressListener? = null

    /**
     * Built in initActions, which runs inside the constructor before any public method such as
     * setAction can read them.
     */
    private lateinit var backDrawable: StateListDrawable
    private lateinit var addToCartDrawable: StateListDrawable
    private lateinit var addToCartPlusDrawable: StateListDrawable

    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
    ) : super(context, attrs, defStyle) {
        // Inflating into this FrameLayout must come first, because every findViewById below looks
        // up its children.
        inflate(context, R.layout.tipping_widget_keypad, this)

        keypadNumberAction = findViewById(R.id.keypad_number_action)
        keypadAction0 = keypadNumberAction.findViewById(R.id.keypad_image_0)
        keypadAction1 = keypadNumberAction.findViewById(R.id.keypad_image_1)
        keypadNumberDecimal = findViewById(R.id.keypad_number_decimal)
        keypadDecimal = keypadNumberDecimal.findViewById(R.id.keypad)
        keypadNumberDoubleZero = findViewById(R.id.keypad_number_double_zero)
        keypadDoubleZero = keypadNumberDoubleZero.findViewById(R.id.keypad)

        // Each digit key sets its text and description on both the inner label and the container,
        // then binds a RAW KeyPad carrying the digit, so key 7 reports type RAW with value 7.
        keypadNumber0 = findViewById<View>(R.id.keypad_number_0).apply {
            findViewById<TextView>(R.id.keypad).text = "0"
            findViewById<TextView>(R.id.keypad).contentDescription = "0"
            contentDescription = "0"
            setKeyPadForClicks(this, KeyPad(0))
        }
        keypadNumber1 = findViewById<View>(R.id.keypad_number_1).apply {
            findViewById<TextView>(R.id.keypad).text = "1"
            findViewById<TextView>(R.id.keypad).contentDescription = "1"
            contentDescription = "1"
            setKeyPadForClicks(this, KeyPad(1))
        }
        keypadNumber2 = findViewById<View>(R.id.keypad_number_2).apply {
            findViewById<TextView>(R.id.keypad).text = "2"
            findViewById<TextView>(R.id.keypad).contentDescription = "2"
            contentDescription = "2"
            setKeyPadForClicks(this, KeyPad(2))
        }
        keypadNumber3 = findViewById<View>(R.id.keypad_number_3).apply {
            findViewById<TextView>(R.id.keypad).text = "3"
            findViewById<TextView>(R.id.keypad).contentDescription = "3"
            contentDescription = "3"
            setKeyPadForClicks(this, KeyPad(3))
        }
        keypadNumber4 = findViewById<View>(R.id.keypad_number_4).apply {
            findViewById<TextView>(R.id.keypad).text = "4"
            findViewById<TextView>(R.id.keypad).contentDescription = "4"
            contentDescription = "4"
            setKeyPadForClicks(this, KeyPad(4))
        }
        keypadNumber5 = findViewById<View>(R.id.keypad_number_5).apply {
            findViewById<TextView>(R.id.keypad).text = "5"
            findViewById<TextView>(R.id.keypad).contentDescription = "5"
            contentDescription = "5"
            setKeyPadForClicks(this, KeyPad(5))
        }
        keypadNumber6 = findViewById<View>(R.id.keypad_number_6).apply {
            findViewById<TextView>(R.id.keypad).text = "6"
            findViewById<TextView>(R.id.keypad).contentDescription = "6"
            contentDescription = "6"
            setKeyPadForClicks(this, KeyPad(6))
        }
        keypadNumber7 = findViewById<View>(R.id.keypad_number_7).apply {
            findViewById<TextView>(R.id.keypad).text = "7"
            findViewById<TextView>(R.id.keypad).contentDescription = "7"
            contentDescription = "7"
            setKeyPadForClicks(this, KeyPad(7))
        }
        keypadNumber8 = findViewById<View>(R.id.keypad_number_8).apply {
            findViewById<TextView>(R.id.keypad).text = "8"
            findViewById<TextView>(R.id.keypad).contentDescription = "8"
            contentDescription = "8"
            setKeyPadForClicks(this, KeyPad(8))
        }
        keypadNumber9 = findViewById<View>(R.id.keypad_number_9).apply {
            findViewById<TextView>(R.id.keypad).text = "9"
            findViewById<TextView>(R.id.keypad).contentDescription = "9"
            contentDescription = "9"
            setKeyPadForClicks(this, KeyPad(9))
        }

        // Runs after the digit keys, so the action key starts in the ADD configuration with its
        // handler already bound.
        initActions()

        // Read once at construction from the default locale's currency format, for example a comma
        // in a German locale and a period in a US one; a later locale change does not update the
        // key.
        val decimalSeparator = (NumberFormat.getCurrencyInstance(Locale.getDefault()) as DecimalFormat)
            .decimalFormatSymbols.decimalSeparator.toString()
        keypadDecimal.text = decimalSeparator
        // Top padding of ascent + descent (negative) lifts the separator up
        val paint = keypadDecimal.paint
        // With an ascent of -30.5 and a descent of 8.2, the sum is -22.3, which toInt truncates to
        // -22 pixels of top padding.
        val offset = (paint.ascent() + paint.descent()).toInt()
        keypadDecimal.setPadding(0, offset, 0, 0)
        // DECIMAL and DOUBLE_ZERO keys carry value 0, so the listener tells them apart by type
        // alone.
        setKeyPadForClicks(keypadNumberDecimal, KeyPad(KeyPadType.DECIMAL))
        keypadDoubleZero.text = "00"
        keypadNumberDoubleZero.contentDescription =
            context.getString(R.string.speech_in_app_keypad_double_zero)
        setKeyPadForClicks(keypadNumberDoubleZero, KeyPad(KeyPadType.DOUBLE_ZERO))
    }

    /**
     * Builds the cart, plus and backspace state lists, shows the cart and plus icons, and binds
     * the action key to ADD.
     */
    private fun initActions() {
        val addToCartEnabled = VectorDrawableCompat.create(
            resources,
            R.drawable.otto_icon_symbols_shoppingcart_m,
            context.theme
        )!!
        val plusEnabled = VectorDrawableCompat.create(
            resources,
            R.drawable.otto_icon_simpleandarrows_plus_xs,
            context.theme
        )!!
        (addToCartEnabled.mutate() as VectorDrawableCompat)
            .setTint(ResourcesCompat.getColor(resources, R.color.iconDefault, context.theme))
        (plusEnabled.mutate() as VectorDrawableCompat)
            .setTint(ResourcesCompat.getColor(resources, R.color.iconDefault, context.theme))

        // Enabled and disabled copies are created separately and mutated before tinting, so each
        // tint applies to its own drawable state rather than to one state shared by every instance
        // of the resource.
        val addToCartDisabled = VectorDrawableCompat.create(
            resources,
            R.drawable.otto_icon_symbols_shoppingcart_m,
            context.theme
        )!!
        val plusDisabled = VectorDrawableCompat.create(
            resources,
            R.drawable.otto_icon_simpleandarrows_plus_xs,
            context.theme
        )!!
        (addToCartDisabled.mutate() as VectorDrawableCompat)
            .setTint(ResourcesCompat.getColor(resources, R.color.iconDisabled, context.theme))
        (plusDisabled.mutate() as VectorDrawableCompat)
            .setTint(ResourcesCompat.getColor(resources, R.color.iconDisabled, context.theme))

        // Each list maps state_enabled to the default-tinted icon and its negation to the
        // disabled-tinted one, so the icon shown follows the enabled flag of the view that draws
        // it.
        addToCartDrawable = StateListDrawable()
        addToCartPlusDrawable = StateListDrawable()
        addToCartDrawable.addState(intArrayOf(android.R.attr.state_enabled), addToCartEnabled)
        addToCartPlusDrawable.addState(intArrayOf(android.R.attr.state_enabled), plusEnabled)
        addToCartDrawable.addState(intArrayOf(-android.R.attr.state_enabled), addToCartDisabled)
        addToCartPlusDrawable.addState(intArrayOf(-android.R.attr.state_enabled), plusDisabled)

        // High-contrast themes get the larger backspace icon, and further down it is tinted from
        // the theme attribute contrast_color_primary instead of iconDefault.
        val icon = if (context.theme.isHighContrast) {
            R.drawable.otto_icon_symbols_backspace_l
        } else {
            R.drawable.otto_icon_symbols_backspace_m
        }
        val backEnabled = VectorDrawableCompat.create(resources, icon, context.theme)
        val backDisabled = VectorDrawableCompat.create(resources, icon, context.theme)!!
        (backDisabled.mutate() as VectorDrawableCompat)
            .setTint(ResourcesCompat.getColor(resources, R.color.iconDisabled, context.theme))

        if (context.theme.isHighContrast) {
            backEnabled?.setTint(context.theme.obtainColor(R.attr.contrast_color_primary, 0))
        } else {
            backEnabled?.setTint(ResourcesCompat.getColor(resources, R.color.iconDefault, context.theme))
        }
        backDrawable = StateListDrawable()
        backDrawable.addState(intArrayOf(android.R.attr.state_enabled), backEnabled)
        backDrawable.addState(intArrayOf(-android.R.attr.state_enabled), backDisabled)

        // The initial action is ADD: cart in slot 0 and plus in slot 1, matching what
        // setAction(Action.ADD) produces.
        keypadAction0.setImageDrawable(addToCartDrawable)
        keypadAction1.setImageDrawable(addToCartPlusDrawable)

        keypadNumberAction.contentDescription =
            context.getString(R.string.accessibility_add_custom_amount_cart)
        setKeyPadForClicks(keypadNumberAction, KeyPad(KeyPadType.ADD))
    }

    /**
     * setOnClickListener marks a view clickable, so clickability is reset afterwards to the
     * keypad's current enabled flag; otherwise a key bound while the keypad is disabled would
     * still react. The KeyPad is captured by the lambda, but listener is read at click time, so a
     * listener set later still receives presses.
     */
    private fun setKeyPadForClicks(root: View, keyPad: KeyPad) {
        root.setOnClickListener {
            listener?.onKeyPadPress(keyPad)
        }
        root.isClickable = isEnabled
    }

    /**
     * Each branch replaces the action key's images, descriptions and, for BACK and ADD, its click
     * handler. NONE hides both image slots with GONE and the container with INVISIBLE, so the key
     * keeps its grid cell but shows nothing and receives no taps.
     */
    fun setAction(action: Action) {
        when (action) {
            Action.NONE -> {
                keypadAction0.setImageDrawable(null)
                keypadAction1.setImageDrawable(null)
                keypadAction0.visibility = View.GONE
                keypadAction1.visibility = View.GONE
            }
            Action.BACK -> {
                keypadAction0.setImageDrawable(backDrawable)
                keypadAction0.visibility = View.VISIBLE
                keypadAction1.visibility = View.GONE

                keypadAction0.contentDescription =
                    context.getString(R.string.accessibility_backspace)
                keypadNumberAction.contentDescription =
                    context.getString(R.string.speech_in_app_keypad_delete_button)
                // setOnClickListener replaces the earlier handler on the action key, so the key
                // reports whichever Action was set last.
                setKeyPadForClicks(keypadNumberAction, KeyPad(KeyPadType.BACK))
            }
            // ADD restores both icons and rebinds the ADD handler, which undoes an earlier BACK.
            Action.ADD -> {
                keypadAction0.setImageDrawable(addToCartDrawable)
                keypadAction1.setImageDrawable(addToCartPlusDrawable)
                keypadAction0.visibility = View.VISIBLE
                keypadAction1.visibility = View.VISIBLE

                keypadAction0.contentDescription =
                    context.getString(R.string.accessibility_add_custom_amount_cart)
                keypadAction1.contentDescription =
                    context.getString(R.string.accessibility_add_custom_amount_cart)
                keypadNumberAction.contentDescription =
                    context.getString(R.string.accessibility_add_custom_amount_cart)
                setKeyPadForClicks(keypadNumberAction, KeyPad(KeyPadType.ADD))
            }
        }
        keypadNumberAction.visibility = if (action == Action.NONE) {
            View.INVISIBLE
        } else {
            View.VISIBLE
        }
    }

    /**
     * Toggles only the action key's enabled flag and leaves clickability under setEnabled's
     * control; a disabled View does not fire its click listener even while it is clickable.
     */
    fun setActionEnabled(enabled: Boolean) {
        keypadNumberAction.isEnabled = enabled
    }

    /**
     * super runs first so isEnabled already holds the new value, then every key container's
     * clickability is set. Child enabled flags are left unchanged, so setActionEnabled and
     * setModeEnabled keep their separate effect.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        keypadNumber0.isClickable = enabled
        keypadNumber1.isClickable = enabled
        keypadNumber2.isClickable = enabled
        keypadNumber3.isClickable = enabled
        keypadNumber4.isClickable = enabled
        keypadNumber5.isClickable = enabled
        keypadNumber6.isClickable = enabled
        keypadNumber7.isClickable = enabled
        keypadNumber8.isClickable = enabled
        keypadNumber9.isClickable = enabled
        keypadNumberAction.isClickable = enabled
        keypadNumberDecimal.isClickable = enabled
        keypadNumberDoubleZero.isClickable = enabled
    }

    /**
     * Replaces any earlier listener, because only one is kept.
     */
    fun setKeyPadPressListener(listener: KeyPadPressListener) {
        this.listener = listener
    }

    /**
     * The hidden key's click handler stays bound, but GONE takes it out of layout, so only the
     * visible key occupies the mode slot.
     */
    fun setKeypadMode(mode: Mode) {
        when (mode) {
            Mode.DOUBLE_ZERO -> {
                keypadNumberDoubleZero.visibility = View.VISIBLE
                keypadNumberDecimal.visibility = View.GONE
            }
            Mode.DECIMAL -> {
                keypadNumberDecimal.visibility = View.VISIBLE
                keypadNumberDoubleZero.visibility = View.GONE
            }
        }
    }

    /**
     * Enables or disables both mode keys together, whichever one is visible.
     */
    fun setModeEnabled(enabled: Boolean) {
        keypadNumberDecimal.isEnabled = enabled
        keypadNumberDoubleZero.isEnabled = enabled
    }

    enum class Mode {
        DECIMAL,
        DOUBLE_ZERO
    }

    /**
     * NONE hides the action key, BACK binds it to KeyPadType.BACK, and ADD binds it to
     * KeyPadType.ADD.
     */
    enum class Action {
        NONE,
        BACK,
        ADD
    }
}
