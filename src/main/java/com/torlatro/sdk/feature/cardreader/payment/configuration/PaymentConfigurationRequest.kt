/*
 * Defines the contract for building the configuration request as a String from app and platform
 * info. `create` returns the default implementation.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.PlatformInfo

internal interface PaymentConfigurationRequest {

    fun build(): String

    companion object {
        fun create(
            appInfo: AppInfo,
            platformInfo: PlatformInfo
        ): PaymentConfigurationRequest =
            PaymentConfigurationRequestImpl(
                appInfo = appInfo,
                platformInfo = platformInfo
            )
    }
}
