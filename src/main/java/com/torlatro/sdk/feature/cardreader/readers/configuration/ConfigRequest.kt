/*
 * Builds the JSON body of a reader configuration request through setters that each return the
 * builder, so calls can be chained before build() produces the string. create fixes the app,
 * platform and location data up front and returns ConfigRequestImpl.
 */
package com.torlatro.sdk.feature.cardreader.readers.configuration

import com.torlatro.sdk.core.os.LocationData
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.PlatformInfo

/**
 * The JSON body of a reader configuration request, filled in step by step.
 */
interface ConfigRequest {
    fun context(context: String): ConfigRequest
    fun currency(currency: String): ConfigRequest
    fun identifier(readerIdentifier: String): ConfigRequest
    fun protocolState(protocolState: String): ConfigRequest
    fun responses(responses: List<ByteArray>): ConfigRequest
    fun serial(serial: String): ConfigRequest
    fun build(): String

    companion object {
        fun create(appInfo: AppInfo, platformInfo: PlatformInfo, location: LocationData): ConfigRequest =
            ConfigRequestImpl(appInfo, platformInfo, location)
    }
}
