/*
 * Maps a path to a full URL; ResponseWrapper.invalidateUrl calls invalidate.
 */
package com.torlatro.sdk.commons.network

interface ServiceUrl {
    fun invalidate()
    fun url(path: String): String
}
