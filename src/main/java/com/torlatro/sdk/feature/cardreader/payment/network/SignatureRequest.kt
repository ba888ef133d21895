/*
 * Declares a chainable builder for a signature request: each setter, including signature,
 * skipSignature and protocolState, returns the builder, and build then produces the String. create
 * binds AppInfo, PlatformInfo and an optional last location to SignatureRequestImpl.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.core.os.LocationData
import com.torlatro.sdk.feature.cardreader.payment.Signature
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.PlatformInfo

import java.util.UUID

interface SignatureRequest {
    fun build(): String
    fun signature(signature: Signature): SignatureRequest
    /**
     * skipSignature takes no argument, so the request can be built without a Signature object.
     */
    fun skipSignature(): SignatureRequest
    fun protocolState(state: String): SignatureRequest
    fun localId(id: UUID): SignatureRequest
    fun identifier(identifier: String): SignatureRequest
    fun reference(reference: TransactionReference): SignatureRequest
    companion object {
        fun create(
                appInfo: AppInfo,
                platformInfo: PlatformInfo,
                lastLocation: LocationData?,
        ): SignatureRequest = SignatureRequestImpl(appInfo, platformInfo, lastLocation)
    }
}
