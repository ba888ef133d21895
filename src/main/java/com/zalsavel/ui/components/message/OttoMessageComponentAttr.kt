/*
 * Reads the message component's styled XML attributes once, at construction, into mutable
 * properties that callers read afterwards. The style is resolved first because its default leading
 * icon is the fallback when no leading icon is given. The type, tints, trailing icon, dismiss
 * flag, texts and content descriptions follow, each with its own default. The array is recycled in
 * a finally block, so it cannot be used once the object exists, whether or not the reads succeed.
 */
package com.zalsavel.ui.components.message

import android.content.res.TypedArray
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import com.torlatro.sdk.R

/**
 * Only attrsTypedArray is in the primary constructor, so the generated equals, hashCode and copy
 * consider only the array and none of the parsed properties.
 */
data class OttoMessageComponentAttr(val attrsTypedArray: TypedArray) {

    /**
     * Holds DEFAULT until init reads msg_style; an unknown integer also ends up as DEFAULT through
     * findByValue.
     */
    var messageStyle: OttoMessageComponentStyles =
        OttoMessageComponentStyles.DEFAULT

    var messageType: OttoMessageComponentTypes =
        OttoMessageComponentTypes.STATIC

    /**
     * Zero means no icon id; init replaces it with the style's default icon when
     * msg_leadingIconSrc is missing.
     */
    @DrawableRes
    var leadingMessageIconDrawableResId: Int = 0

    @ColorRes
    var leadingMessageIconDrawableTintResColor: Int = 0

    /**
     * Stays 0 when msg_trailingIconSrc is absent, since trailing icons have no style default.
     */
    @DrawableRes
    var trailingMessageIconDrawableResId: Int = 0

    @ColorRes
    var trailingMessageIconDrawableTintResColor: Int = 0

    var dismissible: Boolean =
        false

    /**
     * getString yields null for an absent attribute, so each text and content description below
     * stays null unless set in XML.
     */
    var messageTitleText: String? = null
    var messageDescriptionText: String? = null
    var messageLinkBtnText: String? = null

    var leadingMessageIconContentDescription: String? =
        null
    var trailingMessageIconContentDescription: String? =
        null
    var messageTitleContentDescription: String? =
        null
    var messageDescriptionContentDescription: String? =
        null
    var messageLinkBtnContentDescription: String? =
        null
    var groupDescriptionContentDescription: String? =
        null

    init {
        // initialize with default values
        messageStyle = OttoMessageComponentStyles.DEFAULT
        messageType = OttoMessageComponentTypes.STATIC

        try {
            // Must run before the leading icon read, which uses messageStyle.defaultLeadingIcon as
            // its fallback; for example msg_style=3 gives WARNING and the warning icon, while
            // msg_style=9 gives DEFAULT.
            messageStyle =
                OttoMessageComponentStyles.findByValue(
                    attrsTypedArray.getInt(
                        R.styleable.OttoMessageComponent_msg_style, messageStyle.value,
                    ),
                )

            // The current STATIC value is passed as the default, so a missing attribute keeps
            // STATIC.
            messageType =
                OttoMessageComponentTypes.findByValue(
                    attrsTypedArray.getInt(
                        R.styleable.OttoMessageComponent_msg_type, messageType.value,
                    ),
                )

            // override defaults for the leading icon src based on component style type
            leadingMessageIconDrawableResId =
                attrsTypedArray.getResourceId(
                    R.styleable.OttoMessageComponent_msg_leadingIconSrc,
                    messageStyle.defaultLeadingIcon,
                )

            // Zero when the tint attribute is not set.
            leadingMessageIconDrawableTintResColor =
                attrsTypedArray.getColor(R.styleable.OttoMessageComponent_msg_leadingIconTint, 0)

            // no default src values for the trailing icon
            trailingMessageIconDrawableResId =
                attrsTypedArray.getResourceId(
                    R.styleable.OttoMessageComponent_msg_trailingIconSrc, 0,
                )

            trailingMessageIconDrawableTintResColor =
                attrsTypedArray.getColor(R.styleable.OttoMessageComponent_msg_trailingIconTint, 0)

            // False when msg_dismissible is not given.
            dismissible =
                attrsTypedArray.getBoolean(
                    R.styleable.OttoMessageComponent_msg_dismissible,
                    false,
                )

            messageTitleText = attrsTypedArray.getString(R.styleable.OttoMessageComponent_msg_titleText)
            messageDescriptionText = attrsTypedArray.getString(R.styleable.OttoMessageComponent_msg_descriptionText)
            messageLinkBtnText = attrsTypedArray.getString(R.styleable.OttoMessageComponent_msg_linkBtnText)

            // Content description logic
            leadingMessageIconContentDescription =
                attrsTypedArray.getString(R.styleable.OttoMessageComponent_msg_leadingIconContentDescription)
            trailingMessageIconContentDescription =
                attrsTypedArray.getString(R.styleable.OttoMessageComponent_msg_trailingIconContentDescription)
            messageTitleContentDescription =
                attrsTypedArray.getString(R.styleable.OttoMessageComponent_msg_titleContentDescription)
            messageDescriptionContentDescription =
                attrsTypedArray.getString(R.styleable.OttoMessageComponent_msg_descriptionContentDescription)
            messageLinkBtnContentDescription =
                attrsTypedArray.getString(R.styleable.OttoMessageComponent_msg_linkBtnContentDescription)
            groupDescriptionContentDescription = attrsTypedArray.getString(R.styleable.OttoMessageComponent_msg_groupContentDescription)

        } finally {
            // Runs even if a read throws, so the array is released once and must not be read again
            // afterwards.
            attrsTypedArray.recycle()
        }
    }
}
