package com.zalsavel.android.net

/**
 * Sees each request before it is sent and may change it, answer it, or pass it on with
 * [Chain.proceed].
 */
fun interface Interceptor {

    fun intercept(chain: Chain): Response<String>

    interface Chain {
        val request: Request

        fun proceed(request: Request): Response<String>
    }
}
