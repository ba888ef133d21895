/*
 * Adapts a per-host cookie storage to java.net.CookieStore. Cookies passed to add are buffered per
 * URI host and reach storage only when commit merges them in. Reads through get go straight to
 * storage, so buffered changes stay invisible until commit. Only add and get are supported; the
 * other store methods throw AssertionError.
 */
package com.zalsavel.android.net

import java.net.CookieStore
import java.net.URI

class CookiesStorageWrapper(private val storage: CookiesStorage): CookieStore {
    /**
     * Per host, the first list holds names to delete and the second holds live cookies waiting to
     * be saved.
     */
    private val cookies: MutableMap<String, Pair<MutableList<String>, MutableList<HttpCookie>>> = mutableMapOf()

    /**
     * For each host, the merge starts from the stored unexpired cookies, drops the names marked
     * for deletion, then lays the pending cookies on top, so the last one added with a given name
     * wins. Example: stored a and b, with b marked for deletion and c pending, saves a and c.
     */
    fun commit() {
        cookies.forEach { entry ->
            val cookiesMap = mutableMapOf<String, HttpCookie>()

            val savedCookies = storage[entry.key].filter { !it.hasExpired() }
            val savedCookiesMap = savedCookies.map { Pair(it.name, it) }.toMap()
            cookiesMap.putAll(savedCookiesMap)

            val (namesToRemove, cookiesToSave) = entry.value
            namesToRemove.forEach { cookiesMap.remove(it) }

            val newCookiesMap = cookiesToSave.mapNotNull { if (it.hasExpired()) null else Pair(it.name, it) }.toMap()
            cookiesMap.putAll(newCookiesMap)

            storage.save(entry.key, cookiesMap.values.toList())
        }
    }

    override fun add(uri: URI, cookie: java.net.HttpCookie) {
        val cookieEntries = cookies.getOrPut(uri.host) {
            mutableListOf<String>() to mutableListOf()
        }
        // An already expired cookie works as a deletion: its name is marked, and any pending
        // cookie with that name is discarded.
        if (cookie.hasExpired()) {
            cookieEntries.first.add(cookie.name)
            cookieEntries.second.removeAll { it.name == cookie.name }
        } else {
            cookieEntries.second.add(cookie.toHttpCookie())
        }
    }

    override fun get(uri: URI): MutableList<java.net.HttpCookie> {
        return storage[uri.host]
                .filter { !it.hasExpired() }
                .map { it.toNetCookie() }
                .toMutableList()
    }

    override fun getURIs(): MutableList<URI> {
        throw AssertionError("Current implementation should never call this method")
    }

    override fun removeAll(): Boolean {
        throw AssertionError("Current implementation should never call this method")
    }

    override fun remove(uri: URI?, cookie: java.net.HttpCookie): Boolean {
        throw AssertionError("Current implementation should never call this method")
    }

    override fun getCookies(): MutableList<java.net.HttpCookie> {
        throw AssertionError("Current implementation should never call this method")
    }

    // A positive max age in seconds becomes an absolute expiry time in millis; other values are kept as they are.
    private fun java.net.HttpCookie.toHttpCookie(): HttpCookie {
        val expiry = if (maxAge <= 0) maxAge else System.currentTimeMillis() + maxAge * 1000
        return HttpCookie(
                name = name,
                value = value,
                expiresAt = expiry,
                domain = domain,
                path = path,
                secure = secure)
    }
}
