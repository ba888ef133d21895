package com.torlatro.sdk.feature.cardreader.payment.configuration

import com.torlatro.sdk.commons.network.putPlatformInfo
import com.torlatro.sdk.commons.network.putSdkInfo
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.PlatformInfo
import org.json.JSONObject

/**
 * The body of the payment configuration request: the SDK's and the platform's info.
 */
internal class PaymentConfigurationRequestImpl(
    appInfo: AppInfo,
    platformInfo: PlatformInfo,
) : PaymentConfigurationRequest {

    private val request = JSONObject().apply {
        putSdkInfo(appInfo)
        putPlatformInfo(platformInfo)
    }

    override fun build(): String = request.toString()
}
