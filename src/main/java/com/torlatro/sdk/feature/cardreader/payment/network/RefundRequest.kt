/*
 * Declares a chainable builder for a refund request: amount, reference and cardPaymentUuid each
 * return the builder before build produces the String, and create passes the app info, the
 * platform info and an optional location to RefundRequestImpl.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.core.os.LocationData
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.PlatformInfo

interface RefundRequest {
    fun build(): String
    fun amount(amount: Long): RefundRequest
    fun reference(reference: TransactionReference): RefundRequest
    fun cardPaymentUuid(id: String): RefundRequest

    companion object {
        fun create(appInfo: AppInfo, platformInfo: PlatformInfo, lastLocation: LocationData?): RefundRequest =
                RefundRequestImpl(appInfo, platformInfo, lastLocation)
    }
}
