/*
 * The three outcomes of an activation-state lookup: 204, 409, or any other code.
 */
package com.torlatro.sdk.feature.qrc.network

internal sealed class QrcActivationStateResult {

    object Activated : QrcActivationStateResult()
    object NotActivated : QrcActivationStateResult()
    object UnknownCode : QrcActivationStateResult()
}
