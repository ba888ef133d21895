/*
 * A ConstraintLayout that inflates a ViewPager2 with a dot indicator and fills the pager from
 * ActivationPagerContent through a ViewPagerAdapter. Callers hand it pages through setContent and
 * attach a Listener through setListener. Page selection refreshes the indicator's accessibility
 * descriptions and reports the new page to the listener. The indicator's navigation arrows are
 * hidden only when a resource flag allows it and neither font scaling nor a screen reader is
 * active. This check is repeated on every configuration change.
 */
package com.torlatro.sdk.feature.qrc.ui.activation

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.zalsavel.ui.components.pagerindicator.OttoPagerIndicator
import com.zalsavel.ui.extentions.isScreenReaderOn
import com.torlatro.sdk.commons.accessibility.isFontScaleEnabled
import com.torlatro.sdk.feature.qrc.R
import com.torlatro.sdk.feature.qrc.ui.observer.onDestroyed

class ActivationPagerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) :
    ConstraintLayout(context, attrs, defStyle) {

    /**
     * Set through setListener, where it is tied to a lifecycle owner; it stays null until then.
     */
    private var listener: Listener? = null

    private lateinit var pagerView: ViewPager2
    private lateinit var dotIndicator: OttoPagerIndicator
    private lateinit var pagerAdapter: ViewPagerAdapter
    private lateinit var dotIndicatorAdapter: ViewPagerWrapper

    init {
        View.inflate(context, R.layout.activation_pager_view, this)

        pagerView = findViewById(R.id.activation_viewpager)
        dotIndicator = findViewById(R.id.activation_pager_indicator)
        pagerAdapter = ViewPagerAdapter()

        // The indicator starts hidden; setContent shows it only once there is more than one page.
        dotIndicator.visibility = INVISIBLE
        pagerView.adapter = pagerAdapter
        pagerView.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {

            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)

                updateContentDescription()

                // With a single page there is nothing to swipe to, so the listener hears nothing;
                // with three pages, position 2 is reported as the last page.
                if (pagerAdapter.itemCount > 1) {
                    val isLastPage = position == pagerAdapter.itemCount - 1
                    listener?.onPageChanged(position, isLastPage)
                }
            }
        })

        dotIndicatorAdapter = ViewPagerWrapper(pagerView, pagerAdapter)

        // ViewPager2 hosts its pages in an internal RecyclerView as its first child; turning off
        // its overscroll removes the edge glow at either end.
        val viewPager2Child = pagerView.getChildAt(0)
        if (viewPager2Child is RecyclerView) {
            viewPager2Child.overScrollMode = RecyclerView.OVER_SCROLL_NEVER
        }

        setupConfiguration()
    }

    private fun setupConfiguration() {
        // Resource booleans can resolve differently per configuration, which is why
        // onConfigurationChanged calls this again.
        val isHideNavigationCta = resources.getBoolean(R.bool.activation_hide_dot_indicator_cta)
            && !context.isFontScaleEnabled
            && !context.isScreenReaderOn()

        dotIndicator.hideNavigationCta = isHideNavigationCta
    }

    private fun updateContentDescription() {
        // The position is one-based for speech; currentItem 0 out of 3 pages yields "1" and "3".
        val position = (pagerView.currentItem + 1).toString()
        val count = pagerAdapter.itemCount.toString()

        val navRightContentDescription = context.getString(
            R.string.accessibility_dot_indicator_navigate_next_page,
            position, count
        )
        dotIndicator.setNavRightContentDescription(navRightContentDescription)

        val navLeftContentDescription = context.getString(
            R.string.accessibility_dot_indicator_navigate_previous_page,
            position, count
        )
        dotIndicator.setNavLeftContentDescription(navLeftContentDescription)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        setupConfiguration()
    }

    fun setContent(content: ActivationPagerContent) {
        pagerAdapter.apply {
            this.content = content
            notifyDataSetChanged()
        }
        // Visibility has to be set after notifyDataSetChanged so that itemCount reflects the new
        // content; descriptions are refreshed here because no page change may follow.
        dotIndicator.visibility = if (pagerAdapter.itemCount > 1) VISIBLE else INVISIBLE
        dotIndicator.setupWithViewPager(dotIndicatorAdapter)
        updateContentDescription()
    }

    fun setListener(owner: LifecycleOwner, block: Listener?) {
        owner.lifecycle.onDestroyed {
            // Clears the listener only if it is still this block, so a newer listener set later is
            // not wiped when an older owner is destroyed.
            if (listener == block) {
                listener = null
            }
        }

        this.listener = block
    }

    interface Listener {
        fun onPageChanged(position: Int, isLastPage: Boolean)
    }
}
