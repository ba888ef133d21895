package com.zalsavel.android.auth

import com.zalsavel.android.auth.model.ServiceUrls
import com.zalsavel.android.auth.model.prodFallbackUrls
import com.zalsavel.android.auth.model.testFallbackUrls
import com.zalsavel.android.net.HttpUrl
import java.net.URI

/**
 * The backend the SDK signs in to, and the client id it signs in as.
 *
 * The system property [SERVICES_BASE_PROPERTY] (e.g. `http://127.0.0.1:8089`) moves every service
 * to that scheme, host and port, keeping each service's path; runs and tests point it at a local
 * stand-in.
 */
sealed class BackendEnvironment(val clientId: String) {

    protected abstract fun fallbackUrls(): Map<String, ServiceUrls>

    /**
     * The URLs of each service, by service name (e.g. CARD_PAYMENT, API, OAUTH2_SERVICE).
     */
    fun serviceUrls(): Map<String, ServiceUrls> {
        val base = System.getProperty(SERVICES_BASE_PROPERTY)?.takeIf { it.isNotBlank() }?.let { URI(it) }
            ?: return fallbackUrls()
        return fallbackUrls().mapValues { (_, urls) ->
            ServiceUrls.create(urls.urls.map { url ->
                val original = URI(url.url)
                HttpUrl.parse(URI(base.scheme, null, base.host, base.port, original.path, original.query, null).toString())
            })
        }
    }

    companion object {
        const val SERVICES_BASE_PROPERTY = "torlatro.services.base"
    }
}

class Production(clientId: String) : BackendEnvironment(clientId) {
    override fun fallbackUrls(): Map<String, ServiceUrls> = prodFallbackUrls()
}

class Test(clientId: String) : BackendEnvironment(clientId) {
    override fun fallbackUrls(): Map<String, ServiceUrls> = testFallbackUrls()
}
