package com.zalsavel.android.net

/**
 * Keeps cookies per host.
 */
interface CookiesStorage {
    operator fun get(host: String): List<HttpCookie>

    /**
     * Replaces every cookie kept for [host].
     */
    fun save(host: String, cookies: List<HttpCookie>)
}
