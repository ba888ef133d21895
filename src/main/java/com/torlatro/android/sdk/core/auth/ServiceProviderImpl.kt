/*
 * Passes service-URL lookups straight to TorlatroAuth and returns its Result unchanged, so success
 * or failure is decided there.
 */
package com.torlatro.android.sdk.core.auth

import com.zalsavel.android.auth.TorlatroAuth
import com.zalsavel.android.auth.model.ServiceUrls
import com.zalsavel.android.core.data.result.Result

internal class ServiceProviderImpl(private val auth: TorlatroAuth) : ServiceProvider {
    override fun getServiceUrls(service: String): Result<ServiceUrls, Throwable> {
        return auth.getServiceUrls(service)
    }
}
