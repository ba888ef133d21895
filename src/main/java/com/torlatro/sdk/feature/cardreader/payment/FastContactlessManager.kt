package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.android.entities.UserConfig

/**
 * Used to decide whether we want to use the fast flow
 * for contactless transactions
 *
 */
interface FastContactlessManager {
    fun shouldSupportFastContactlessFlow(method: PaymentMethod, userConfig: UserConfig?): Boolean

    companion object {
        /**
         * Always returns a new FastContactlessManagerImpl; no instance is shared.
         */
        fun create(): FastContactlessManager {
            return FastContactlessManagerImpl()
        }
    }
}
