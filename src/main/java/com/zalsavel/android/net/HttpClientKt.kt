/*
 * Holds the shared, lazily created cached thread pool for async calls and a builder-style function
 * for making clients.
 */
@file:JvmName("HttpClientKt")

package com.zalsavel.android.net

import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor

internal val httpClientExecutor: Lazy<ThreadPoolExecutor> = lazy {
    Executors.newCachedThreadPool() as ThreadPoolExecutor
}

fun httpClient(block: HttpClient.Builder.() -> Unit): HttpClient {
    return HttpClientImpl.BuilderImpl().also(block).build()
}
