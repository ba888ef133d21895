package com.obdatra.sdk.hips.common.model

/**
 * Transaction Status Type
 * @param type string value of the status
 */
public enum class TransactionStatus(public val type: String) {
    /**
     * Only these two statuses exist, each with a lowercase type string.
     */
    SUCCESSFUL("successful"),
    FAILED("failed")
}
