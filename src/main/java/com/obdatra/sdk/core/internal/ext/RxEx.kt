/*
 * Holds Rx and Retrofit extension helpers: adding a disposable to a composite, a stream that
 * passes only completion and errors, filtering by a reified type, and turning a Retrofit Response
 * into a HipsApiResponse success or failure.
 */
package com.obdatra.sdk.core.internal.ext

import com.google.gson.Gson
import com.obdatra.sdk.core.internal.model.HipsNetworkError
import com.obdatra.sdk.core.internal.network.ResponseHelper
import com.obdatra.sdk.core.internal.result.HipsApiResponse
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import java.io.IOException
import okhttp3.ResponseBody
import retrofit2.HttpException
import retrofit2.Response

internal fun Disposable.addTo(compositeDisposable: CompositeDisposable) {
    compositeDisposable.add(this)
}


/**
 * Filter predicate that drops every item.
 */
private fun rejectAll(next: Any?): Boolean = false

/**
 * Reachable only if an item gets past rejectAll.
 */
private fun throwOnNextValue(next: Any?): Any = throw IllegalStateException(
    "observable filter { false } allowed value through"
)

/**
 * No item ever reaches map, so the unchecked cast to Observable<T> never delivers a wrongly typed
 * value. Only terminal events come through.
 */
internal fun <T> Observable<*>.ignoreOnNextValues(): Observable<T> =
    filter(::rejectAll).map(::throwOnNextValue) as Observable<T>

/**
 * Maps this response to a [HipsApiResponse]. A successful response with a null body
 * is returned as a [HipsApiResponse.Failure]; an error response is parsed into a
 * [HipsNetworkError], and a 401 clears the value saved by the [ResponseHelper].
 */
@Suppress("MoveLambdaOutsideParentheses")
@Throws(IOException::class)
internal fun <T> Response<T>.mapResponse(authResponseHelper: ResponseHelper): HipsApiResponse<T> = let { response ->
    if (response.isSuccessful) {
        response.body()?.let { HipsApiResponse.Success(it) } ?: HipsApiResponse.Failure(
            NullPointerException(
                "Response from was null but response body type was declared as non-null"
            )
        )
    } else {
        val httpException = HttpException(response)
        val body: ResponseBody? = httpException.response()?.errorBody()

        // A body that fails to parse or parses to null falls through to the catch, which reports
        // the parse message together with the HTTP code and status message.
        try {
            val hipsNetworkError: HipsNetworkError =
                Gson().fromJson(body?.charStream(), HipsNetworkError::class.java)
            // The HTTP status replaces any code parsed from the body.
            hipsNetworkError.code = httpException.code()
            if (hipsNetworkError.code == 401) {
                authResponseHelper.save("")
            }
            HipsApiResponse.Failure(hipsNetworkError)
        } catch (e: Exception) {
            HipsApiResponse.Failure(
                Throwable(
                    "${e.message}. Was ${response.code()} / ${response.message()} / ${response.errorBody()
                        ?.string()}"
                )
            )
        }
    }
}

/**
 * Reified form, so callers write ofType<R>() instead of passing R::class.java.
 */
internal inline fun <reified R : Any> Observable<*>.ofType(): Observable<R> = ofType(R::class.java)
