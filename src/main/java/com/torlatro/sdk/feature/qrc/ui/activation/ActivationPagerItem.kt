/*
 * A single pager page: a string resource id and an illustration.
 */
package com.torlatro.sdk.feature.qrc.ui.activation

import androidx.annotation.StringRes
import com.zalsavel.ui.components.illustration.OttoIllustrationImages

class ActivationPagerItem(
    @StringRes val text: Int,
    val image: OttoIllustrationImages
)
