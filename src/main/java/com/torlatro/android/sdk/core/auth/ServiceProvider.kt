package com.torlatro.android.sdk.core.auth

import com.zalsavel.android.auth.TorlatroAuth
import com.zalsavel.android.auth.model.ServiceUrls
import com.zalsavel.android.core.data.result.Result

interface ServiceProvider {

    /**
     * Gets the service-urls for the provided service identifier.
     *
     * @param service The identifier for the service
     * @return Result containing the service URLs if successful, Throwable otherwise.
     */
    fun getServiceUrls(service: String): Result<ServiceUrls, Throwable>

    /**
     * Callers get the interface only. Each call wraps the given auth in a new provider.
     */
    companion object {
        fun create(auth: TorlatroAuth): ServiceProvider = ServiceProviderImpl(auth)
    }
}
