/*
 * Decides whether the fast contactless flow applies, from three inputs: the payment method, a beta
 * flag in the user config and the terminal check in Build.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.feature.cardreader.readers.core.extensions.Build

class FastContactlessManagerImpl: FastContactlessManager {
    /**
     * The flag counts as off when the config, its user info or the beta feature list is null.
     */
    fun UserConfig?.fastContactlessBetaFlag(): Boolean =
        this?.userInfo?.betaFeatures?.contains(BETA_FLAG_FAST_CONTACTLESS) ?: false

    /**
     * True only for contactless with the beta flag set and Build.isTorlatroTerminal() false.
     */
    override fun shouldSupportFastContactlessFlow(method: PaymentMethod, userConfig: UserConfig?): Boolean {
        return method == PaymentMethod.Contactless && userConfig.fastContactlessBetaFlag() && !Build.isTorlatroTerminal()
    }
}
