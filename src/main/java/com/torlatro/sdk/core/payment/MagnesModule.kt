package com.torlatro.sdk.core.payment

import android.content.Context
import com.torlatro.sdk.core.Module
import lib.android.paypal.com.magnessdk.MagnesSDK

/**
 * Device risk data for payments: each collection gives the client metadata id that the payment
 * request carries.
 */
interface MagnesModule : Module {

    fun collectClientMetadataId(): String

    companion object {
        val TYPE = MagnesModule::class.java
    }
}

internal class MagnesModuleImpl(
    private val magnes: MagnesSDK,
    private val context: Context,
) : MagnesModule {

    override fun collectClientMetadataId(): String =
        magnes.collectAndSubmit(context).paypalClientMetaDataId
}
