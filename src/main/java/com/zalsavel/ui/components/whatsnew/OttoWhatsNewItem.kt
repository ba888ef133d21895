package com.zalsavel.ui.components.whatsnew

import com.zalsavel.ui.components.illustration.OttoIllustrationImages

/**
 * Sets the item data that will be set within a pager_item_whats_new
 *
 * @property id a unique identifier for the item so the dev can target it in case it needs to
 * @property illustrationImage the illustration to be set inside the pager_item_whats_new
 * @property titleTextResId the resource id for the string to be set as the pager_item_whats_new title
 * @property descriptionTextResId the resource id for the string to be set as the pager_item_whats_new description
 * @property ctaTextResId the resource id for the string to be set as the pager_item_whats_new cta text
 * @property ctaType the type of cta to be set inside the pager_item_whats_new (especially used for setting style)
 */
data class OttoWhatsNewItem(
    val id: String,
    val illustrationImage: OttoIllustrationImages,
    val titleTextResId: Int,
    val descriptionTextResId: Int,
    val ctaTextResId: Int? = null,
    val ctaType: OttoWhatsNewItemActionType,
    val illustrationContentDescriptionResId: Int? = null,
    val ctaContentDescriptionResId: Int? = null
)
