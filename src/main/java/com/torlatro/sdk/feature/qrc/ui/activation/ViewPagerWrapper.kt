/*
 * Keeps a classic ViewPager in step with a ViewPager2 so a pager indicator can follow it. The
 * inner PagerAdapter takes its page count from the RecyclerView adapter and makes blank views
 * only. Two listeners copy each page selection across, one in each direction.
 */
package com.torlatro.sdk.feature.qrc.ui.activation

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.widget.ViewPager2

/**
 * Presents a ViewPager2 as a ViewPager, for the pager indicator: it has as many (empty) pages as
 * the ViewPager2's adapter has items, and the two keep the same current page.
 */
internal class ViewPagerWrapper(
    private val pager: ViewPager2,
    private val items: RecyclerView.Adapter<*>,
) : ViewPager(pager.context) {

    init {
        // Pages are plain empty Views, matched by identity, since only the count and the current
        // position matter here.
        adapter = object : PagerAdapter() {
            override fun getCount(): Int = items.itemCount

            override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

            override fun instantiateItem(container: ViewGroup, position: Int): Any =
                View(container.context).also { container.addView(it) }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                container.removeView(obj as View)
            }
        }
        // A whole-set change in the RecyclerView adapter refreshes the page count.
        items.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                adapter?.notifyDataSetChanged()
            }
        })
        // Each listener acts only when the positions differ. The call it makes triggers the other
        // listener, which then finds them equal and stops, so selection does not bounce back and
        // forth.
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                if (currentItem != position) setCurrentItem(position, true)
            }
        })
        addOnPageChangeListener(object : SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                if (pager.currentItem != position) pager.currentItem = position
            }
        })
    }
}
