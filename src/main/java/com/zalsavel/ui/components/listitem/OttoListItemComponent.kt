/*
 * Builds a configurable list row from the component_list_item layout, inflated into this
 * ConstraintLayout: a leading icon and text, a leading and a trailing column each with a primary
 * and a secondary row, and a trailing icon. Styled XML attributes are read once into an
 * OttoListItemComponentAttributes object. That object also holds the current type, horizontal mode
 * and leading alignment as setters change them. Content setters switch each view and its
 * containers visible or gone, and the row setters then call resetUIAlignment to rebuild vertical
 * constraints from what is visible. Every layout change clones the current constraints into a
 * ConstraintSet, edits them and applies them back.
 */
package com.zalsavel.ui.components.listitem

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.annotation.StyleRes
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.ConstraintSet.BOTTOM
import androidx.constraintlayout.widget.ConstraintSet.PARENT_ID
import androidx.constraintlayout.widget.ConstraintSet.TOP
import androidx.core.widget.ImageViewCompat
import androidx.core.widget.TextViewCompat
import com.zalsavel.ui.extentions.setSelectableItemBackground
import com.zalsavel.ui.extentions.setVisibilityVisibleOrGone
import com.torlatro.sdk.R

class OttoListItemComponent @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Assigned in init by initAttributes; resetUIAlignment and setTrailingIconDrawable read it
     * later, and the type, mode and alignment setters overwrite its fields.
     */
    private lateinit var componentAttributes: OttoListItemComponentAttributes

    /**
     * Each custom view stays null until its custom-layout setter runs with a non-zero layout;
     * while non-null, the matching text setter keeps its row container visible even with empty
     * text.
     */
    var leadingPrimaryCustomView: View? = null
    var leadingSecondaryCustomView: View? = null
    var trailingPrimaryCustomView: View? = null
    var trailingSecondaryCustomView: View? = null

    /**
     * Order matters: initUI reads componentAttributes, so attributes come first, and every view
     * getter looks up its view by id, so the layout must be inflated before initUI.
     */
    init {
        initAttributes(attrs)
        inflateView(context)
        initUI()
    }

    private fun inflateView(context: Context) {
        // Attaches the layout directly under this view, so its children become children of this
        // ConstraintLayout and their ids can be used in ConstraintSet calls.
        inflate(context, R.layout.component_list_item, this)
    }

    private fun initAttributes(attrs: AttributeSet?) {
        // Resolves the XML attributes against the OttoListItemComponent styleable and hands the
        // TypedArray to OttoListItemComponentAttributes.
        val typedArray =
            context.obtainStyledAttributes(attrs, R.styleable.OttoListItemComponent)
        componentAttributes = OttoListItemComponentAttributes(typedArray)
    }

    /**
     * Sends every stored attribute through the public setters, so XML and code share one path. The
     * type is set first because setTrailingIconDrawable shows an icon only for INTERACTIVE rows.
     * In each row the text setter runs before the custom-layout setter, so it sees no custom view
     * yet. The custom-layout setter then forces the row visible if a layout was given. Content
     * descriptions come last, ending with the group description, which makes the row focusable.
     */
    private fun initUI() {
        setListItemType(componentAttributes.listItemType)
        setAllDuplicateParentStates(componentAttributes.isAllDuplicatedParentStates)
        setListItemHorizontalMode(
            componentAttributes.listItemHorizontalMode,
            componentAttributes.leadingHorizontalWeight
        )
        setLeadingIconSize(componentAttributes.listItemLeadingIconSize)
        setLeadingContainerAlignment(componentAttributes.listItemLeadingContainerAlignment)

        setLeadingIconDrawable(componentAttributes.leadingIconDrawableResId)
        setLeadingIconTint(componentAttributes.leadingIconDrawableTintResColor)

        setLeadingText(componentAttributes.leadingText)
        setLeadingTextColor(componentAttributes.leadingTextResColor)

        setLeadingPrimaryText(componentAttributes.leadingPrimaryText)
        setLeadingPrimaryTexAppearance(componentAttributes.leadingPrimaryTextAppearance)
        setLeadingPrimaryTextColor(componentAttributes.leadingPrimaryTextResColor)
        setLeadingPrimaryCustomLayout(componentAttributes.leadingPrimaryCustomLayout)

        setLeadingSecondaryText(componentAttributes.leadingSecondaryText)
        setLeadingSecondaryTexAppearance(componentAttributes.leadingSecondaryTextAppearance)
        setLeadingSecondaryTextColor(componentAttributes.leadingSecondaryTextResColor)
        setLeadingSecondaryCustomLayout(componentAttributes.leadingSecondaryCustomLayout)

        setTrailingPrimaryText(componentAttributes.trailingPrimaryText)
        setTrailingPrimaryTexAppearance(componentAttributes.trailingPrimaryTextAppearance)
        setTrailingPrimaryTextColor(componentAttributes.trailingPrimaryTextResColor)
        setTrailingPrimaryCustomLayout(componentAttributes.trailingPrimaryCustomLayout)

        setTrailingSecondaryText(componentAttributes.trailingSecondaryText)
        setTrailingSecondaryTexAppearance(componentAttributes.trailingSecondaryTextAppearance)
        setTrailingSecondaryTextColor(componentAttributes.trailingSecondaryTextResColor)
        setTrailingSecondaryCustomLayout(componentAttributes.trailingSecondaryCustomLayout)

        setTrailingIconDrawable(componentAttributes.trailingIconDrawableResId)
        setTrailingIconTint(componentAttributes.trailingIconDrawableTintResColor)

        setLeadingIconContentDescription(componentAttributes.leadingIconContentDescription)
        setLeadingTextContentDescription(componentAttributes.leadingTextContentDescription)
        setLeadingPrimaryTextContentDescription(componentAttributes.leadingPrimaryTextContentDescription)
        setLeadingSecondaryTextContentDescription(componentAttributes.leadingSecondaryTextContentDescription)
        setTrailingPrimaryTextContentDescription(componentAttributes.trailingPrimaryTextContentDescription)
        setTrailingSecondaryTextContentDescription(componentAttributes.trailingSecondaryTextContentDescription)
        setTrailingIconContentDescription(componentAttributes.trailingIconContentDescription)
        setGroupContentDescription(componentAttributes.listItemGroupContentDescription)
    }

    /**
     * Reports whether either side shows both a primary row and a visible secondary row.
     * resetUIAlignment uses the result to decide
     * how to constrain the containers vertically.
     */
    private fun isDoubleRows(): Boolean {
        // Example: a visible leading primary and secondary row gives true even when the trailing
        // column shows a single row.
        val isLeadingDouble =
            leadingPrimaryContainer.visibility == View.VISIBLE && leadingSecondaryContainer.visibility == View.VISIBLE
        val isTrailingDouble =
            trailingPrimaryContainer.visibility == View.VISIBLE && trailingSecondaryContainer.visibility == View.VISIBLE

        return isLeadingDouble || isTrailingDouble
    }

    /**
     * Read back from componentAttributes, so these report the last value passed to
     * setListItemHorizontalMode or setListItemType, not only the XML value.
     */
    val listItemHorizontalMode: ListItemHorizontalModes
        get() = componentAttributes.listItemHorizontalMode

    val listItemType: ListItemTypes
        get() = componentAttributes.listItemType

    /**
     * Each view getter runs findViewById on every access instead of caching, so it works only
     * after inflateView has run in init.
     */
    val leadingContainer: View
        get() = this.findViewById(R.id.list_item_leading_container)

    val leadingPrimaryContainer: LinearLayoutCompat
        get() = this.findViewById(R.id.list_item_leading_primary_container)

    val leadingSecondaryContainer: LinearLayoutCompat
        get() = this.findViewById(R.id.list_item_leading_secondary_container)

    val leadingPrimarySecondaryContainer: ConstraintLayout
        get() = this.findViewById(R.id.list_item_leading_primary_secondary_container)

    val leadingIconView: ImageView
        get() = this.findViewById(R.id.list_item_leading_icon_imageview)

    val leadingTextView: TextView
        get() = this.findViewById(R.id.list_item_leading_text_textview)

    val leadingPrimaryTextView: TextView
        get() = this.findViewById(R.id.list_item_leading_primary_text_textview)

    val leadingSecondaryTextView: TextView
        get() = this.findViewById(R.id.list_item_leading_secondary_text_textview)

    val trailingPrimaryContainer: LinearLayoutCompat
        get() = this.findViewById(R.id.list_item_trailing_primary_container)

    val trailingSecondaryContainer: LinearLayoutCompat
        get() = this.findViewById(R.id.list_item_trailing_secondary_container)

    val trailingPrimarySecondaryContainer: View
        get() = this.findViewById(R.id.list_item_trailing_primary_secondary_container)

    val trailingIconView: ImageView
        get() = this.findViewById(R.id.list_item_trailing_icon_imageview)

    val trailingPrimaryTextView: TextView
        get() = this.findViewById(R.id.list_item_trailing_primary_text_textview)

    val trailingSecondaryTextView: TextView
        get() = this.findViewById(R.id.list_item_trailing_secondary_text_textview)

    /**
     * Rebuilds vertical constraints from the current visibility. It first reapplies the stored
     * leading alignment through setLeadingContainerAlignment, which applies its own ConstraintSet.
     * Only then does it clone, so the edits below start from that result.
     */
    fun resetUIAlignment() {
        val shouldCenterLeadingIcon = isDoubleRows()
        // Only whether the trailing column is visible matters here, not how many of its rows are
        // shown.
        val shouldCenterTrailingIcon = trailingPrimarySecondaryContainer.visibility == VISIBLE

        setLeadingContainerAlignment(componentAttributes.listItemLeadingContainerAlignment)
        val constraintSet = ConstraintSet()
        constraintSet.clone(this)

        // Two rows on either side: the bottom constraints of both columns are dropped, so they no
        // longer reach the parent bottom and keep only their other vertical constraints.
        if (shouldCenterLeadingIcon) {
            constraintSet.clear(R.id.list_item_leading_primary_secondary_container, BOTTOM)
            constraintSet.clear(R.id.list_item_trailing_primary_secondary_container, BOTTOM)
        } else {
            // One row or none: the leading container is pinned to both parent edges, replacing a
            // TOP or BOTTOM alignment just applied, and the leading column is pinned to the parent
            // bottom.
            constraintSet.connect(
                R.id.list_item_leading_container,
                TOP,
                PARENT_ID,
                TOP
            )
            constraintSet.connect(
                R.id.list_item_leading_container,
                BOTTOM,
                PARENT_ID,
                BOTTOM
            )
            constraintSet.connect(
                R.id.list_item_leading_primary_secondary_container,
                BOTTOM,
                PARENT_ID,
                BOTTOM
            )
        }

        // Example: two leading rows with a visible trailing column clears the trailing icon's
        // bottom. Two leading rows with the trailing column gone take the else branch, which pins
        // both the trailing column and the icon to the parent bottom.
        if (shouldCenterLeadingIcon && shouldCenterTrailingIcon) {
            constraintSet.clear(R.id.list_item_trailing_icon_imageview, BOTTOM)
        } else {
            constraintSet.connect(
                R.id.list_item_trailing_primary_secondary_container,
                BOTTOM,
                PARENT_ID,
                BOTTOM
            )
            constraintSet.connect(
                R.id.list_item_trailing_icon_imageview,
                BOTTOM,
                PARENT_ID,
                BOTTOM
            )
        }

        // Commits the edited constraints to the children of this view.
        constraintSet.applyTo(this)
    }

    /**
     * With the flag true, each listed view takes its drawable state, such as pressed, from its
     * parent instead of from itself, so state-based colors follow touches on the whole row.
     */
    fun setAllDuplicateParentStates(isDuplicateParentStates: Boolean) {
        leadingPrimaryContainer.isDuplicateParentStateEnabled = isDuplicateParentStates
        leadingContainer.isDuplicateParentStateEnabled = isDuplicateParentStates
        leadingSecondaryContainer.isDuplicateParentStateEnabled = isDuplicateParentStates
        leadingSecondaryContainer.isDuplicateParentStateEnabled = isDuplicateParentStates
        leadingPrimarySecondaryContainer.isDuplicateParentStateEnabled =
            isDuplicateParentStates
        leadingPrimaryTextView.isDuplicateParentStateEnabled = isDuplicateParentStates
        leadingSecondaryTextView.isDuplicateParentStateEnabled = isDuplicateParentStates
        leadingIconView.isDuplicateParentStateEnabled = isDuplicateParentStates
        trailingPrimaryContainer.isDuplicateParentStateEnabled = isDuplicateParentStates
        trailingSecondaryContainer.isDuplicateParentStateEnabled = isDuplicateParentStates
        trailingSecondaryContainer.isDuplicateParentStateEnabled = isDuplicateParentStates
        trailingPrimarySecondaryContainer.isDuplicateParentStateEnabled =
            isDuplicateParentStates
        trailingPrimaryTextView.isDuplicateParentStateEnabled = isDuplicateParentStates
        trailingSecondaryTextView.isDuplicateParentStateEnabled = isDuplicateParentStates
        trailingIconView.isDuplicateParentStateEnabled = isDuplicateParentStates
    }

    /**
     * Resets both column containers to AUTO accessibility importance and makes the row focusable.
     * Null or empty input leaves any existing description on the row unchanged, though
     * focusability is still turned on.
     */
    fun setGroupContentDescription(contentDescription: String?) {
        leadingPrimarySecondaryContainer.importantForAccessibility =
            View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
        trailingPrimarySecondaryContainer.importantForAccessibility =
            View.IMPORTANT_FOR_ACCESSIBILITY_AUTO

        isFocusable = true
        if (!contentDescription.isNullOrEmpty()) {
            setContentDescription(contentDescription)
        }
    }

    /**
     * Stores the alignment so resetUIAlignment can reapply it. Both vertical constraints of the
     * leading container are then cleared before reconnecting: TOP pins only the top, BOTTOM only
     * the bottom, and CENTER pins both edges, which centers it. A value without a branch leaves it
     * with no vertical constraint.
     */
    fun setLeadingContainerAlignment(type: ListItemLeadingContainerAlignment) {
        componentAttributes.listItemLeadingContainerAlignment = type
        val constraintSet = ConstraintSet()
        constraintSet.clone(this)

        constraintSet.clear(R.id.list_item_leading_container, TOP)
        constraintSet.clear(R.id.list_item_leading_container, BOTTOM)
        when (type) {
            ListItemLeadingContainerAlignment.TOP -> {
                constraintSet.connect(
                    R.id.list_item_leading_container,
                    TOP,
                    PARENT_ID,
                    TOP
                )
            }
            ListItemLeadingContainerAlignment.CENTER -> {
                constraintSet.connect(
                    R.id.list_item_leading_container,
                    TOP,
                    PARENT_ID,
                    TOP
                )
                constraintSet.connect(
                    R.id.list_item_leading_container,
                    BOTTOM,
                    PARENT_ID,
                    BOTTOM
                )
            }
            ListItemLeadingContainerAlignment.BOTTOM -> {
                constraintSet.connect(
                    R.id.list_item_leading_container,
                    BOTTOM,
                    PARENT_ID,
                    BOTTOM
                )
            }
            else -> {
                // Do nothing
            }
        }

        constraintSet.applyTo(this)
    }

    fun setLeadingIconContentDescription(contentDescription: String?) {
        leadingIconView.contentDescription = contentDescription
    }

    /**
     * An id of 0 means no icon: the icon view is hidden, and the leading container stays visible
     * only if the leading text is non-empty. Example: id 0 with leading text kept shows the
     * container; id 0 with empty text hides it.
     */
    fun setLeadingIconDrawable(drawableResId: Int) {
        leadingIconView.setImageResource(drawableResId)

        leadingIconView.setVisibilityVisibleOrGone(drawableResId != 0)
        leadingContainer.setVisibilityVisibleOrGone(
            drawableResId != 0 || !leadingTextView.text.isNullOrEmpty()
        )
    }

    /**
     * Maps the size to a dimension resource and writes it into the icon's existing layout params
     * as both width and height, so the icon is square.
     */
    fun setLeadingIconSize(type: ListItemIconSize) {
        val iconSizePixelSize = when (type) {
            ListItemIconSize.SMALL -> resources.getDimensionPixelSize(R.dimen.icon_size_small)
            ListItemIconSize.MEDIUM -> resources.getDimensionPixelSize(R.dimen.grid_3x)
            ListItemIconSize.LARGE -> resources.getDimensionPixelSize(R.dimen.grid_5x)
        }
        leadingIconView.layoutParams.width = iconSizePixelSize
        leadingIconView.layoutParams.height = iconSizePixelSize
    }

    /**
     * A value of 0 is taken as unset and leaves the current tint in place.
     */
    fun setLeadingIconTint(@ColorInt drawableTintResColor: Int) {
        if (drawableTintResColor != 0) {
            ImageViewCompat.setImageTintList(leadingIconView, ColorStateList.valueOf(drawableTintResColor))
        }
    }

    /**
     * Null or 0 does nothing. Otherwise the layout is inflated and attached to the leading primary
     * row, and the child at index 1 is stored as leadingPrimaryCustomView. The row and column are
     * made visible before alignment is recomputed. Each call appends another inflated child.
     */
    fun setLeadingPrimaryCustomLayout(@LayoutRes customLayout: Int?) {
        if (customLayout != null && customLayout != 0) {
            LayoutInflater.from(context).inflate(customLayout, leadingPrimaryContainer)
            leadingPrimaryCustomView = leadingPrimaryContainer.getChildAt(1)
            leadingPrimaryContainer.setVisibilityVisibleOrGone(true)
            leadingPrimarySecondaryContainer.setVisibilityVisibleOrGone(true)
            resetUIAlignment()
        }
    }

    /**
     * Null keeps the current appearance. An appearance can set a text color, so initUI applies the
     * color setter after it.
     */
    fun setLeadingPrimaryTexAppearance(@StyleRes textAppearance: Int?) {
        if (textAppearance != null) {
            TextViewCompat.setTextAppearance(leadingPrimaryTextView, textAppearance)
        }
    }

    /**
     * The text view is visible only for non-empty text. The row container stays visible while a
     * custom view exists, and the column is visible if either row is. Example: empty primary text
     * beside a visible secondary row hides the primary row but keeps the column, so
     * resetUIAlignment then sees a single row.
     */
    fun setLeadingPrimaryText(text: String?) {
        leadingPrimaryTextView.text = text
        leadingPrimaryTextView.setVisibilityVisibleOrGone(!text.isNullOrEmpty())
        leadingPrimaryContainer.setVisibilityVisibleOrGone(!text.isNullOrEmpty() || leadingPrimaryCustomView != null)
        leadingPrimarySecondaryContainer.setVisibilityVisibleOrGone(leadingPrimaryContainer.visibility == VISIBLE || leadingSecondaryContainer.visibility == VISIBLE)
        resetUIAlignment()
    }

    /**
     * 0 is ignored, as with the tint setters.
     */
    fun setLeadingPrimaryTextColor(@ColorInt textColor: Int) {
        if (textColor != 0) {
            leadingPrimaryTextView.setTextColor(textColor)
        }
    }

    fun setLeadingPrimaryTextContentDescription(contentDescription: String?) {
        leadingPrimaryTextView.contentDescription = contentDescription
    }

    /**
     * Same flow as setLeadingPrimaryCustomLayout for the secondary row, again storing the child at
     * index 1.
     */
    fun setLeadingSecondaryCustomLayout(@LayoutRes customLayout: Int?) {
        if (customLayout != null && customLayout != 0) {
            LayoutInflater.from(context).inflate(customLayout, leadingSecondaryContainer)
            leadingSecondaryCustomView = leadingSecondaryContainer.getChildAt(1)
            leadingSecondaryContainer.setVisibilityVisibleOrGone(true)
            leadingPrimarySecondaryContainer.setVisibilityVisibleOrGone(true)
            resetUIAlignment()
        }
    }

    fun setLeadingSecondaryTexAppearance(@StyleRes textAppearance: Int?) {
        if (textAppearance != null) {
            TextViewCompat.setTextAppearance(leadingSecondaryTextView, textAppearance)
        }
    }

    /**
     * Mirrors setLeadingPrimaryText. The column check reads both row containers, so the final
     * column visibility does not depend on which text setter runs last.
     */
    fun setLeadingSecondaryText(text: String?) {
        leadingSecondaryTextView.text = text
        leadingSecondaryTextView.setVisibilityVisibleOrGone(!text.isNullOrEmpty())
        leadingSecondaryContainer.setVisibilityVisibleOrGone(!text.isNullOrEmpty() || leadingSecondaryCustomView != null)
        leadingPrimarySecondaryContainer.setVisibilityVisibleOrGone(leadingPrimaryContainer.visibility == VISIBLE || leadingSecondaryContainer.visibility == VISIBLE)
        resetUIAlignment()
    }

    fun setLeadingSecondaryTextColor(@ColorInt textColor: Int) {
        if (textColor != 0) {
            leadingSecondaryTextView.setTextColor(textColor)
        }
    }

    fun setLeadingSecondaryTextContentDescription(contentDescription: String?) {
        leadingSecondaryTextView.contentDescription = contentDescription
    }

    /**
     * Unlike the row setters, this does not call resetUIAlignment. The container also stays
     * visible while the icon is visible, which is why initUI sets the icon before this text.
     */
    fun setLeadingText(text: String?) {
        leadingTextView.text = text
        leadingTextView.setVisibilityVisibleOrGone(!text.isNullOrEmpty())
        leadingContainer.setVisibilityVisibleOrGone(!text.isNullOrEmpty() || leadingIconView.visibility == VISIBLE)
    }

    fun setLeadingTextColor(@ColorInt textColor: Int) {
        if (textColor != 0) {
            leadingTextView.setTextColor(textColor)
        }
    }

    fun setLeadingTextContentDescription(contentDescription: String?) {
        leadingTextView.contentDescription = contentDescription
    }

    /**
     * Splits the width between the two columns through ConstraintSet horizontal weights, which
     * share space in proportion. DEFAULT gives 6.2 to 3.8, about 62% and 38%, and AVERAGE splits
     * evenly. FLEXIBLE gives the leading column the passed weight and the trailing column 10 minus
     * it: 7 gives 70% and 30%, and the default 0 gives the leading column nothing.
     */
    fun setListItemHorizontalMode(
        listItemHorizontalMode: ListItemHorizontalModes,
        leadingHorizontalWeight: Float = 0.0f
    ) {
        // Stored before the switch, so a mode without a branch still changes what
        // listItemHorizontalMode reports, while the weights stay untouched.
        componentAttributes.listItemHorizontalMode = listItemHorizontalMode
        val constraintSet = ConstraintSet()
        constraintSet.clone(this)
        when (listItemHorizontalMode) {
            ListItemHorizontalModes.DEFAULT -> {
                constraintSet.setHorizontalWeight(
                    R.id.list_item_leading_primary_secondary_container,
                    6.2f
                )
                constraintSet.setHorizontalWeight(
                    R.id.list_item_trailing_primary_secondary_container,
                    3.8f
                )
            }
            ListItemHorizontalModes.AVERAGE -> {
                constraintSet.setHorizontalWeight(
                    R.id.list_item_leading_primary_secondary_container,
                    5.0f
                )
                constraintSet.setHorizontalWeight(
                    R.id.list_item_trailing_primary_secondary_container,
                    5.0f
                )
            }
            ListItemHorizontalModes.FLEXIBLE -> {
                constraintSet.setHorizontalWeight(
                    R.id.list_item_leading_primary_secondary_container,
                    leadingHorizontalWeight
                )
                constraintSet.setHorizontalWeight(
                    R.id.list_item_trailing_primary_secondary_container,
                    10 - leadingHorizontalWeight
                )
            }
            else -> {
                // Do nothing
            }
        }
        constraintSet.applyTo(this)
    }

    /**
     * STATIC rows get a grid_6x minimum height, grid_2x side padding and grid_1p5x vertical
     * padding. INTERACTIVE rows get a grid_8x minimum height, grid_2x on every side and a
     * selectable item background. The type is stored first so setTrailingIconDrawable sees it.
     */
    fun setListItemType(listItemType: ListItemTypes) {
        componentAttributes.listItemType = listItemType

        val horizontalPadding = resources.getDimensionPixelSize(R.dimen.grid_2x)
        val verticalPadding = resources.getDimensionPixelSize(R.dimen.grid_1p5x)
        // Resolves to the same dimension as horizontalPadding.
        val constantPadding = resources.getDimensionPixelSize(R.dimen.grid_2x)

        when (listItemType) {
            ListItemTypes.STATIC -> {
                minHeight = resources.getDimensionPixelSize(R.dimen.grid_6x)
                setPadding(
                    horizontalPadding,
                    verticalPadding,
                    horizontalPadding,
                    verticalPadding
                )
            }
            ListItemTypes.INTERACTIVE -> {
                minHeight = resources.getDimensionPixelSize(R.dimen.grid_8x)
                setPadding(
                    constantPadding,
                    constantPadding,
                    constantPadding,
                    constantPadding
                )
                // The STATIC branch never resets the background, so a row switched from
                // INTERACTIVE to STATIC keeps this one.
                setSelectableItemBackground()
            }
            else -> {
                // Do nothing
            }
        }
    }

    fun setTrailingIconContentDescription(contentDescription: String?) {
        trailingIconView.contentDescription = contentDescription
    }

    /**
     * Only an INTERACTIVE row with a non-zero id shows an icon, then alignment is recomputed. Any
     * other call leaves the icon view as it was, including visible if it was shown before.
     */
    fun setTrailingIconDrawable(@DrawableRes drawableResId: Int) {
        if (componentAttributes.listItemType == ListItemTypes.INTERACTIVE && drawableResId != 0) {
            trailingIconView.setImageResource(drawableResId)
            trailingIconView.setVisibilityVisibleOrGone(true)
            resetUIAlignment()
        }
    }

    /**
     * 0 is ignored, keeping the current tint.
     */
    fun setTrailingIconTint(@ColorInt drawableTintColorResColor: Int) {
        if (drawableTintColorResColor != 0) {
            ImageViewCompat.setImageTintList(
                trailingIconView,
                ColorStateList.valueOf(
                    drawableTintColorResColor
                )
            )
        }
    }

    /**
     * The custom view is taken as the last child, which is the root the inflater just appended to
     * the trailing primary row.
     */
    fun setTrailingPrimaryCustomLayout(@LayoutRes customLayout: Int?) {
        if (customLayout != null && customLayout != 0) {
            LayoutInflater.from(context).inflate(customLayout, trailingPrimaryContainer)
            trailingPrimaryCustomView = trailingPrimaryContainer.getChildAt(trailingPrimaryContainer.childCount - 1)
            trailingPrimaryContainer.setVisibilityVisibleOrGone(true)
            trailingPrimarySecondaryContainer.setVisibilityVisibleOrGone(true)
            resetUIAlignment()
        }
    }

    fun setTrailingPrimaryTexAppearance(@StyleRes textAppearance: Int?) {
        if (textAppearance != null) {
            TextViewCompat.setTextAppearance(trailingPrimaryTextView, textAppearance)
        }
    }

    /**
     * Same visibility rules as the leading text setters, applied to the trailing column. When the
     * whole trailing column ends up gone, resetUIAlignment pins the trailing icon to the parent
     * bottom.
     */
    fun setTrailingPrimaryText(text: String?) {
        trailingPrimaryTextView.text = text
        trailingPrimaryTextView.setVisibilityVisibleOrGone(!text.isNullOrEmpty())
        trailingPrimaryContainer.setVisibilityVisibleOrGone(!text.isNullOrEmpty() || trailingPrimaryCustomView != null)
        trailingPrimarySecondaryContainer.setVisibilityVisibleOrGone(trailingPrimaryContainer.visibility == VISIBLE || trailingSecondaryContainer.visibility == VISIBLE)
        resetUIAlignment()
    }

    fun setTrailingPrimaryTextColor(@ColorInt textColor: Int) {
        if (textColor != 0) {
            trailingPrimaryTextView.setTextColor(textColor)
        }
    }

    fun setTrailingPrimaryTextContentDescription(contentDescription: String?) {
        trailingPrimaryTextView.contentDescription = contentDescription
    }

    /**
     * Same flow as setTrailingPrimaryCustomLayout for the trailing secondary row, storing its last
     * child.
     */
    fun setTrailingSecondaryCustomLayout(@LayoutRes customLayout: Int?) {
        if (customLayout != null && customLayout != 0) {
            LayoutInflater.from(context).inflate(customLayout, trailingSecondaryContainer)
            trailingSecondaryCustomView = trailingSecondaryContainer.getChildAt(trailingSecondaryContainer.childCount - 1)
            trailingSecondaryContainer.setVisibilityVisibleOrGone(true)
            trailingPrimarySecondaryContainer.setVisibilityVisibleOrGone(true)
            resetUIAlignment()
        }
    }

    fun setTrailingSecondaryTexAppearance(@StyleRes textAppearance: Int?) {
        if (textAppearance != null) {
            TextViewCompat.setTextAppearance(trailingSecondaryTextView, textAppearance)
        }
    }

    /**
     * Mirrors setTrailingPrimaryText for the secondary row.
     */
    fun setTrailingSecondaryText(text: String?) {
        trailingSecondaryTextView.text = text
        trailingSecondaryTextView.setVisibilityVisibleOrGone(!text.isNullOrEmpty())
        trailingSecondaryContainer.setVisibilityVisibleOrGone(!text.isNullOrEmpty() || trailingSecondaryCustomView != null)
        trailingPrimarySecondaryContainer.setVisibilityVisibleOrGone(trailingPrimaryContainer.visibility == VISIBLE || trailingSecondaryContainer.visibility == VISIBLE)
        resetUIAlignment()
    }

    fun setTrailingSecondaryTextColor(@ColorInt textColor: Int) {
        if (textColor != 0) {
            trailingSecondaryTextView.setTextColor(textColor)
        }
    }

    fun setTrailingSecondaryTextContentDescription(contentDescription: String?) {
        trailingSecondaryTextView.contentDescription = contentDescription
    }

    /**
     * ColorStateList overloads ignore null. A non-null list lets the text color follow the
     * drawable state that setAllDuplicateParentStates passes down from the row.
     */
    fun setLeadingPrimaryTextColor(textColor: ColorStateList?) {
        if (textColor != null) {
            leadingPrimaryTextView.setTextColor(textColor)
        }
    }

    fun setLeadingSecondaryTextColor(textColor: ColorStateList?) {
        if (textColor != null) {
            leadingSecondaryTextView.setTextColor(textColor)
        }
    }

    fun setLeadingTextColor(textColor: ColorStateList?) {
        if (textColor != null) {
            leadingTextView.setTextColor(textColor)
        }
    }

    fun setTrailingPrimaryTextColor(textColor: ColorStateList?) {
        if (textColor != null) {
            trailingPrimaryTextView.setTextColor(textColor)
        }
    }

    fun setTrailingSecondaryTextColor(textColor: ColorStateList?) {
        if (textColor != null) {
            trailingSecondaryTextView.setTextColor(textColor)
        }
    }

    /**
     * Null plays the role of id 0 in the resource overload: the icon is hidden and the leading
     * container stays only if leading text exists.
     */
    fun setLeadingIconDrawable(drawable: Drawable?) {
        leadingIconView.setImageDrawable(drawable)
        leadingIconView.setVisibilityVisibleOrGone(drawable != null)
        leadingContainer.setVisibilityVisibleOrGone(drawable != null || !leadingTextView.text.isNullOrEmpty())
    }

    /**
     * Null keeps the current tint.
     */
    fun setLeadingIconTint(drawableTintColor: ColorStateList?) {
        if (drawableTintColor != null) {
            ImageViewCompat.setImageTintList(leadingIconView, drawableTintColor)
        }
    }

    /**
     * Same gate as the resource overload: a null drawable or a non-INTERACTIVE row leaves the
     * trailing icon untouched.
     */
    fun setTrailingIconDrawable(drawable: Drawable?) {
        if (componentAttributes.listItemType == ListItemTypes.INTERACTIVE && drawable != null) {
            trailingIconView.setImageDrawable(drawable)
            trailingIconView.setVisibilityVisibleOrGone(true)
            resetUIAlignment()
        }
    }
}
