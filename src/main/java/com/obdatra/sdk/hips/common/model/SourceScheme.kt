package com.obdatra.sdk.hips.common.model

/**
 * Source Scheme Type
 * @param type string value of the scheme
 */
public enum class SourceScheme(public val type: String) {
    /**
     * Each type is the constant name in lowercase, e.g. AMEX gives "amex".
     */
    VISA("visa"),
    MASTERCARD("mastercard"),
    MAESTRO("maestro"),
    AMEX("amex"),
    UNIONPAY("unionpay")
}
