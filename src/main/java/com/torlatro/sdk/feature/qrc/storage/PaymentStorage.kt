package com.torlatro.sdk.feature.qrc.storage

/**
 * Storage interface for QR code payment settings.
 */
public interface PaymentStorage {
    /**
     * Indicates if the payment instructions onboarding screen should be shown upon entering the payment flow
     */
    public var shouldOpenInfoOnBoarding: Boolean

    /**
     * The empty companion lets the create extension be called on PaymentStorage itself.
     */
    public companion object
}
