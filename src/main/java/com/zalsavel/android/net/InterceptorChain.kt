package com.zalsavel.android.net

import java.io.IOException
import java.net.URISyntaxException
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException

/**
 * Concrete implementation of [Interceptor.Chain]
 *
 * @param interceptors [List] of [Interceptor] to apply an invocation chain
 * @param interceptorIndex list index of the interceptor to be called within this chain
 * @param request [Request] to be invoked through this chain
 */
class InterceptorChain internal constructor(
  private val interceptors: List<Interceptor>,
  private val interceptorIndex: Int = 0,
  override val request: Request,
) : Interceptor.Chain {
  @Throws(
    IOException::class,
    URISyntaxException::class,
    KeyManagementException::class,
    NoSuchAlgorithmException::class
  )
  override fun proceed(request: Request): Response<String> {
    // Each call builds a fresh chain that points at the next interceptor and carries the request
    // passed here. The last interceptor must answer without calling proceed, or the list index
    // runs out.
    return interceptors[interceptorIndex].intercept(
      InterceptorChain(interceptors, interceptorIndex + 1, request)
    )
  }
}
