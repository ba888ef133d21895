package com.obdatra.sdk.hips.common.model

/**
 * Source Method Type
 * @param type string value of the method
 */
public enum class SourceMethod(public val type: String) {
    /**
     * The type string differs from the constant name, e.g. PURCHASE has type "purchase".
     */
    PURCHASE("purchase"),
    PURCHASE_OFFLINE("purchase_offline"),
    PRE_AUTHORIZATION("pre_authorization"),
    PRE_AUTHORIZATION_OFFLINE("pre_authorization_offline"),
    REFUND("refund"),
    REFUND_OFFLINE("refund_offline")
}
