package com.torlatro.sdk.core.auth

import com.zalsavel.android.auth.BackendEnvironment
import com.zalsavel.android.auth.model.ServiceUrls
import com.torlatro.sdk.core.Module
import kotlinx.coroutines.flow.StateFlow
import okhttp3.OkHttpClient

/**
 * Service URLs of the token-provider auth path.
 */
internal interface TorlatroService : ServiceProvider, Module {

    suspend fun refresh(client: OkHttpClient)

    suspend fun refreshServices(client: OkHttpClient)

    companion object {
        val TYPE = TorlatroService::class.java
    }
}

/**
 * The service URLs are those of the [environment], read on each lookup, so a changed environment
 * setting is picked up at once; refreshing has nothing more to fetch.
 */
internal class TorlatroServicesImpl(
    private val environment: BackendEnvironment,
    private val authFlow: StateFlow<OAuthTokens?>,
    private val httpClient: OkHttpClient,
) : TorlatroService {

    override fun getServiceUrls(service: String): Result<ServiceUrls> =
        environment.serviceUrls()[service]?.let { Result.success(it) }
            ?: Result.failure(NoSuchElementException("No URLs for service $service"))

    override suspend fun refresh(client: OkHttpClient) = Unit

    override suspend fun refreshServices(client: OkHttpClient) = Unit
}
