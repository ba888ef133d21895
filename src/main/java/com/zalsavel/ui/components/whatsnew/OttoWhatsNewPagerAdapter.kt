/*
 * Builds and manages the pages of a ViewPager, one page per OttoWhatsNewItem. instantiateItem
 * calls getView, which inflates pager_item_whats_new and takes a color style from the page
 * position. getView then fills in the texts, the layered background, the CTA look for the item's
 * ctaType, and the click and accessibility settings, before the view is added to the pager. The
 * view itself is the page key, so isViewFromObject and destroyItem work on that same object.
 * isLargeScreen switches between a sheet-style page (subtitle, close button and indicator shown)
 * and an inset card on an elevated background.
 */
package com.zalsavel.ui.components.whatsnew

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.zalsavel.ui.components.illustration.OttoIllustration
import com.zalsavel.ui.extentions.setAccessibleTouchTarget
import com.zalsavel.ui.extentions.setUnderline
import com.zalsavel.ui.extentions.setVisibilityVisibleOrGone
import com.torlatro.sdk.R

/**
 * The two content-description vars are read each time a page is built, so changing them affects
 * only pages created afterwards, not ones already in the pager.
 */
class OttoWhatsNewPagerAdapter(
    val context: Context,
    val items: List<OttoWhatsNewItem>,
    val subTitleText: String?,
    val pagerAdapterListener: OttoWhatsNewPagerAdapterListener,
    val isLargeScreen: Boolean = false,
    var pagerCloseBtnContentDescription: String? = null,
    var pagerSheetBehaviorIndicatorContentDescription: String? = null
) : PagerAdapter() {

    /**
     * Each callback gets the item of the page whose button was tapped. The close button is hidden
     * on large screens, so onCloseBtnClicked can only come from a small-screen page.
     */
    interface OttoWhatsNewPagerAdapterListener {
        fun onCloseBtnClicked(item: OttoWhatsNewItem)
        fun onCTABtnClicked(item: OttoWhatsNewItem)
    }

    /**
     * Pixel sizes read once at construction. grid2x is the large-screen card margin and the link
     * CTA's top margin; grid3x is the intent CTA's top margin.
     */
    private val grid2x = context.resources.getDimensionPixelSize(R.dimen.grid_2x)
    private val grid3x = context.resources.getDimensionPixelSize(R.dimen.grid_3x)

    /**
     * cornerRadii takes eight values, an x/y pair for each corner, so all four corners get the
     * same radius here.
     */
    private fun getBackgroundDrawable(cornerRadiusLarge: Float, backgroundColorRes: Int): Drawable {
        val backgroundDrawable = GradientDrawable()
        backgroundDrawable.shape = GradientDrawable.RECTANGLE
        backgroundDrawable.cornerRadii = floatArrayOf(
            cornerRadiusLarge,
            cornerRadiusLarge,
            cornerRadiusLarge,
            cornerRadiusLarge,
            cornerRadiusLarge,
            cornerRadiusLarge,
            cornerRadiusLarge,
            cornerRadiusLarge
        )
        backgroundDrawable.setColor(ResourcesCompat.getColor(context.resources, backgroundColorRes, context.theme))

        return backgroundDrawable
    }

    /**
     * Styles cycle with position: with four styles, position 5 gives 5 % 4 = 1, which is LILAC.
     */
    private fun getPagerStyle(index: Int): OttoWhatsNewStyles {
        return OttoWhatsNewStyles.findByIndex(index)
    }

    /**
     * items[position] throws for a position outside the list. The view is inflated with the pager
     * as parent but not attached, because instantiateItem adds it.
     */
    private fun getView(position: Int, pager: ViewPager): View {
        val item = items[position]

        val view = LayoutInflater.from(pager.context).inflate(R.layout.pager_item_whats_new, pager, false)

        val pagerContainer = view.findViewById<ConstraintLayout>(R.id.pager_container)
        val pagerIllustration = view.findViewById<OttoIllustration>(R.id.pager_illustration)
        val pagerTitle = view.findViewById<TextView>(R.id.pager_title)
        val pagerSubTitle = view.findViewById<TextView>(R.id.pager_subtitle)
        val pagerDescription = view.findViewById<TextView>(R.id.pager_description)
        val pagerCTABtn = view.findViewById<Button>(R.id.pager_button_cta)
        val pagerCloseBtn = view.findViewById<ImageView>(R.id.pager_button_close)
        val pagerSheetBehaviorIndicator = view.findViewById<View>(R.id.pager_sheet_behavior_indicator)
        val pagerStyle = getPagerStyle(position)

        pagerContainer.background = setContentBackgroundDrawable(pagerStyle.cardColor)
        pagerIllustration.setImageAndStyle(item.illustrationImage, pagerStyle.illustrationStyles)
        pagerTitle.text = context.getString(item.titleTextResId)

        // The subtitle text is set only where the subtitle is shown. On large screens the
        // container's params must be LinearLayoutCompat.LayoutParams or the cast fails. It gets
        // grid2x on the sides and bottom and no top margin.
        if (!isLargeScreen) {
            pagerSubTitle.text = subTitleText
        } else {
            with(pagerContainer.layoutParams as LinearLayoutCompat.LayoutParams) {
                setMargins(grid2x, 0, grid2x, grid2x)
                pagerContainer.layoutParams = this
            }
        }

        pagerDescription.text = context.getString(item.descriptionTextResId)
        pagerSubTitle.setVisibilityVisibleOrGone(!isLargeScreen)
        pagerCloseBtn.setVisibilityVisibleOrGone(!isLargeScreen)
        pagerSheetBehaviorIndicator.setVisibilityVisibleOrGone(!isLargeScreen)

        // With None the button is hidden but still gets a click listener below. OpenUrl gives an
        // underlined link style with a grid2x top margin; OpenIntent gives a secondary button with
        // grid3x and no underline.
        when (item.ctaType) {
            is OttoWhatsNewItemActionType.None -> {
                pagerCTABtn.setVisibilityVisibleOrGone(false)
            }
            is OttoWhatsNewItemActionType.OpenUrl -> {
                pagerCTABtn.setVisibilityVisibleOrGone(true)
                setCTABtnStyle(
                    ctaBtn = pagerCTABtn,
                    topMargin = grid2x,
                    backgroundColorRes = R.drawable.button_link_selector,
                    textColorRes = R.color.text_link_primary_selector,
                    textResId = item.ctaTextResId,
                    isUnderline = true
                )
            }
            is OttoWhatsNewItemActionType.OpenIntent -> {
                pagerCTABtn.setVisibilityVisibleOrGone(true)
                setCTABtnStyle(
                    ctaBtn = pagerCTABtn,
                    topMargin = grid3x,
                    backgroundColorRes = R.drawable.button_secondary_selector_v2,
                    textColorRes = R.color.text_secondary_selector_v2,
                    textResId = item.ctaTextResId,
                    isUnderline = false
                )
            }
        }

        pagerCloseBtn.setOnClickListener {
            pagerAdapterListener.onCloseBtnClicked(item)
        }

        pagerCTABtn.setOnClickListener {
            pagerAdapterListener.onCTABtnClicked(item)
        }

        // An item's content descriptions replace the layout's only when their resource ids are
        // non-null. The close and indicator descriptions are assigned even when null.
        item.illustrationContentDescriptionResId?.let {
            pagerIllustration.contentDescription = context.getString(it)
        }

        pagerCloseBtn.contentDescription = pagerCloseBtnContentDescription
        pagerSheetBehaviorIndicator.contentDescription = pagerSheetBehaviorIndicatorContentDescription

        item.ctaContentDescriptionResId?.let {
            pagerCTABtn.contentDescription = context.getString(it)
        }

        return view
    }

    /**
     * backgroundColorRes is applied as a drawable resource, and textColorRes is resolved as a
     * color against the context theme.
     */
    private fun setCTABtnStyle(
        ctaBtn: Button,
        topMargin: Int,
        @DrawableRes backgroundColorRes: Int,
        @ColorRes textColorRes: Int,
        textResId: Int? = null,
        isUnderline: Boolean
    ) {
        // Only the top margin is replaced; start, end and bottom keep their current values.
        // Reassigning layoutParams makes the button apply them. The cast requires the button's
        // parent to be a ConstraintLayout.
        with(ctaBtn.layoutParams as ConstraintLayout.LayoutParams) {
            setMargins(marginStart, topMargin, marginEnd, bottomMargin)
            ctaBtn.layoutParams = this
        }

        ctaBtn.setBackgroundResource(backgroundColorRes)
        ctaBtn.setTextColor(ResourcesCompat.getColor(context.resources, textColorRes, context.theme))

        // A null textResId leaves whatever text the button already has.
        textResId?.let {
            ctaBtn.text = context.getString(it)
        }

        if (isUnderline) {
            ctaBtn.setUnderline()
        }

        ctaBtn.setAccessibleTouchTarget()
    }

    /**
     * The result is two layers with the same corner radius: a base of backgroundDefault
     * (backgroundDefaultElevated on large screens), then the style's card color drawn on top of
     * it.
     */
    private fun setContentBackgroundDrawable(backgroundColorRes: Int): Drawable {
        val cornerRadiusLarge = context.resources.getDimensionPixelSize(R.dimen.corner_radius_large).toFloat()
        val backgroundDrawable = getBackgroundDrawable(cornerRadiusLarge, R.color.backgroundDefault)
        val backgroundDrawableHighlight = if (isLargeScreen) {
            getBackgroundDrawable(cornerRadiusLarge, R.color.backgroundDefaultElevated)
        } else {
            backgroundDrawable
        }

        val pagerStyleColor = getBackgroundDrawable(cornerRadiusLarge, backgroundColorRes)

        return LayerDrawable(arrayOf(backgroundDrawableHighlight, pagerStyleColor))
    }

    override fun getCount(): Int {
        return items.size
    }

    /**
     * instantiateItem returns the page view itself as its key, so identity comparison is enough.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    override fun destroyItem(
        container: ViewGroup,
        position: Int,
        view: Any
    ) {
        container.removeView(view as View)
    }

    /**
     * The container must be the ViewPager; getView inflates against it so the page gets the
     * pager's layout params.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val pager = container as ViewPager
        val view = getView(position, pager)
        pager.addView(view)

        return view
    }
}
