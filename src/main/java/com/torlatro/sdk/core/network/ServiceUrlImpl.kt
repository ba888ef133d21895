package com.torlatro.sdk.core.network

import com.torlatro.sdk.commons.network.Service
import com.torlatro.sdk.commons.network.ServiceUrl
import com.torlatro.sdk.core.auth.ServiceProvider
import java.io.IOException

/**
 * The base URL of a service: the first of the service's URLs that has not been invalidated. Once
 * all are invalidated it starts over with the first.
 */
internal class ServiceUrlImpl(
    private val serviceProvider: ServiceProvider,
    private val service: Service,
) : ServiceUrl {

    @Volatile
    private var index = 0

    override fun invalidate() {
        index++
    }

    override fun url(path: String): String {
        val urls = serviceProvider.getServiceUrls(service.serviceName).getOrElse {
            throw IOException("No URL for service ${service.serviceName}", it)
        }.urls
        if (urls.isEmpty()) throw IOException("No URL for service ${service.serviceName}")
        val base = urls[index % urls.size].url
        return if (base.endsWith("/")) base + path.removePrefix("/") else "$base/${path.removePrefix("/")}"
    }
}
