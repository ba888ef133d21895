package com.torlatro.sdk.feature.cardreader.payment

/**
 * Each Cvm converts to an upper snake case string, such as OnlinePin to ONLINE_PIN, not to its
 * constant name.
 */
enum class Cvm {
    Unknown, OnlinePin, OfflinePin, Signature, NoCvm, OnDevice;

    override fun toString(): String {
        return when (this) {
            Unknown -> "UNKNOWN"
            OnlinePin -> "ONLINE_PIN"
            OfflinePin -> "OFFLINE_PIN"
            Signature -> "SIGNATURE"
            NoCvm -> "NO_CVM"
            OnDevice -> "ON_DEVICE"
        }
    }
}
