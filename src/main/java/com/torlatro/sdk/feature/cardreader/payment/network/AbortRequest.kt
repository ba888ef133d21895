/*
 * Declares a chainable builder for an abort request: each setter returns the AbortRequest, so
 * calls can be chained before build produces the String. The companion create hands the app info,
 * the platform info and an optional last location to AbortRequestImpl.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.core.os.LocationData
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.PlatformInfo

import java.util.UUID

interface AbortRequest {
    fun build(): String
    fun identifier(identifier: String): AbortRequest
    fun localId(id: UUID): AbortRequest
    fun reason(reason: String): AbortRequest
    fun reference(reference: TransactionReference): AbortRequest

    companion object {
        /**
         * lastLocation is nullable, so a request can be created without a location.
         */
        fun create(
            appInfo: AppInfo,
            platformInfo: PlatformInfo,
            lastLocation: LocationData?,
        ): AbortRequest = AbortRequestImpl(appInfo, platformInfo, lastLocation)
    }
}
