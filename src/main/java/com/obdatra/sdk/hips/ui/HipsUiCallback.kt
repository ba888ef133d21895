package com.obdatra.sdk.hips.ui

import com.obdatra.sdk.hips.common.model.HipsResult

/**
 * The HipsUiCallback should be implemented by the calling application in order to receive transaction result information
 */
interface HipsUiCallback<T> {

    /**
     * Called when a transaction is completed.
     *
     * @param hipsResult the Hips result
     */
    fun onResult(hipsResult: HipsResult)

    /**
     * Called when an internal error occurs during the Hips transaction.
     *
     * @param errorCode the error code
     * @param errorMessage the error message
     */
    fun onError(errorCode: String, errorMessage: String?)
}
