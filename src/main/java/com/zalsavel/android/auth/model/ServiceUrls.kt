/*
 * Wraps an ordered list of service base URLs with value equality, so instances made from equal
 * lists are equal and hash alike.
 */
package com.zalsavel.android.auth.model

import com.zalsavel.android.net.HttpUrl

/**
 * The base URLs of one backend service, preferred first.
 */
class ServiceUrls private constructor(val urls: List<HttpUrl>) {

    override fun equals(other: Any?): Boolean = other is ServiceUrls && other.urls == urls

    override fun hashCode(): Int = urls.hashCode()

    override fun toString(): String = "ServiceUrls($urls)"

    companion object {
        fun create(urls: List<HttpUrl>): ServiceUrls = ServiceUrls(urls)
    }
}
