/*
 * Closed, parcelable set of reasons a refund retrieval can fail with. Each case is a singleton
 * object, so callers can match them exhaustively in a when.
 */
package com.torlatro.sdk.feature.qrc.refund

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

sealed class RetrieveFailureReason : Parcelable {
    @Parcelize
    object TechnicalError : RetrieveFailureReason()

    @Parcelize
    object NetworkError : RetrieveFailureReason()

    @Parcelize
    object NotFound : RetrieveFailureReason()

    @Parcelize
    object NotAuthenticated : RetrieveFailureReason()

    @Parcelize
    object NotAuthorized : RetrieveFailureReason()
}
