/*
 * Adds the string resource announced to accessibility once activation finishes.
 */
package com.torlatro.sdk.feature.qrc.ui.activation

import androidx.annotation.StringRes

interface ActivationFragmentResources : ActivationBottomSheetHeaderView.ViewResources {
    @get:StringRes val activatedAnnouncement: Int
}
