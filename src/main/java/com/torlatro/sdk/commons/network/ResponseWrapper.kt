/*
 * Adapts a library string response to NetworkClient.Response by forwarding the code, success, body
 * and error body. invalidateUrl invalidates the ServiceUrl given at construction, or does nothing
 * when that url is null.
 */
package com.torlatro.sdk.commons.network

class ResponseWrapper(
    private val url: ServiceUrl?,
    private val response: com.zalsavel.android.net.Response<String>,
) : NetworkClient.Response {
        override val code: Int
            get() = response.code

        override fun isSuccessful(): Boolean {
            return response.isSuccessful
        }

        override fun body(): String? {
            return response.body
        }

        override fun errorBody(): String? {
            return response.errorBody
        }

        override fun invalidateUrl() {
            url?.invalidate()
        }
    }
