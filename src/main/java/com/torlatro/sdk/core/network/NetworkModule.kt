package com.torlatro.sdk.core.network

import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.commons.network.Service
import com.torlatro.sdk.core.Module
import kotlinx.coroutines.flow.Flow
import okhttp3.OkHttpClient

/**
 * Version of the backend API the card payment requests are written for.
 */
val API_VERSION_HEADERS: List<Pair<String, String>> = listOf("Api-Version" to "2")

interface NetworkModule : Module {

    /**
     * The authenticated HTTP client every request of the SDK goes through.
     */
    val client: OkHttpClient

    /**
     * A builder sharing [client]'s connections and interceptors.
     */
    val builder: OkHttpClient.Builder

    val connection: Connection

    /**
     * Emits the current connection at once, then every change.
     */
    val connected: Flow<Connection>

    fun createNetworkClient(
        service: Service,
        scope: Scope,
        headers: List<Pair<String, String>>? = null,
        sessionId: String? = null,
        connectTimeout: Long? = null,
        readTimeout: Long? = null,
        writeTimeout: Long? = null,
    ): NetworkClient

    companion object {
        val TYPE = NetworkModule::class.java
    }
}
