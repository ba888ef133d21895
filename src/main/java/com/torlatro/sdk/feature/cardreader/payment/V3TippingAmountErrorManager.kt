package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.android.entities.UserConfig

/**
 * Decides whether the tipping amount error screen should stay, from the user config; create()
 * returns the default implementation.
 */
interface V3TippingAmountErrorManager {
    fun shouldAmountErrorScreenStay(userConfig: UserConfig?): Boolean

    companion object {
        fun create(): V3TippingAmountErrorManager = V3TippingAmountErrorManagerImpl()
    }
}
