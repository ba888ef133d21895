package com.zalsavel.ui.components.pagerindicator

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.zalsavel.ui.extentions.setVisibilityVisibleOrGone
import com.torlatro.sdk.R

/**
 * One dot per page of a pager, the current one highlighted, with arrows that move to the page
 * before and after.
 */
class OttoPagerIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * The pager the indicator follows.
     */
    interface Pager {
        val count: Int
        var currentItem: Int

        /**
         * [listener] is called with the new page each time the current page changes.
         */
        fun addOnPageChangeListener(listener: (Int) -> Unit)
    }

    private val navLeft = ImageButton(context).apply {
        setImageResource(R.drawable.otto_icon_simpleandarrows_simple_arrow_left_m)
        setOnClickListener { pager?.let { it.currentItem = (it.currentItem - 1).coerceAtLeast(0) } }
    }
    private val navRight = ImageButton(context).apply {
        setImageResource(R.drawable.otto_icon_simpleandarrows_simple_arrow_right_m)
        setOnClickListener { pager?.let { it.currentItem = (it.currentItem + 1).coerceAtMost(it.count - 1) } }
    }
    private val dots = LinearLayout(context).apply { orientation = HORIZONTAL }
    private var pager: Pager? = null

    var hideNavigationCta: Boolean = false
        set(value) {
            field = value
            update()
        }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        addView(navLeft)
        addView(dots)
        addView(navRight)
    }

    fun setupWithViewPager(pager: Pager) {
        val first = this.pager == null || this.pager !== pager
        this.pager = pager
        if (first) pager.addOnPageChangeListener { update() }
        update()
    }

    fun setNavLeftContentDescription(description: String) {
        navLeft.contentDescription = description
    }

    fun setNavRightContentDescription(description: String) {
        navRight.contentDescription = description
    }

    private fun update() {
        val pager = pager ?: return
        if (dots.childCount != pager.count) {
            dots.removeAllViews()
            repeat(pager.count) {
                dots.addView(View(context).apply {
                    val size = resources.getDimensionPixelSize(R.dimen.grid_1x)
                    layoutParams = LayoutParams(size, size).apply { marginStart = size / 2; marginEnd = size / 2 }
                })
            }
        }
        for (i in 0 until dots.childCount) {
            dots.getChildAt(i).background = ContextCompat.getDrawable(
                context,
                if (i == pager.currentItem) R.drawable.pager_indicator_dot_selected else R.drawable.pager_indicator_dot,
            )
        }
        navLeft.setVisibilityVisibleOrGone(!hideNavigationCta && pager.currentItem > 0)
        navRight.setVisibilityVisibleOrGone(!hideNavigationCta && pager.currentItem < pager.count - 1)
    }
}
