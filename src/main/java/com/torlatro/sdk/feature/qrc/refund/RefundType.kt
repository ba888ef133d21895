/*
 * Chooses the refund size: the whole payment, or a given Partial amount; Parcelable for Android
 * transfer.
 */
package com.torlatro.sdk.feature.qrc.refund

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

sealed class RefundType : Parcelable {

    @Parcelize
    object Full : RefundType()

    @Parcelize
    class Partial(val amount: Long) : RefundType()
}
