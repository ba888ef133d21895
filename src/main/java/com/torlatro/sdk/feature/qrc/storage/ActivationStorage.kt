package com.torlatro.sdk.feature.qrc.storage

import kotlinx.coroutines.flow.Flow

/**
 * Storage interface for QR code activation state.
 */
public interface ActivationStorage {

    /**
     * Returns activation enabled for the given [orgId].
     * If not set, default value is `true`.
     *
     * @param orgId organization id
     * @return activation enabled state
     */
    public fun isEnabled(orgId: String): Boolean

    /**
     * Observes activation enabled for the given [orgId].
     *
     * @param orgId organization id
     * @return flow of activation enabled state
     */
    public fun monitor(orgId: String): Flow<Boolean>

    /**
     * Sets activation enabled for the given [orgId].
     *
     * @param orgId organization id
     * @param enabled activation enabled state
     * @return activation enabled state
     */
    public fun setEnabled(orgId: String, enabled: Boolean): Boolean

    /**
     * The empty companion lets factory extensions such as create be called as
     * ActivationStorage.create(...).
     */
    public companion object
}
