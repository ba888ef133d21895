/*
 * Renders the header of an activation bottom sheet in one of three ScreenStates. NotActivated
 * shows an activate button with an error or read-more subtitle, Activating shows a progress bar
 * with a step-based subtitle, and Activated shows an enable switch. setScreenState updates the
 * texts, then the visibilities, then the accessibility wiring. It needs viewResources, so
 * instances must come from create. Clicks reach a Listener that setListener ties to a lifecycle.
 * The layout file is picked once, at construction, from the context's layout type.
 */
package com.zalsavel.android.qrc.ui.activation

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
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
import com.zalsavel.android.commons.accessibility.isFontScaleEnabled
import com.zalsavel.android.commons.accessibility.setAccessibilityDelegateBuilder
import com.zalsavel.android.qrc.activation.QrcActivationFailureReason
import com.zalsavel.android.qrc.sdk.api.R
import com.zalsavel.android.qrc.ui.observer.onDestroyed
import com.zalsavel.ui.components.selectcontrol.SelectControlComponent
import com.zalsavel.ui.components.selectcontrol.SwitchComponent
import com.zalsavel.ui.extentions.isScreenReaderOn

internal class ActivationBottomSheetHeaderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : ConstraintLayout(context, attrs, defStyle) {
    /**
     * Initializers run in declaration order, so this is set before the init block below uses it to
     * pick a layout.
     */
    private val layoutType = context.toLayoutType()
    /**
     * Set only through create via initView; calling setScreenState on an instance made with the
     * constructor alone throws UninitializedPropertyAccessException.
     */
    private lateinit var viewResources: ViewResources
    private var listener: Listener? = null

    companion object {
        fun create(
            context: Context,
            viewResources: ViewResources,
        ): ActivationBottomSheetHeaderView {
            // The constructor inflates the layout; resources are attached before any state is
            // applied.
            val view = ActivationBottomSheetHeaderView(context)
            view.initView(viewResources)
            return view
        }
    }

    /**
     * Assigned in the init block from the inflated layout.
     */
    private val titleTextView: TextView
    private val subtitleTextView: TextView
    private val activeButton: Button
    private val activeProgress: ProgressBar
    private val enableSwitcher: SwitchComponent

    interface Listener {
        fun onActivateClicked()
        fun onEnableSwitchChanged(enabled: Boolean)
    }

    interface ViewResources {
        @get:StringRes val title: Int
        @get:StringRes val toggleOnTitle: Int
        @get:StringRes val toggleOnSubtitle: Int
        @get:StringRes val toggleOffTitle: Int
        @get:StringRes val toggleOffSubtitle: Int
        @get:StringRes val activateSubtitle: Int
        @get:StringRes val activateButton: Int
        @get:StringRes val activatingTitle: Int
        @get:StringRes val activatingSubtitleOne: Int
        @get:StringRes val activatingSubtitleTwo: Int
        @get:StringRes val locationError: Int
        @get:StringRes val unknownError: Int
        /**
         * A null value means no read-more text is added to the NotActivated subtitle.
         */
        @get:StringRes val readMoreSubtitle: Int?
    }

    /**
     * Declared above the init block, so it is already initialized when init registers it on the
     * switch; moving it below would register an uninitialized value.
     */
    private val switchListener = object : SelectControlComponent.OnCheckedChangeListener {
        override fun onCheckedChanged(view: View?, isChecked: Boolean) {
            listener?.onEnableSwitchChanged(isChecked)
        }
    }

    private fun initView(viewResources: ViewResources) {
        this.viewResources = viewResources
    }

    private fun onActivated(isActivated: Boolean) {
        // Skips the write when the switch already shows the requested state.
        if (enableSwitcher.isChecked != isActivated) enableSwitcher.isChecked = isActivated

        val switchTitle = if (isActivated) viewResources.toggleOnTitle else viewResources.toggleOffTitle
        val switchSubtitle = if (isActivated) viewResources.toggleOnSubtitle else viewResources.toggleOffSubtitle
        val title = resources.getString(switchTitle)
        val subtitle = resources.getString(switchSubtitle)
        val subtitleColor = ContextCompat.getColor(context, R.color.textSecondary)

        titleTextView.visibility = View.VISIBLE
        titleTextView.text = title
        subtitleTextView.text = subtitle
        subtitleTextView.setTextColor(subtitleColor)
        // For example, title "Pay", toggle title "On" and subtitle "Ready" give "Pay. On. Ready".
        contentDescription = "${resources.getString(viewResources.title)}. $title. $subtitle"
    }

    private fun onActivating(stepOfSubtitle: Int) {
        val title = resources.getString(viewResources.activatingTitle)
        // Step 1 and step 2 pick their own subtitles; any other step, such as 0 or 3, falls back
        // to activateSubtitle.
        val subtitle = when (stepOfSubtitle) {
            1 -> viewResources.activatingSubtitleOne
            2 -> viewResources.activatingSubtitleTwo
            else -> viewResources.activateSubtitle
        }.let { resources.getString(it) }
        val subtitleColor = ContextCompat.getColor(context, R.color.textSecondary)

        // Made visible again because NotActivated hides the title in the accessibility layout.
        titleTextView.visibility = View.VISIBLE
        titleTextView.text = title
        subtitleTextView.text = subtitle
        subtitleTextView.setTextColor(subtitleColor)
        contentDescription = "$title. $subtitle"
    }

    private fun onNotActivated(error: QrcActivationFailureReason?) {
        val title = resources.getString(viewResources.title)
        val spannableSubtitle = SpannableStringBuilder()

        // With an error, LocationFetchFailed maps to locationError and any other reason to
        // unknownError, and no read-more text is shown.
        if (error != null) {
            val errorMessage = when (error) {
                is QrcActivationFailureReason.LocationFetchFailed -> viewResources.locationError
                else -> viewResources.unknownError
            }
            spannableSubtitle.append(context.getString(errorMessage))
        } else {
            spannableSubtitle.append(context.getString(viewResources.activateSubtitle))
            viewResources.readMoreSubtitle?.let {
                spannableSubtitle.append(" ")

                if (context.isScreenReaderOn() || isFontScaleEnabled(context)) {
                    // Plain text when a screen reader or font scaling is on
                    spannableSubtitle.append(context.getString(it))
                } else {
                    val hyperlinkColor = ContextCompat.getColor(context, R.color.textHighlight)

                    val colorSpan = ForegroundColorSpan(hyperlinkColor)
                    // The span covers only the read-more text: a 12-character activate subtitle
                    // plus the space gives startIndex 13, and the span runs to the end.
                    val startIndex = spannableSubtitle.length
                    spannableSubtitle.append(context.getString(it))
                    spannableSubtitle.setSpan(colorSpan, startIndex, spannableSubtitle.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
            }
        }

        // Error text is drawn in the error color; otherwise the secondary color is used.
        val subtitleColor = if (error != null) {
            R.color.textError
        } else {
            R.color.textSecondary
        }.let { ContextCompat.getColor(context, it) }
        // The title is hidden only in the accessibility layout; in the default layout its
        // visibility is left as it was.
        if (layoutType == ActivationLayoutType.Accessibility) titleTextView.visibility = View.GONE
        titleTextView.text = title
        subtitleTextView.text = spannableSubtitle
        subtitleTextView.setTextColor(subtitleColor)

        activeButton.setText(viewResources.activateButton)
    }

    /**
     * Applies childImportance to direct children only.
     */
    private fun setAccessibilityImportance(selfImportance: Int, childImportance: Int) {
        importantForAccessibility = selfImportance
        children.forEach { it.importantForAccessibility = childImportance }
    }

    private fun setupAccessibility(state: ScreenState) {
        // With no screen reader running, nothing changes, including the click listener.
        if (!context.isScreenReaderOn()) return

        when (state) {
            is ScreenState.NotActivated -> {
                // The container itself is skipped, so the button and texts can be reached one by
                // one.
                setAccessibilityDelegateBuilder { }
                setOnClickListener(null)
                setAccessibilityImportance(
                    selfImportance = View.IMPORTANT_FOR_ACCESSIBILITY_NO,
                    childImportance = View.IMPORTANT_FOR_ACCESSIBILITY_YES
                )
                return
            }

            is ScreenState.Activating -> {
                // The header is read as a single item, and its children are hidden from
                // accessibility.
                setAccessibilityDelegateBuilder { }
                setOnClickListener(null)
                setAccessibilityImportance(
                    selfImportance = View.IMPORTANT_FOR_ACCESSIBILITY_YES,
                    childImportance = View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                )
                return
            }

            is ScreenState.Activated -> {
                setAccessibilityDelegateBuilder { }
                // Tapping the whole header toggles the switch, which reaches the Listener through
                // switchListener.
                setOnClickListener(::toggleEnableSwitcher)
                setAccessibilityImportance(
                    selfImportance = View.IMPORTANT_FOR_ACCESSIBILITY_YES,
                    childImportance = View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                )
            }
        }
    }

    /**
     * The unused View parameter lets this be passed as a click listener reference.
     */
    private fun toggleEnableSwitcher(v: View) {
        enableSwitcher.toggle()
    }

    private fun setupVisibilities(state: ScreenState) {
        val isActivated = state is ScreenState.Activated

        // Each state shows exactly one control: the switch when Activated, the button when
        // NotActivated, the progress bar when Activating.
        enableSwitcher.visibility = if (isActivated) { View.VISIBLE } else { View.GONE }
        val isNotActivated = state is ScreenState.NotActivated
        activeButton.visibility = if (isNotActivated) { View.VISIBLE } else { View.GONE }
        activeButton.isEnabled = isNotActivated
        activeProgress.visibility = if (state is ScreenState.Activating) { View.VISIBLE } else { View.GONE }

        if (isActivated) {
            enableSwitcher.visibility = View.VISIBLE
            activeButton.visibility = View.GONE
            activeProgress.visibility = View.GONE
        }
    }

    fun setListener(owner: LifecycleOwner, block: Listener?) {
        // Clears the listener only if it is still the same one, so a listener set later for
        // another owner survives this owner's destruction. Each call adds a new lifecycle
        // observer.
        owner.lifecycle.onDestroyed {
            if (listener === block) {
                listener = null
            }
        }
        listener = block
    }

    fun setScreenState(state: ScreenState) {
        when (state) {
            is ScreenState.Activating -> this.onActivating(state.subtitleStep)
            is ScreenState.NotActivated -> this.onNotActivated(state.error)
            is ScreenState.Activated -> this.onActivated(state.isEnabled)
        }
        // Runs after the content update and before the accessibility setup, which expects the
        // final visibility of each control.
        setupVisibilities(state)
        setupAccessibility(state)
    }

    /**
     * Accessibility services announce the header as a button.
     */
    override fun getAccessibilityClassName(): CharSequence {
        return "android.widget.Button"
    }

    init {
        val layoutRes = when (layoutType) {
            ActivationLayoutType.Accessibility -> R.layout.activation_bottom_sheet_header_view_accessibility
            ActivationLayoutType.Default -> R.layout.activation_bottom_sheet_header_view
        }
        // Attaches the inflated layout to this view, so the findViewById calls below resolve
        // inside it.
        inflate(context, layoutRes, this)

        titleTextView = findViewById(R.id.activation_bottom_sheet_content_title)
        subtitleTextView = findViewById(R.id.activation_bottom_sheet_content_subtitle)
        activeButton = findViewById(R.id.activation_bottom_sheet_content_active_button)
        activeProgress = findViewById(R.id.activation_bottom_sheet_content_active_progress)
        enableSwitcher = findViewById(R.id.activation_bottom_sheet_content_active_switch)

        activeButton.setOnClickListener {
            listener?.onActivateClicked()
        }
        enableSwitcher.addOnCheckChangeListener(switchListener)
        // The switch stays hidden until an Activated state is applied.
        enableSwitcher.visibility = View.GONE
    }

    /**
     * setScreenState handles all three cases; a new subclass needs a new branch there and in the
     * visibility and accessibility setup.
     */
    sealed class ScreenState {
        class NotActivated(val error: QrcActivationFailureReason?) : ScreenState()
        class Activating(val subtitleStep: Int) : ScreenState()
        class Activated(val isEnabled: Boolean) : ScreenState()
    }
}
