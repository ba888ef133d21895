/*
 * The events the activation screens send to their view model, plus the observable view state they
 * render.
 */
package com.torlatro.sdk.feature.qrc.ui.activation

import android.content.Intent
import androidx.lifecycle.LiveData

interface QrcActivationViewModel {

    val viewState: LiveData<QrcActivationViewState>

    fun onStart()

    fun onSwitchChanged(enabled: Boolean)

    fun onActivateClick()

    fun onPageChanged(position: Int, isLastPage: Boolean)

    /**
     * Returns an Intent to launch for the clicked link type, or null when there is none.
     */
    fun onLinkClick(type: QrcLinkType): Intent?

    fun onBottomSheetExpanded()
}
