/*
 * Defines the internal contract for two network calls that each send client info, plus a factory
 * that supplies the HTTP client, token manager and base URI repository.
 */
package com.zalsavel.android.auth.services

import com.zalsavel.android.auth.dto.ClientInfo
import com.zalsavel.android.auth.dto.RevisitResponsePayload
import com.zalsavel.android.auth.dto.UserConfigResponsePayload
import com.zalsavel.android.auth.repository.BaseUriRepository
import com.zalsavel.android.auth.token.TokenManager
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.net.HttpClient
import com.zalsavel.android.net.Response

internal interface ApiService {

    /**
     * The Result's second type carries the Throwable for a failed call, alongside the wrapped
     * response.
     */
    fun getConfigData(requestPayload: ClientInfo): Result<Response<UserConfigResponsePayload>, Throwable>

    fun revisit(requestPayload: ClientInfo): Result<Response<RevisitResponsePayload>, Throwable>

    companion object {
        // Returns ApiServiceImpl typed as the interface, so callers see only these two methods.
        fun create(
            httpClient: HttpClient,
            tokenManager: TokenManager,
            baseUriRepository: BaseUriRepository
        ): ApiService = ApiServiceImpl(httpClient, tokenManager, baseUriRepository)
    }
}
