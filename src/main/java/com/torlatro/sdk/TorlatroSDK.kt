package com.torlatro.sdk

import android.app.Activity
import androidx.lifecycle.LiveData
import com.torlatro.sdk.core.auth.User

/**
 * The card reader SDK: configured once, then signs the merchant in and out. Features' screens
 * are started with the intents of ActionUtils.
 */
internal interface TorlatroSDK {

    val versionName: String

    val authState: LiveData<User.AuthState>

    fun isLoggedIn(): Boolean

    /**
     * Signs in through the browser; [toolbarColor] tints the browser's toolbar (the activity's
     * background colour when null).
     */
    fun login(activity: Activity, toolbarColor: Int? = null)

    /**
     * Signs in with a refresh token.
     */
    fun login(token: String)

    fun logout(onResult: ((Result<Boolean>) -> Unit)? = null)

    fun start()

    fun stop()

    companion object {
        @JvmStatic
        fun configure(config: Configuration) = TorlatroSDKImpl.configure(config)

        /**
         * The SDK once configured, null before.
         */
        @JvmStatic
        fun getInstance(): TorlatroSDK? = if (TorlatroSDKImpl.configured) TorlatroSDKImpl else null

        @JvmStatic
        fun isInitialized(): Boolean = TorlatroSDKImpl.configured
    }
}
