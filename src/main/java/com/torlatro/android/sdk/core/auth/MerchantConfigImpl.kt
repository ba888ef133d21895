/*
 * Forwards user-config lookups directly to TorlatroAuth and exposes config updates as state held
 * in the file-level mutableUserConfigState.
 */
package com.torlatro.android.sdk.core.auth

import com.zalsavel.android.auth.TorlatroAuth
import com.zalsavel.android.auth.model.UserConfig
import com.zalsavel.android.commons.state.State
import com.zalsavel.android.core.data.result.Result

class MerchantConfigImpl(private val auth: TorlatroAuth) : MerchantConfig {

    /**
     * Locks on the class and reuses the file-level instance, so every MerchantConfigImpl shares
     * one listener registration and one state, built from whichever auth got there first.
     */
    private val userConfigStateDelegate by lazy { synchronized(MerchantConfigImpl::class.java) { mutableUserConfigState ?: MutableUserConfigState(auth).also { mutableUserConfigState = it } } }

    override fun getUserConfig() = auth.getUserConfig()
    override fun getUserConfigAsync(onResult: (Result<UserConfig, Throwable>) -> Unit) = auth.getUserConfigAsync(onResult)

    override val userConfigState: State<UserConfig?> get() = synchronized(this) { userConfigStateDelegate }
}
