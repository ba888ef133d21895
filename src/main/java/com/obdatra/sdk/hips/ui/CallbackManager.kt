/*
 * Declares the deprecated hook that hands Activity results back to the SDK through
 * onActivityResult, and a factory that supplies its implementation.
 */
package com.obdatra.sdk.hips.ui

import android.content.Intent
import com.obdatra.sdk.hips.ui.internal.callback.CallbackManagerImpl

@Deprecated(message = "This class has been deprecated in favor of using the Activity Result API")
interface CallbackManager  {

    /**
     * Call this method in an Activity onActivityResult.
     */
    @Deprecated(message = "This method has been deprecated in favor of using the Activity Result API")
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean

    object Factory {

        fun create(): CallbackManager {
            // Returns the existing CallbackManagerImpl instance rather than constructing one, so
            // every call yields the same object.
            return CallbackManagerImpl
        }
    }
}
