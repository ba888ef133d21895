/*
 * Bundles the inputs a transaction runs with: a context string, descriptor byte arrays, a payment
 * method and a network client. The companion invoke lets internal callers write
 * TransactionConfig(...) like a constructor, and it returns a TransactionConfigImpl.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.network.NetworkClient

abstract class TransactionConfig {

    internal abstract val context: String
    internal abstract val descriptors: List<ByteArray>
    internal abstract val method: PaymentMethod
    internal abstract val networkClient: NetworkClient

    companion object {
        @JvmStatic
        internal operator fun invoke(
            context: String,
            descriptors: List<ByteArray>,
            method: PaymentMethod,
            networkClient: NetworkClient
        ): TransactionConfig = TransactionConfigImpl(context, descriptors, method, networkClient)
    }

    /**
     * Builds a config with a new context instead of changing this one.
     */
    internal abstract fun mutate(context: String): TransactionConfig
}
