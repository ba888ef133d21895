/*
 * Lays a touch-capturing view over the views of its parent so that a finger can explore the
 * screen. On every draw it rebuilds a list of screen rectangles for views that are clickable or
 * have a content description. Each touch down or move that leaves the touch-slop area selects the
 * first visible rectangle under the finger. Entering a new view gives haptic feedback and reads
 * its description through the accessibility delegate. The gesture detector then acts on that
 * selection: a confirmed single tap reads it again, a double tap clicks it, and both clear it.
 */
package com.torlatro.sdk.feature.tipping.ui.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import com.torlatro.sdk.core.context.KeyTag
import com.torlatro.sdk.core.context.TorlatroGlobalContext
import com.torlatro.sdk.feature.cardreader.payment.accessibility.PaymentsAccessibilityDelegate
import kotlin.math.abs

internal class SeeingImpairedHelperView : View {
    /**
     * Resolved from the global context on first use, which is the first time speak is called.
     */
    private val accessibilityDelegate: PaymentsAccessibilityDelegate by lazy {
        TorlatroGlobalContext.get(KeyTag(PaymentsAccessibilityDelegate::class.java), null)
    }

    /**
     * Filled by a depth-first walk of the parent, so where rectangles overlap, the view found
     * earliest wins in selectHoveredClickable.
     */
    private val clickableViews = mutableListOf<ClickableItem>()

    /**
     * Set to false while extra pointers are down, so moves made during a multi-finger touch select
     * nothing.
     */
    private var isTouching = false

    /**
     * Raw screen anchor for the slop check: the down position at first, then the point where the
     * selection last changed.
     */
    private var startX = 0f
    private var startY = 0f

    private lateinit var gestureDetector: GestureDetector
    private var touchSlop = 0

    private var currentTouchedView: View? = null

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        init(context)
    }

    // return true if view is added else false
    private fun addViewIfPossible(view: View): Boolean {
        if (view == this) return false

        // A view with only a content description still counts, so plain labels can be read aloud.
        val isViewClickable = view.isClickable || !view.contentDescription.isNullOrEmpty()

        if (isViewClickable.not()) return false

        val viewLocation = IntArray(2).also { view.getLocationOnScreen(it) }

        // Skips views whose screen top is above this view's y value.
        if (viewLocation[1] < this.y) return false

        val viewRect = RectF(
                viewLocation[0].toFloat(),
                viewLocation[1].toFloat(),
                viewLocation[0].toFloat() + view.width,
                viewLocation[1].toFloat() + view.height
        )

        clickableViews.add(ClickableItem(view, viewRect))

        return true
    }

    private fun findClickableViews(rootView: View) {
        // Once a view is added, its children are not searched, so a qualifying container hides its
        // descendants.
        if (addViewIfPossible(rootView)) return

        if (rootView !is ViewGroup) return

        for (i in 0 until rootView.childCount) {
            findClickableViews(rootView.getChildAt(i))
        }
    }

    private fun init(context: Context) {
        gestureDetector = GestureDetector(context, gestureListener).apply {
            // Long press is disabled so that holding a finger still does not end up in a
            // long-press callback.
            setIsLongpressEnabled(false)
        }

        touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    }

    private fun onActionDown(event: MotionEvent): Boolean {
        isTouching = true

        startX = event.rawX
        startY = event.rawY

        selectHoveredClickable(event.rawX, event.rawY)

        // Returning true on down keeps the rest of the gesture coming to this view.
        return true
    }

    private fun onActionUp(): Boolean {
        isTouching = false

        return false
    }

    private fun onActionMove(event: MotionEvent): Boolean {
        if (isTouching.not()) return false

        selectHoveredClickable(event.rawX, event.rawY)

        return false
    }

    private fun onActionPointerDown(event: MotionEvent): Boolean {
        if (event.pointerCount > 1) {
            isTouching = false
        }

        return false
    }

    private fun onActionPointerUp(event: MotionEvent): Boolean {
        // The pointer count still includes the pointer going up, so 2 means one finger remains and
        // exploring resumes.
        if (event.pointerCount == 2) {
            isTouching = true
        }

        return false
    }

    private fun selectHoveredClickable(x: Float, y: Float) {

        // With touchSlop 8 and anchor (100,100), a move to (105,103) is ignored, but a move to
        // (109,100) is processed.
        if (abs(startX - x) < touchSlop && abs(startY - y) < touchSlop) return

        val hoveredView = clickableViews
            .firstOrNull { it.rect.contains(x, y) && it.view.visibility == VISIBLE }

        when {
            // Hovering empty space clears the selection, so a tap there neither speaks nor clicks.
            hoveredView == null -> {
                currentTouchedView = null
            }
            // Moving the anchor here means small moves within the new view are ignored.
            // Re-entering the same view does nothing.
            hoveredView.view != currentTouchedView -> {
                currentTouchedView = hoveredView.view
                startX = x
                startY = y

                performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING or HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING)

                if (hoveredView.view.contentDescription.isNullOrEmpty().not()) {
                    speak(hoveredView.view.id.toLong(), hoveredView.view.contentDescription.toString())
                }
            }
        }
    }

    fun speak(id: Long, text: String) {
        accessibilityDelegate.say(id, text)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // The list is rebuilt on each draw, so rectangles reflect the layout as of the last draw.
        // The cast requires the parent to be a ViewGroup.
        clickableViews.clear()
        findClickableViews(parent as ViewGroup)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) return false

        gestureDetector.onTouchEvent(event)

        return when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> onActionDown(event)
            MotionEvent.ACTION_MOVE -> onActionMove(event)
            MotionEvent.ACTION_UP -> onActionUp()

            MotionEvent.ACTION_POINTER_DOWN -> onActionPointerDown(event)
            MotionEvent.ACTION_POINTER_UP -> onActionPointerUp(event)

            else -> false
        }
    }

    private val gestureListener = object : GestureDetector.SimpleOnGestureListener() {
        // GestureDetector calls this only once the double-tap timeout has passed without a second
        // tap, so it never fires together with onDoubleTap.
        override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
            return currentTouchedView?.let { view ->
                currentTouchedView = null

                if (view.isEnabled && view.isClickable && view.contentDescription.isNullOrEmpty().not()) {
                    speak(view.id.toLong(), view.contentDescription.toString())

                    true
                } else {
                    false
                }
            } ?: false
        }

        override fun onDoubleTap(e: MotionEvent?): Boolean {
            return currentTouchedView?.let { view ->
                currentTouchedView = null

                // Unlike a single tap, the click needs no content description.
                if (view.isEnabled && view.isClickable) {
                    performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING or HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING)
                    view.performClick()

                    true
                } else {
                    false
                }
            } ?: false
        }
    }

}
