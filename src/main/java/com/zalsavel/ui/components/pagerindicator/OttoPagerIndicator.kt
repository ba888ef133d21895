/*
 * A horizontal LinearLayout holding a left arrow, a weighted row of dot views and a right arrow.
 * After setupWithViewPager, a page-change listener redraws the dots and the arrow visibility
 * whenever a page is selected. The setters and per-page colour overrides redraw through the same
 * two update methods.
 */
package com.zalsavel.ui.components.pagerindicator

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager

/**
 * A row of dots, one per page of a ViewPager, with the current page's dot in [selectedDotColor];
 * arrows on either side move to the previous and next page unless [hideNavigationCta] is set.
 */
class OttoPagerIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {

    var selectedDotColor: Int = Color.BLACK
        set(value) {
            field = value
            updateDots()
        }

    var hideNavigationCta: Boolean = false
        set(value) {
            field = value
            updateNavigation()
        }

    /**
     * Declared before init so the three views exist when init adds them. The click lambdas read
     * pager at click time and do nothing before setup.
     */
    private val navLeft = navigationButton("\u2039") { pager?.let { it.currentItem = it.currentItem - 1 } }
    private val dots = LinearLayout(context).apply { gravity = Gravity.CENTER }
    private val navRight = navigationButton("\u203A") { pager?.let { it.currentItem = it.currentItem + 1 } }
    private var pager: ViewPager? = null
    /**
     * Per-position selected colours. Entries stay until overwritten, even across a later
     * setupWithViewPager.
     */
    private var selectedColors = mutableMapOf<Int, Int>()

    private val pageListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) {
            updateDots()
            updateNavigation()
        }
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        addView(navLeft)
        // A width of 0 with weight 1 gives the dots all the space left between the arrows, which
        // keeps the arrows at the edges.
        addView(dots, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(navRight)
    }

    private fun navigationButton(text: String, onClick: () -> Unit) = TextView(context).apply {
        this.text = text
        textSize = NAVIGATION_TEXT_SIZE_SP
        setPadding(dp(DOT_SPACING_DP), 0, dp(DOT_SPACING_DP), 0)
        setOnClickListener { onClick() }
    }

    fun setupWithViewPager(viewPager: ViewPager) {
        // Detaches from any previous pager first, so an old pager no longer drives this view.
        // Calling it twice with the same pager leaves only one listener.
        pager?.removeOnPageChangeListener(pageListener)
        pager = viewPager
        viewPager.addOnPageChangeListener(pageListener)
        updateDots()
        updateNavigation()
    }

    /**
     * Gives the dot of one page its own selected colour.
     */
    fun resetSelectedDotColor(position: Int, color: Int) {
        selectedColors[position] = color
        updateDots()
    }

    fun setNavRightContentDescription(description: String) {
        navRight.contentDescription = description
    }

    fun setNavLeftContentDescription(description: String) {
        navLeft.contentDescription = description
    }

    /**
     * Reuses existing dot views, adding or trimming at the end to match the page count, then
     * repaints each one. With 3 pages, current page 1 and a red override for page 1, dot 1 is red
     * and dots 0 and 2 are light grey. Without a pager or adapter, the count is 0 and every dot is
     * removed.
     */
    private fun updateDots() {
        val count = pager?.adapter?.count ?: 0
        val current = pager?.currentItem ?: 0
        while (dots.childCount < count) {
            dots.addView(View(context), LayoutParams(dp(DOT_SIZE_DP), dp(DOT_SIZE_DP)).apply {
                setMargins(dp(DOT_SPACING_DP), 0, dp(DOT_SPACING_DP), 0)
            })
        }
        while (dots.childCount > count) dots.removeViewAt(dots.childCount - 1)
        for (i in 0 until count) {
            dots.getChildAt(i).background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(if (i == current) selectedColors[i] ?: selectedDotColor else Color.LTGRAY)
            }
        }
    }

    private fun updateNavigation() {
        val count = pager?.adapter?.count ?: 0
        val current = pager?.currentItem ?: 0
        // INVISIBLE keeps the arrow's space so the dots do not shift. With 3 pages, page 0 hides
        // the left arrow and page 2 hides the right one. With no pager the count is 0, so both
        // arrows hide.
        navLeft.visibility = if (hideNavigationCta || current <= 0) INVISIBLE else VISIBLE
        navRight.visibility = if (hideNavigationCta || current >= count - 1) INVISIBLE else VISIBLE
    }

    /**
     * The result is truncated: 4 dp at density 2.625 gives 10 px, not 10.5.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private companion object {
        const val DOT_SIZE_DP = 8
        const val DOT_SPACING_DP = 4
        const val NAVIGATION_TEXT_SIZE_SP = 24f
    }
}
