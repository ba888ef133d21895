/*
 * Hosts an activation bottom sheet. It inflates its layout and looks up the child views, and once
 * attached to a window it binds to the Material BottomSheetBehavior set in its own layout params,
 * with the header height as the peek height. Callers insert a header and one content view. Tapping
 * the header area toggles between expanded and collapsed, sliding the sheet fades the drag
 * indicator and shadow, and scrolling the content cross-fades a divider with its shadow. Property
 * initializers and init blocks run top to bottom, so their order matters.
 */
package com.torlatro.sdk.feature.qrc.ui.activation

import android.content.Context
import android.content.res.Resources
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.widget.NestedScrollView
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.lifecycle.LifecycleOwner
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.torlatro.sdk.feature.qrc.R
import com.torlatro.sdk.feature.qrc.ui.observer.onDestroyed
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class ActivationBottomSheetView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : FrameLayout(context, attrs, defStyle) {

    /**
     * Assigned only in onAttachedToWindow, and the header click handler reads it, so that handler
     * must not fire before the view is attached.
     */
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<View>

    init {
        View.inflate(context, R.layout.activation_bottom_sheet_view, this)
    }

    private lateinit var bottomSheetHeaderContainer: ViewGroup
    private lateinit var bottomSheetShadow: View
    private lateinit var bottomSheetDivider: View
    private lateinit var bottomSheetDividerShadow: View
    private lateinit var bottomSheetDragIndicator: View
    private lateinit var bottomSheetRoot: View
    private lateinit var bottomSheetHeaderClickArea: View
    private lateinit var bottomSheetScrollView: NestedScrollView

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Setup bottom sheet
        bottomSheetBehavior = BottomSheetBehavior.from<View>(this).apply {
            // A collapsed sheet shows exactly the header height.
            peekHeight = resources.getDimensionPixelSize(R.dimen.qrc_activation_header_height)
            addBottomSheetCallback(bottomSheetCallback)
        }
    }

    private val scrollViewOnScrollChangeListener = object : NestedScrollView.OnScrollChangeListener {
        private val interpolator = FastOutSlowInInterpolator()
        // This is 40 dp in pixels at system density; for example, density 2.5 gives 100 px of
        // scroll for the full fade.
        private val topZone = (Resources.getSystem().displayMetrics.density * 40.0f).toInt()

        override fun onScrollChange(v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
            val offset = scrollY / topZone.toFloat()
            // For example, scrollY 50 with a topZone of 100 gives 0.5 before easing. From 100 px
            // on, the fraction stays 1, so the divider is gone and its shadow is fully shown; the
            // two alphas always sum to 1.
            val fraction = interpolator.getInterpolation(min(1.0f, max(0.0f, abs(offset))))

            bottomSheetDividerShadow.alpha = fraction
            bottomSheetDivider.alpha = 1 - fraction
        }
    }

    private val bottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        private val interpolator = FastOutSlowInInterpolator()

        override fun onStateChanged(bottomSheet: View, newState: Int) {
            if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                listener?.onBottomSheetExpanded()
            }
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {
            // A slideOffset of 1 (expanded) gives 0 and hides the indicator and shadow, while 0
            // (collapsed) gives 1. Negative offsets while hiding push the value past 1 and are
            // clamped.
            val fraction = interpolator.getInterpolation(min(1.0f, max(0.0f, abs(1.0f - slideOffset))))
            bottomSheetDragIndicator.alpha = fraction
            bottomSheetShadow.alpha = fraction
        }
    }

    /**
     * Must stay after the inflate block and after the listener properties above, since these
     * initialize in declaration order. Placed earlier, it would find no views and pass an
     * uninitialized listener.
     */
    init {
        // Init all views
        bottomSheetHeaderContainer = findViewById(R.id.activation_bottom_sheet_header_container)
        bottomSheetShadow = findViewById(R.id.activation_fragment_bottom_sheet_shadow)
        bottomSheetDivider = findViewById(R.id.activation_bottom_sheet_content_divider)
        bottomSheetDividerShadow = findViewById(R.id.activation_bottom_sheet_content_divider_shadow)
        bottomSheetDragIndicator = findViewById(R.id.activation_bottom_sheet_content_drag_indicator)
        bottomSheetRoot = findViewById(R.id.activation_bottom_sheet_content_root)
        bottomSheetHeaderClickArea = findViewById(R.id.activation_bottom_sheet_header_click_area)
        bottomSheetScrollView = findViewById(R.id.activation_bottom_sheet_scroll_view)

        bottomSheetScrollView.setOnScrollChangeListener(scrollViewOnScrollChangeListener)

        bottomSheetHeaderClickArea.setOnClickListener {
            // Any state other than expanded, including dragging or settling, leads to expanded.
            bottomSheetBehavior.state = if (bottomSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
                BottomSheetBehavior.STATE_COLLAPSED
            } else {
                BottomSheetBehavior.STATE_EXPANDED
            }
        }
    }

    /**
     * NestedScrollView takes only one direct child, so a second call throws.
     */
    fun setContentView(view: View) = bottomSheetScrollView.addView(view)

    fun setHeaderView(view: View) = bottomSheetHeaderContainer.addView(view)

    private var listener: Listener? = null

    fun setListener(owner: LifecycleOwner, block: Listener) {
        // Clears on destroy only if no newer listener has replaced this one.
        owner.lifecycle.onDestroyed { if (listener === block) listener = null }
        listener = block
    }

    interface Listener {
        fun onBottomSheetExpanded()
    }
}
