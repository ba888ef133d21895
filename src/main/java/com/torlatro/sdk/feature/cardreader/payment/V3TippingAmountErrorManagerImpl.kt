package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.feature.cardreader.readers.core.extensions.Build

/**
 * Answers from the beta feature list in the user config, and returns false on a Torlatro Terminal
 * without checking that list.
 */
internal class V3TippingAmountErrorManagerImpl : V3TippingAmountErrorManager {

    /**
     * A null config, user info or beta feature list gives false instead of throwing.
     */
    fun UserConfig?.amountErrorScreenStay(): Boolean {
        return this?.userInfo?.betaFeatures?.contains(BETA_FLAG_AMOUNT_ERROR_SCREEN_STAY) ?: false
    }

    /**
     * Always false on a Torlatro Terminal, whatever the beta flag says.
     */
    override fun shouldAmountErrorScreenStay(userConfig: UserConfig?): Boolean = !Build.isTorlatroTerminal() && userConfig.amountErrorScreenStay()
}
