package com.obdatra.sdk.hips.common.model

import java.io.Serializable

/**
 * Sealed so a when over the five result kinds can be exhaustive; adding a kind breaks such whens
 * lacking else. Java serialization needs each wrapped result type to be Serializable too, or
 * writing throws NotSerializableException.
 */
sealed class HipsResult : Serializable{
    /**
     * @param hipsTransactionResult a class with details about a completed transaction.
     */
    data class Transaction(val hipsTransactionResult:HipsTransactionResult): HipsResult()

    /**
     * @param hipsLoyaltyCardReadResult a class with details about a loyalty card read.
     */
    data class LoyaltyCardRead(val hipsLoyaltyCardReadResult:HipsLoyaltyCardReadResult): HipsResult()

    /**
     * @param hipsActivationResult a class with details about a completed activation.
     */
    data class Activation(val hipsActivationResult:HipsActivationResult): HipsResult()

    /**
     * @param hipsParamsUpdateResult a class with details about a completed parameters update.
     */
    data class ParamsUpdate(val hipsParamsUpdateResult:HipsParamsUpdateResult): HipsResult()

    /**
     * @param hipsOfflineBatchResult a class with details about a completed offline transaction batch process.
     */
    data class OfflineBatch(val hipsOfflineBatchResult:HipsOfflineBatchResult): HipsResult()
}
