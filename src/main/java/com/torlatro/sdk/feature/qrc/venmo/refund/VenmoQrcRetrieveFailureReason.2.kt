package com.torlatro.sdk.feature.qrc.venmo.refund

import com.torlatro.sdk.feature.qrc.refund.RetrieveFailureReason

/**
 * Gives each shared retrieve failure its Venmo counterpart as a new instance. The when has no
 * else, so adding a shared reason breaks compilation until it is mapped here.
 */
internal fun RetrieveFailureReason.toVenmoQrcRetrieveFailureReason(): VenmoQrcRetrieveFailureReason =
    when (this) {
        is RetrieveFailureReason.NetworkError -> VenmoQrcRetrieveFailureReason.NetworkError()
        is RetrieveFailureReason.NotAuthenticated -> VenmoQrcRetrieveFailureReason.NotAuthenticated()
        is RetrieveFailureReason.NotAuthorized -> VenmoQrcRetrieveFailureReason.NotAuthorized()
        is RetrieveFailureReason.NotFound -> VenmoQrcRetrieveFailureReason.NotFound()
        is RetrieveFailureReason.TechnicalError -> VenmoQrcRetrieveFailureReason.TechnicalError()
    }
