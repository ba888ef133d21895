/*
 * Declares a lookup of service URLs by service name, plus a factory that wraps a TorlatroAuth
 * instance.
 */
package com.torlatro.sdk.core.auth

import com.zalsavel.android.auth.TorlatroAuth
import com.zalsavel.android.auth.model.ServiceUrls

interface ServiceProvider {
    fun getServiceUrls(service: String): Result<ServiceUrls>
    companion object {
        internal fun create(auth: TorlatroAuth): ServiceProvider = ServiceProviderImpl(auth)
    }
}
