/*
 * Supplies the base URL and the optional HTTP and general loggers.
 */
package com.obdatra.sdk.core.internal

import okhttp3.logging.HttpLoggingInterceptor

interface Config {
    fun getBaseUrl(): String

    fun getHttpLogger(): HttpLoggingInterceptor?

    fun getLogger(): Logger?
}
