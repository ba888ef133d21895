/*
 * Completes an upload without any network traffic. It calls the callback immediately, on the
 * calling thread, with a successful 200 response and no body, so the monitor deletes each record
 * locally.
 */
package com.torlatro.sdk.core.log

import com.torlatro.sdk.commons.network.NetworkClient
import java.io.File

internal class UploaderDebug : (File, NetworkClient.Callback) -> Unit {

    override fun invoke(file: File, callback: NetworkClient.Callback) {
        callback.onResponse(object : NetworkClient.Response {

            override fun isSuccessful(): Boolean = true

            override val code: Int = 200

            override fun body(): String? = null

            override fun errorBody(): String? = null

            override fun invalidateUrl() = Unit
        })
    }
}
