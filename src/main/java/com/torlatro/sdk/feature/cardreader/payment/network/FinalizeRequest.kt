/*
 * Declares a chainable builder for a finalize request: localId, identifier and reference each
 * return the builder, build yields the request String, and create binds AppInfo, PlatformInfo and
 * an optional last location to FinalizeRequestImpl.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.core.os.LocationData
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.PlatformInfo

import java.util.UUID

interface FinalizeRequest {
    fun build(): String
    fun localId(id: UUID): FinalizeRequest
    fun identifier(identifier: String): FinalizeRequest
    fun reference(reference: TransactionReference): FinalizeRequest

    companion object {
        fun create(appInfo: AppInfo, platformInfo: PlatformInfo, lastLocation: LocationData?): FinalizeRequest = FinalizeRequestImpl(appInfo, platformInfo, lastLocation)
    }
}
