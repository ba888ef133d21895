/*
 * Reads every list item attribute from the TypedArray once, in the constructor, and exposes the
 * results as properties. Callers must read values from this object, since the array cannot be used
 * after construction. Most properties are read-only, but the leading weight, horizontal mode,
 * leading container alignment and item type are var, so code can replace them after the layout
 * values are read.
 */
package com.zalsavel.ui.components.listitem

import android.content.res.TypedArray
import com.torlatro.sdk.R

/**
 * The layout attributes of a list item; the array is recycled once read. Colors read 0 and
 * drawables 0 when unset; text appearances and custom layouts read null.
 */
class OttoListItemComponentAttributes(typedArray: TypedArray) {

    /**
     * Texts and content descriptions are each null when the layout omits the attribute, since
     * TypedArray.getString returns null for an undefined attribute.
     */
    val leadingIconContentDescription: String?
    val leadingPrimaryText: String?
    val leadingPrimaryTextContentDescription: String?
    val leadingSecondaryText: String?
    val leadingSecondaryTextContentDescription: String?
    val leadingText: String?
    val leadingTextContentDescription: String?
    val listItemGroupContentDescription: String?
    val trailingIconContentDescription: String?
    val trailingPrimaryText: String?
    val trailingPrimaryTextContentDescription: String?
    val trailingSecondaryText: String?
    val trailingSecondaryTextContentDescription: String?
    val leadingIconDrawableTintResColor: Int
    /**
     * The ResColor properties hold colour values resolved by getColor, not resource ids. Because 0
     * is also fully transparent, a layout that sets a transparent colour reads the same as one
     * that sets none.
     */
    val leadingPrimaryTextResColor: Int
    val leadingSecondaryTextResColor: Int
    val leadingTextResColor: Int
    val trailingIconDrawableTintResColor: Int
    val trailingPrimaryTextResColor: Int
    val trailingSecondaryTextResColor: Int
    /**
     * Drawable resource ids are kept as plain Int. 0 is never a valid resource id, so callers test
     * against 0.
     */
    val leadingIconDrawableResId: Int
    val trailingIconDrawableResId: Int
    /**
     * Custom layouts and text appearances are nullable, so callers can use ?.let instead of
     * comparing with 0.
     */
    val leadingPrimaryCustomLayout: Int?
    val leadingPrimaryTextAppearance: Int?
    val leadingSecondaryCustomLayout: Int?
    val leadingSecondaryTextAppearance: Int?
    val trailingPrimaryCustomLayout: Int?
    val trailingPrimaryTextAppearance: Int?
    val trailingSecondaryCustomLayout: Int?
    val trailingSecondaryTextAppearance: Int?
    val isAllDuplicatedParentStates: Boolean
    /**
     * These are var so code can override the layout's weight, mode, alignment and type. The
     * leading icon size, declared between them, stays fixed.
     */
    var leadingHorizontalWeight: Float
    var listItemHorizontalMode: ListItemHorizontalModes
    val listItemLeadingIconSize: ListItemIconSize
    var listItemLeadingContainerAlignment: ListItemLeadingContainerAlignment
    var listItemType: ListItemTypes

    init {
        // The finally block recycles the array even when a read throws, for example getColor on an
        // attribute that holds no colour. In that case the constructor fails and no half-filled
        // object exists.
        try {
            leadingIconContentDescription = typedArray.getString(R.styleable.OttoListItemComponent_li_leadingIconContentDescription)
            leadingPrimaryText = typedArray.getString(R.styleable.OttoListItemComponent_li_leadingPrimaryText)
            leadingPrimaryTextContentDescription = typedArray.getString(R.styleable.OttoListItemComponent_li_leadingPrimaryTextContentDescription)
            leadingSecondaryText = typedArray.getString(R.styleable.OttoListItemComponent_li_leadingSecondaryText)
            leadingSecondaryTextContentDescription = typedArray.getString(R.styleable.OttoListItemComponent_li_leadingSecondaryTextContentDescription)
            leadingText = typedArray.getString(R.styleable.OttoListItemComponent_li_leadingText)
            leadingTextContentDescription = typedArray.getString(R.styleable.OttoListItemComponent_li_leadingTextContentDescription)
            listItemGroupContentDescription = typedArray.getString(R.styleable.OttoListItemComponent_li_listItemGroupContentDescription)
            trailingIconContentDescription = typedArray.getString(R.styleable.OttoListItemComponent_li_trailingIconContentDescription)
            trailingPrimaryText = typedArray.getString(R.styleable.OttoListItemComponent_li_trailingPrimaryText)
            trailingPrimaryTextContentDescription = typedArray.getString(R.styleable.OttoListItemComponent_li_trailingPrimaryTextContentDescription)
            trailingSecondaryText = typedArray.getString(R.styleable.OttoListItemComponent_li_trailingSecondaryText)
            trailingSecondaryTextContentDescription = typedArray.getString(R.styleable.OttoListItemComponent_li_trailingSecondaryTextContentDescription)
            // getColor returns the colour itself with 0 as the default; an attribute that points
            // at a colour state list yields that list's default colour.
            leadingIconDrawableTintResColor = typedArray.getColor(R.styleable.OttoListItemComponent_li_leadingIconDrawableTintResColor, 0)
            leadingPrimaryTextResColor = typedArray.getColor(R.styleable.OttoListItemComponent_li_leadingPrimaryTextResColor, 0)
            leadingSecondaryTextResColor = typedArray.getColor(R.styleable.OttoListItemComponent_li_leadingSecondaryTextResColor, 0)
            leadingTextResColor = typedArray.getColor(R.styleable.OttoListItemComponent_li_leadingTextResColor, 0)
            trailingIconDrawableTintResColor = typedArray.getColor(R.styleable.OttoListItemComponent_li_trailingIconDrawableTintResColor, 0)
            trailingPrimaryTextResColor = typedArray.getColor(R.styleable.OttoListItemComponent_li_trailingPrimaryTextResColor, 0)
            trailingSecondaryTextResColor = typedArray.getColor(R.styleable.OttoListItemComponent_li_trailingSecondaryTextResColor, 0)
            leadingIconDrawableResId = typedArray.getResourceId(R.styleable.OttoListItemComponent_li_leadingIconDrawableResId, 0)
            trailingIconDrawableResId = typedArray.getResourceId(R.styleable.OttoListItemComponent_li_trailingIconDrawableResId, 0)
            // An unset attribute gives getResourceId's default of 0, which takeIf turns into null.
            // A set one, such as a layout id, passes through unchanged.
            leadingPrimaryCustomLayout = typedArray.getResourceId(R.styleable.OttoListItemComponent_li_leadingPrimaryCustomLayout, 0).takeIf { it != 0 }
            leadingPrimaryTextAppearance = typedArray.getResourceId(R.styleable.OttoListItemComponent_li_leadingPrimaryTextAppearance, 0).takeIf { it != 0 }
            leadingSecondaryCustomLayout = typedArray.getResourceId(R.styleable.OttoListItemComponent_li_leadingSecondaryCustomLayout, 0).takeIf { it != 0 }
            leadingSecondaryTextAppearance = typedArray.getResourceId(R.styleable.OttoListItemComponent_li_leadingSecondaryTextAppearance, 0).takeIf { it != 0 }
            trailingPrimaryCustomLayout = typedArray.getResourceId(R.styleable.OttoListItemComponent_li_trailingPrimaryCustomLayout, 0).takeIf { it != 0 }
            trailingPrimaryTextAppearance = typedArray.getResourceId(R.styleable.OttoListItemComponent_li_trailingPrimaryTextAppearance, 0).takeIf { it != 0 }
            trailingSecondaryCustomLayout = typedArray.getResourceId(R.styleable.OttoListItemComponent_li_trailingSecondaryCustomLayout, 0).takeIf { it != 0 }
            trailingSecondaryTextAppearance = typedArray.getResourceId(R.styleable.OttoListItemComponent_li_trailingSecondaryTextAppearance, 0).takeIf { it != 0 }
            // Unset booleans read false and the weight reads 0f.
            isAllDuplicatedParentStates = typedArray.getBoolean(R.styleable.OttoListItemComponent_li_isAllDuplicatedParentStates, false)
            leadingHorizontalWeight = typedArray.getFloat(R.styleable.OttoListItemComponent_li_leadingHorizontalWeight, 0f)
            // The default handed to getInt is the same constant that findByValue falls back to. So
            // an omitted attribute and an unknown value such as 9 both end at DEFAULT.
            listItemHorizontalMode = ListItemHorizontalModes.findByValue(typedArray.getInt(R.styleable.OttoListItemComponent_li_listItemHorizontalMode, ListItemHorizontalModes.DEFAULT.value))
            // The same pattern applies here: omitted or unknown values give MEDIUM, CENTER and
            // STATIC for the icon size, alignment and type.
            listItemLeadingIconSize = ListItemIconSize.findByValue(typedArray.getInt(R.styleable.OttoListItemComponent_li_listItemLeadingIconSize, ListItemIconSize.MEDIUM.value))
            listItemLeadingContainerAlignment = ListItemLeadingContainerAlignment.findByValue(typedArray.getInt(R.styleable.OttoListItemComponent_li_listItemLeadingContainerAlignment, ListItemLeadingContainerAlignment.CENTER.value))
            listItemType = ListItemTypes.findByValue(typedArray.getInt(R.styleable.OttoListItemComponent_li_listItemType, ListItemTypes.STATIC.value))
        } finally {
            // This must stay last and inside finally. After recycle the array goes back to a
            // shared pool, and any further read from it fails.
            typedArray.recycle()
        }
    }
}
