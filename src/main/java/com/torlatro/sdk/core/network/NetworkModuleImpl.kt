/*
 * Supplies the SDK's shared OkHttp client and reports connectivity through ConnectivityManager.
 * Per-service NetworkClients are built on that client, each with its own ServiceUrl from the
 * service provider. Timeouts given per client are applied on a derived builder, which leaves the
 * shared client unchanged. A missing ConnectivityManager makes the module report Disconnected and
 * never emit changes.
 */
package com.torlatro.sdk.core.network

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.commons.network.Service
import com.torlatro.sdk.core.auth.ServiceProvider
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import okhttp3.OkHttpClient

internal class NetworkModuleImpl(
    override val client: OkHttpClient,
    private val manager: ConnectivityManager?,
    private val serviceProvider: ServiceProvider,
) : NetworkModule {

    /**
     * Each read returns a fresh builder, so changes to one do not affect the shared client or
     * other builders.
     */
    override val builder: OkHttpClient.Builder
        get() = client.newBuilder()

    @Suppress("DEPRECATION")
    override val connection: Connection
        get() {
            // A null manager or no active network gives Disconnected.
            val info = manager?.activeNetworkInfo
            return when {
                info == null || !info.isConnected -> Connection.Disconnected
                // Metered is only reported for a connected network.
                manager?.isActiveNetworkMetered == true -> Connection.Metered
                else -> Connection.Connected
            }
        }

    /**
     * Cold flow: each collector registers its own callback and gets the current connection first.
     * Callbacks re-read connection rather than use the passed capabilities. distinctUntilChanged
     * drops repeats, such as several capability changes while staying Connected.
     */
    override val connected: Flow<Connection> = callbackFlow {
        trySend(connection)
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                trySend(connection)
            }

            override fun onLost(network: Network) {
                trySend(connection)
            }
        }
        // Without a manager, only the first value is sent and the flow stays open until cancelled.
        manager?.registerDefaultNetworkCallback(callback)
        awaitClose { manager?.unregisterNetworkCallback(callback) }
    }.distinctUntilChanged()

    override fun createNetworkClient(
        service: Service,
        scope: Scope,
        headers: List<Pair<String, String>>?,
        sessionId: String?,
        connectTimeout: Long?,
        readTimeout: Long?,
        writeTimeout: Long?,
    ): NetworkClient {
        // With no timeout given, the shared client is used as is. Otherwise only the given ones
        // change, in seconds; readTimeout 30 alone gives a 30 s read timeout and keeps the
        // client's connect and write timeouts.
        val httpClient = if (connectTimeout == null && readTimeout == null && writeTimeout == null) {
            client
        } else {
            client.newBuilder().apply {
                connectTimeout?.let { connectTimeout(it, TimeUnit.SECONDS) }
                readTimeout?.let { readTimeout(it, TimeUnit.SECONDS) }
                writeTimeout?.let { writeTimeout(it, TimeUnit.SECONDS) }
            }.build()
        }
        // A new ServiceUrlImpl per client keeps URL invalidation separate between clients.
        return NetworkClientImpl(
            httpClient,
            ServiceUrlImpl(serviceProvider, service),
            scope,
            headers.orEmpty(),
            sessionId,
        )
    }
}
