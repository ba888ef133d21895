package com.obdatra.sdk.hips.common.model

/**
 * Verification Method Type
 * @param type string value of the verification method
 */
public enum class VerificationMethod(public val type: String) {
    /**
     * NONE is a real value with type "none", separate from a missing method.
     */
    NONE("none"),
    PIN("pin"),
    SIGNATURE("signature"),
    CRYPTOGRAM("cryptogram"),
    BIOMETRIC("biometric")
}
