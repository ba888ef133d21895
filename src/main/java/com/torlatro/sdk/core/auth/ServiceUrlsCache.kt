/*
 * Pairs a string list with ServiceUrls; equality compares both.
 */
package com.torlatro.sdk.core.auth

import com.zalsavel.android.auth.model.ServiceUrls

internal data class ServiceUrlsCache(val list: List<String>, val urls: ServiceUrls)
