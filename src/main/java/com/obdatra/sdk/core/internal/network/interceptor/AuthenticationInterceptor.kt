/*
 * OkHttp interceptor that rewrites every outgoing request before passing it down the chain. It
 * sets a JSON Content-Type and a User-Agent built from the app label, the installer and device
 * details. POST and PATCH requests get a fresh UUID Idempotency-Key unless they carry the
 * No-Idempotency marker. A Basic Authorization header is added only after updateConfig has stored
 * a non-empty activation key. The only shared state is the mutable credentials field, which
 * updateConfig writes and intercept reads on each request. Requests sent before the first
 * updateConfig therefore carry no Authorization header.
 */
package com.obdatra.sdk.core.internal.network.interceptor

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build

import com.obdatra.sdk.core.internal.Logger

import io.reactivex.rxjava3.core.Observable

import java.util.UUID

import okhttp3.Credentials
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class AuthenticationInterceptor(
    private val logger: Logger,
    private val appContext: Context,
) : Interceptor {

    private val logTag = "AUTH   STORE"

    /**
     * An empty value means "not configured", and intercept then skips the authorization step
     * entirely.
     */
    private var credentials: String = ""

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        var request = addHeader(original, "Content-Type", "application/json; charset=utf-8")
        val pm: PackageManager = appContext.packageManager
        val ai: ApplicationInfo = appContext.applicationInfo
        // labelRes is 0 when the label is not a string resource; the literal nonLocalizedLabel is
        // used instead.
        val applicationName: String = (if (ai.labelRes == 0) ai.nonLocalizedLabel.toString() else appContext.getString(ai.labelRes))
        val manufacturer: String = Build.MANUFACTURER
        val model: String = Build.MODEL
        val sdk: Int = Build.VERSION.SDK_INT
        val version: String = Build.VERSION.RELEASE
        // The installer lookup returns null when no installer is recorded, for example after an
        // adb install; the fallback keeps the User-Agent free of "null".
        val installerPackageName: String = pm.getInstallerPackageName(appContext.packageName) ?: "StandAloneInstall"
        val userAgent = "$applicationName / Hips Android SDK 1.3.1-1a76d27 $installerPackageName; ($manufacturer; $model; SDK $sdk; Android $version)"

        request = addHeader(request, "User-Agent", userAgent)

        // Idempotency keys apply only to POST and PATCH; GET requests pass through untouched.
        if (request.method == "POST" || request.method == "PATCH") {
            if (request.header("No-Idempotency") == null) {
                val idempotencyKey = UUID.randomUUID().toString()
                // header() replaces any existing Idempotency-Key, so each retry through this
                // interceptor gets a new UUID.
                request = request.newBuilder().header("Idempotency-Key", idempotencyKey).build()
            } else {
                // Marked requests keep the key Retrofit set from the caller's parameter, and the
                // internal marker is not sent.
                request = request.newBuilder().removeHeader("No-Idempotency").build()
            }
        }

        if (credentials.isNotEmpty()) {
            if (request.header("No-Authentication") == null) {
                // The stored activation key is the username part of the Basic credentials.
                val authHeader = Credentials.basic(credentials, ": ")
                request = request.newBuilder().header("Authorization", authHeader).build()
            } else {
                // The marker is dropped and any caller-supplied Authorization header, as in
                // checkActivation, is left as it is.
                request = request.newBuilder().removeHeader("No-Authentication").build()
            }
        }

        return chain.proceed(request)
    }

    /**
     * Uses header() rather than addHeader(), so an existing header with the same name is replaced
     * rather than duplicated.
     */
    private fun addHeader(request: Request, headerName: String, headerValue: String): Request {
        return request.newBuilder().header(headerName, headerValue).build()
    }

    /**
     * Stores the key for later requests and logs a banner with the path, masking the key. It
     * returns an Observable that emits Unit once, so the update can be chained with other reactive
     * steps.
     */
    fun updateConfig(path: String, terminalActivationKey: String): Observable<Unit> {
        credentials = terminalActivationKey
        logger.log(
            logTag,
            "***************************************************************"
        )
        logger.log(
            logTag,
            "******************** AUTHORIZATION UPDATED ********************"
        )
        logger.log(
            logTag,
            "********************      ${path.ifEmpty { "            " }}     ********************"
        )
        // The activation key and the credentials built from it are masked so they never reach the log
        logger.log(
            logTag,
            "*********** ${if (terminalActivationKey.isEmpty()) "                                       " else "********"} ***********"
        )
        logger.log(
            logTag,
            if (terminalActivationKey.isEmpty()) "                        " else "Basic ********"
        )
        logger.log(
            logTag,
            "***************************************************************"
        )
        return Observable.just(Unit)
    }
}
