/*
 * Renders the header of an activation bottom sheet in one of three states (not activated,
 * activating, activated) using a title, a subtitle, an activate button, a progress bar and an
 * enable switch. The constructor inflates one of two layouts based on the context. create then
 * calls initView, which stores the string resources and attaches the switch listener.
 * setScreenState must not run before initView, because every text method reads the lateinit
 * viewResources. Each setScreenState call writes the state's text, then sets visibilities, then
 * rewires accessibility, but only while a screen reader is on. Activate clicks and switch changes
 * go to a single Listener, which is cleared when its lifecycle owner is destroyed.
 */
package com.torlatro.sdk.feature.qrc.ui.activation

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.lifecycle.LifecycleOwner
import com.zalsavel.ui.components.selectcontrol.SelectControlComponent
import com.zalsavel.ui.components.selectcontrol.SwitchComponent
import com.zalsavel.ui.extentions.isScreenReaderOn
import com.torlatro.sdk.commons.accessibility.isFontScaleEnabled
import com.torlatro.sdk.commons.accessibility.setAccessibilityDelegateBuilder
import com.torlatro.sdk.feature.qrc.R
import com.torlatro.sdk.feature.qrc.activation.QrcActivationFailureReason
import com.torlatro.sdk.feature.qrc.ui.observer.onDestroyed

class ActivationBottomSheetHeaderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : ConstraintLayout(context, attrs, defStyle) {

    /**
     * Each subclass selects one render path in setScreenState. NotActivated with a null error
     * shows the activate prompt, and a non-null error shows an error message instead.
     */
    sealed class ScreenState {
        class NotActivated(val error: QrcActivationFailureReason?) : ScreenState()
        /**
         * Steps 1 and 2 pick the two activating subtitles; any other value, such as 0 or 3, falls
         * back to activateSubtitle.
         */
        class Activating(val subtitleStep: Int) : ScreenState()
        /**
         * isEnabled drives both the switch's checked state and whether the toggle-on or toggle-off
         * texts are shown.
         */
        class Activated(val isEnabled: Boolean) : ScreenState()
    }

    /**
     * String resource ids supplied through create. When readMoreSubtitle is null, no read-more
     * text is appended after the activate prompt.
     */
    interface ViewResources {
        @get:StringRes val title: Int
        @get:StringRes val toggleOnTitle: Int
        @get:StringRes val toggleOnSubtitle: Int
        @get:StringRes val toggleOffTitle: Int
        @get:StringRes val toggleOffSubtitle: Int
        @get:StringRes val activatingTitle: Int
        @get:StringRes val activatingSubtitleOne: Int
        @get:StringRes val activatingSubtitleTwo: Int
        @get:StringRes val readMoreSubtitle: Int?
        @get:StringRes val activateSubtitle: Int
        @get:StringRes val activateButton: Int
        @get:StringRes val locationError: Int
        @get:StringRes val unknownError: Int
    }

    interface Listener {
        fun onActivateClicked()
        fun onEnableSwitchChanged(enabled: Boolean)
    }

    /**
     * Computed once at construction. It chooses the inflated layout and whether onNotActivated
     * hides the title.
     */
    private val layoutType = context.toLayoutType()

    private val titleTextView: TextView
    private val subtitleTextView: TextView
    private val activeButton: Button
    private val activeProgress: ProgressBar
    private val enableSwitcher: SwitchComponent

    private var listener: Listener? = null
    /**
     * Assigned only in initView; calling setScreenState on a view built without create throws,
     * because the on* methods read this.
     */
    private lateinit var viewResources: ViewResources

    init {
        val layoutRes = when (layoutType) {
            ActivationLayoutType.Accessibility -> R.layout.activation_bottom_sheet_header_view_accessibility
            ActivationLayoutType.Default       -> R.layout.activation_bottom_sheet_header_view
        }
        // Inflating with this as the root attaches the layout's children to this view, so both
        // layouts must define all five ids looked up below.
        inflate(context, layoutRes, this)

        titleTextView = findViewById(R.id.activation_bottom_sheet_content_title)
        subtitleTextView = findViewById(R.id.activation_bottom_sheet_content_subtitle)
        activeButton = findViewById(R.id.activation_bottom_sheet_content_active_button)
        activeProgress = findViewById(R.id.activation_bottom_sheet_content_active_progress)
        enableSwitcher = findViewById(R.id.activation_bottom_sheet_content_active_switch)

        // Clicks are forwarded only while a listener is set; after its owner is destroyed they are
        // ignored.
        activeButton.setOnClickListener { listener?.onActivateClicked() }
        // The switch stays hidden until an Activated state makes it visible.
        enableSwitcher.visibility = View.GONE
    }

    private fun initView(viewResources: ViewResources) {
        this.viewResources = viewResources
        // This happens here rather than in init because switchListener is declared below the init
        // block, so its initializer has not run yet during init.
        enableSwitcher.addOnCheckChangeListener(switchListener)
    }

    fun setListener(owner: LifecycleOwner, value: Listener) {
        // The identity check keeps a newer listener alive. For example, if A is set with owner1
        // and then B with owner2, destroying owner1 finds B and leaves it in place.
        owner.lifecycle.onDestroyed { if (listener === value) listener = null }
        listener = value
    }

    /**
     * Because the when covers every sealed subclass, adding a state forces a branch here; text is
     * written first, then visibilities and accessibility follow in that order.
     */
    fun setScreenState(screenState: ScreenState) = when (screenState) {
        is ScreenState.Activating      -> onActivating(screenState.subtitleStep)
        is ScreenState.NotActivated    -> onNotActivated(screenState.error)
        is ScreenState.Activated       -> onActivated(screenState.isEnabled)
    }.also {
        setupVisibilities(screenState)
        setupAccessibility(screenState)
    }

    private fun onActivated(enabled: Boolean) {
        // Setting state of switcher (just in case)
        if (enableSwitcher.isChecked != enabled) {
            enableSwitcher.isChecked = enabled
        }

        val titleText = resources.getString(if (enabled) viewResources.toggleOnTitle else viewResources.toggleOffTitle)
        val subtitleText = resources.getString(if (enabled) viewResources.toggleOnSubtitle else viewResources.toggleOffSubtitle)
        val subtitleTextColor = ContextCompat.getColor(context, R.color.textSecondary)

        // The title is restored here because onNotActivated hides it in the accessibility layout.
        titleTextView.visibility = View.VISIBLE

        titleTextView.text = titleText
        subtitleTextView.text = subtitleText
        subtitleTextView.setTextColor(subtitleTextColor)

        // The general title is prefixed, giving e.g. "Title. Toggle-on title. Toggle-on subtitle."
        // as the spoken text when the header is read as one item.
        contentDescription = "${resources.getString(viewResources.title)}. $titleText. $subtitleText"
    }

    private fun onActivating(subtitleStep: Int) {
        val titleText = resources.getString(viewResources.activatingTitle)
        val subtitleText = resources.getString(
            when (subtitleStep) {
                1 -> viewResources.activatingSubtitleOne
                2 -> viewResources.activatingSubtitleTwo
                else -> viewResources.activateSubtitle
            }
        )
        val subtitleTextColor = ContextCompat.getColor(context, R.color.textSecondary)

        titleTextView.visibility = View.VISIBLE

        titleTextView.text = titleText
        subtitleTextView.text = subtitleText
        subtitleTextView.setTextColor(subtitleTextColor)

        // Unlike Activated, the general title is not prefixed here.
        contentDescription = "$titleText. $subtitleText"
    }

    private fun onNotActivated(error: QrcActivationFailureReason?) {
        val titleText = resources.getString(viewResources.title)
        val subtitle = SpannableStringBuilder().apply {
            if (error != null) {
                // Only LocationFetchFailed has its own message; every other failure reason shows
                // unknownError.
                val errorRes = when (error) {
                    is QrcActivationFailureReason.LocationFetchFailed -> viewResources.locationError
                    else -> viewResources.unknownError
                }

                append(context.getString(errorRes))
            } else {
                append(context.getString(viewResources.activateSubtitle))
                viewResources.readMoreSubtitle?.let { readMoreText ->
                    append(" ")

                    // Colour and underline are applied only when neither a screen reader nor font
                    // scaling is on; otherwise the read-more text is appended plain.
                    if (!context.isScreenReaderOn() && !context.isFontScaleEnabled) {
                        val textColor = ContextCompat.getColor(context, R.color.textAction)
                        val textColorSpan = ForegroundColorSpan(textColor)
                        // Both start positions equal the length before the read-more text is
                        // appended. For "Activate now " (13 chars) plus "Read more", both spans
                        // cover 13 to 22, just the read-more words.
                        val spanStartPosition = length
                        val underlineSpan = UnderlineSpan()
                        val underlineStartPosition = length

                        append(context.getString(readMoreText))

                        setSpan(underlineSpan, underlineStartPosition, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                        setSpan(textColorSpan, spanStartPosition, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    } else {
                        append(context.getString(readMoreText))
                    }
                }
            }
        }

        // Errors use the error colour; the plain prompt uses the secondary colour.
        val subtitleTextColor =
            ContextCompat.getColor(context, if (error != null) R.color.textError else R.color.textSecondary)

        // Only the accessibility layout hides the title in this state; the default layout keeps it
        // visible.
        if (layoutType == ActivationLayoutType.Accessibility) {
            titleTextView.visibility = View.GONE
        }

        titleTextView.text = titleText
        subtitleTextView.text = subtitle
        subtitleTextView.setTextColor(subtitleTextColor)

        activeButton.setText(viewResources.activateButton)
    }

    /**
     * The view reports itself as a Button by default. With a screen reader on, setupAccessibility
     * installs a delegate that describes it as a non-clickable TextView, except in the Activated
     * state, where it stays a clickable Button that toggles the switch.
     */
    override fun getAccessibilityClassName(): CharSequence = "android.widget.Button"

    /**
     * This applies only to direct children, not to deeper descendants.
     */
    private fun setAccessibilityImportance(selfImportance: Int, childImportance: Int) {
        importantForAccessibility = selfImportance
        children.forEach { it.importantForAccessibility = childImportance }
    }

    private fun setupAccessibility(screenState: ScreenState) {
        // With no screen reader, the delegate, click listener and importance stay as the last
        // screen-reader-on call left them.
        if (!context.isScreenReaderOn()) {
            return
        }

        when (screenState) {
            is ScreenState.NotActivated -> {
                setAccessibilityDelegateBuilder {
                    className(TextView::class.java.name)
                    isClickable(false)
                }
                setOnClickListener(null)
                setAccessibilityImportance(View.IMPORTANT_FOR_ACCESSIBILITY_NO, View.IMPORTANT_FOR_ACCESSIBILITY_YES)
            }
            is ScreenState.Activating -> {
                setAccessibilityDelegateBuilder {
                    className(TextView::class.java.name)
                    isClickable(false)
                }
                setOnClickListener(null)
                setAccessibilityImportance(View.IMPORTANT_FOR_ACCESSIBILITY_YES, View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS)
            }
            is ScreenState.Activated -> {
                setAccessibilityDelegateBuilder {
                    className(Button::class.java.name)
                    isClickable(true)
                }
                setOnClickListener { toggleEnableSwitcher(it) }
                setAccessibilityImportance(View.IMPORTANT_FOR_ACCESSIBILITY_YES, View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS)
            }
        }
    }

    private fun setupVisibilities(screenState: ScreenState) {
        enableSwitcher.visibility = when (screenState) {
            is ScreenState.Activated -> View.VISIBLE
            else -> View.GONE
        }

        activeButton.visibility = when (screenState) {
            is ScreenState.NotActivated -> View.VISIBLE
            else -> View.GONE
        }

        // The button is also disabled, not just hidden, outside NotActivated.
        activeButton.isEnabled = screenState is ScreenState.NotActivated

        activeProgress.visibility = when (screenState) {
            is ScreenState.Activating -> View.VISIBLE
            else -> View.GONE
        }

        if (screenState is ScreenState.Activated) {
            enableSwitcher.visibility = View.VISIBLE
            activeButton.visibility = View.GONE
            activeProgress.visibility = View.GONE
        }
    }

    /**
     * This forwards every checked change to whichever listener is current at that moment, or drops
     * it if none is set.
     */
    private val switchListener = object : SelectControlComponent.OnCheckedChangeListener {
        override fun onCheckedChanged(v: View, isChecked: Boolean) {
            listener?.onEnableSwitchChanged(isChecked)
        }
    }

    private fun toggleEnableSwitcher(view: View) = enableSwitcher.toggle()

    companion object {
        // This is the intended entry point, since the bare constructor leaves viewResources unset
        // and the switch listener unattached.
        fun create(context: Context, viewResources: ViewResources) =
            ActivationBottomSheetHeaderView(context).apply {
                initView(viewResources)
            }
    }
}
