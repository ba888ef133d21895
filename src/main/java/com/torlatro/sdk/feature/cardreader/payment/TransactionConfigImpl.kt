/*
 * Holds the context, descriptors, payment method and network client for one transaction's exchange
 * with the backend.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.network.NetworkClient

/**
 * The conversation settings of one transaction with the backend.
 */
internal class TransactionConfigImpl(
    override val context: String,
    override val descriptors: List<ByteArray>,
    override val method: PaymentMethod,
    override val networkClient: NetworkClient,
) : TransactionConfig() {
    /**
     * Returns a new config with only the context replaced; the same descriptors list and client
     * objects are shared.
     */
    override fun mutate(context: String): TransactionConfig = TransactionConfigImpl(context, descriptors, method, networkClient)
}
