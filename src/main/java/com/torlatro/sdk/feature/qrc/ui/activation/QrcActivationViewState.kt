/*
 * Screen states the activation view model emits: it starts at Initial, moves to Starting, then
 * settles as NotActivated, Activating, Activated or Invalid.
 */
package com.torlatro.sdk.feature.qrc.ui.activation

import com.torlatro.sdk.feature.qrc.activation.QrcActivationFailureReason

sealed class QrcActivationViewState {
    object Initial : QrcActivationViewState()
    object Starting : QrcActivationViewState()
    class NotActivated(val error: QrcActivationFailureReason?) : QrcActivationViewState()
    class Activating(val subtitleStep: Int = 0) : QrcActivationViewState()
    class Activated(val enabled: Boolean) : QrcActivationViewState()
    object Invalid : QrcActivationViewState()
}
