/*
 * Keeps a single process-wide callback and forwards activity results to it, for the older result
 * flow that is marked deprecated in favour of the Activity Result API.
 */
package com.obdatra.sdk.hips.ui.internal.callback

import android.content.Intent

import com.obdatra.sdk.core.internal.model.HipsException
import com.obdatra.sdk.core.internal.types.HipsDeclineErrorCode
import com.obdatra.sdk.hips.ui.CallbackManager

internal object CallbackManagerImpl : CallbackManager {

    /**
     * Only one callback is held at a time; registering again replaces the earlier one.
     */
    private var registeredCallback: Callback? = null

    @Deprecated(
        "This method has been deprecated in favor of using the Activity Result API. " +
            "See documentation for detailed usage"
    )
    fun registerCallback(callback: Callback) {
        this.registeredCallback = callback
    }

    @Deprecated(
        "This method has been deprecated in favor of using the Activity Result API. " +
            "See documentation for detailed usage"
    )
    fun unregisterCallback() {
        this.registeredCallback = null
    }

    /**
     * The elvis branch runs only when no callback is registered, since the callback returns a
     * non-null Boolean. In that case a HipsException with TECHNICAL_ERROR is thrown instead of
     * returning false.
     */
    @Deprecated("This method has been deprecated in favor of using the Activity Result API")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        registeredCallback?.onActivityResult(requestCode, resultCode, data)
            ?: throw HipsException(
                HipsDeclineErrorCode.TECHNICAL_ERROR,
                "CallbackManagerImpl callback not registered"
            )

    interface Callback {
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
    }
}
