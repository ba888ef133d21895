/*
 * Adapts the service URL lookup of TorlatroAuth to a Kotlin Result.
 */
package com.torlatro.sdk.core.auth

import com.zalsavel.android.auth.TorlatroAuth
import com.zalsavel.android.auth.model.ServiceUrls
import com.zalsavel.android.core.data.result.get
import com.zalsavel.android.core.data.result.map
import com.zalsavel.android.core.data.result.onErrorResume

internal class ServiceProviderImpl(private val auth: TorlatroAuth) : ServiceProvider {
    /**
     * The mapped success and the resumed error both become a Kotlin Result, so get() reads a value
     * in either case instead of raising the failure.
     */
    override fun getServiceUrls(service: String): Result<ServiceUrls> =
        auth.getServiceUrls(service).map { Result.success(it) }.onErrorResume { Result.failure(it) }.get()
}
