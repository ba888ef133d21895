package com.obdatra.sdk.hips.common.model

/**
 * Transaction Type
 * @param type string value of the transaction type
 */
public enum class TransactionType(public val type: String) {
    /**
     * PURCHASE is also the fallback in getType, so unknown strings map to it.
     */
    PURCHASE("purchase"),
    PREAUTHORIZATION("pre_authorization"),
    CAPTURE("capture");

    public companion object {
        /**
         * Looks up the transaction type by its string value, falling back to PURCHASE
         */
        public fun getType(type: String?): TransactionType {
            // Matching is exact and case-sensitive, so null, "Capture" and "refund" all yield
            // PURCHASE.
            return try {
                TransactionType.values().firstOrNull { it.type == type } ?: TransactionType.PURCHASE
            } catch (exception: Exception) {
                TransactionType.PURCHASE
            }
        }
    }
}
