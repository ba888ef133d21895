package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update

import com.torlatro.sdk.core.os.LocationData
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.PlatformInfo

/**
 * The JSON body of a reader software update request, filled in step by step.
 */
interface UpdateRequest {
    fun context(context: String): UpdateRequest
    fun protocolState(protocolState: String): UpdateRequest
    fun responses(responses: List<ByteArray>): UpdateRequest
    fun serial(serialNumber: String): UpdateRequest
    fun build(): String

    object Factory {
        fun create(appInfo: AppInfo, platformInfo: PlatformInfo, location: LocationData): UpdateRequest =
            UpdateRequestImpl(appInfo, platformInfo, location)
    }
}
