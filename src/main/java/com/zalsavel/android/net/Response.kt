package com.zalsavel.android.net

/**
 * An HTTP response: a 2xx response carries [body], any other its [errorBody]. [priorResponse] is
 * the response this one followed up (e.g. a 401 answered by the authenticator).
 */
class Response<T>(
    val code: Int,
    val body: T?,
    val errorBody: String?,
    val headers: Headers,
    val request: Request,
    val priorResponse: Response<*>?,
) {
    val isSuccessful: Boolean
        get() = code in 200..299

    override fun toString(): String = "Response($code, $request)"
}
