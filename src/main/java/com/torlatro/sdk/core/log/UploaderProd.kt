/*
 * Sends one record as a plain-text file through an API client in the payment scope. The monitor's
 * callback is passed straight through, so the server's response decides whether the record is
 * deleted.
 */
package com.torlatro.sdk.core.log

import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.commons.network.Service
import com.torlatro.sdk.core.network.NetworkModule
import java.io.File

internal class UploaderProd(private val networkModule: NetworkModule) : (File, NetworkClient.Callback) -> Unit {

    override fun invoke(file: File, callback: NetworkClient.Callback) {
        // The name sent to the server is the local file name with Android- in front.
        val filename = "Android-${file.name}"
        // A new client is created for each record that is uploaded.
        networkModule
            .createNetworkClient(Service.Api, Scope.Payment)
            .upload(
                path = "resources/mobile/user-data-uploads",
                name = "FILE",
                file = file,
                contentType = "text/plain",
                fileName = filename,
                callback = callback
            )
    }
}
