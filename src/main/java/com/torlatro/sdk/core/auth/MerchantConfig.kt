package com.torlatro.sdk.core.auth

import androidx.lifecycle.MutableLiveData
import com.zalsavel.android.auth.TorlatroAuth
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.core.Module
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.extensions.toKotlinResult
import com.torlatro.sdk.meta.AppInfo

/**
 * The logged-in merchant's user config.
 */
interface MerchantConfig : Module {

    /**
     * Holds the latest user config, or null while logged out.
     */
    val userConfigState: State<UserConfig>

    /**
     * The current user config, loaded first when none is held yet.
     */
    fun getUserConfigAsync(onResult: (Result<UserConfig>) -> Unit)

    companion object {
        val TYPE = MerchantConfig::class.java

        /**
         * Default auth path. [authState] joins the SDK's public auth states, which follow the
         * user config from now on.
         */
        internal fun create(auth: TorlatroAuth, authState: MutableLiveData<User.AuthState>): MerchantConfig {
            publicApis = publicApis + authState
            return MerchantConfigImpl(auth)
        }

        /**
         * Token-provider auth path: the user config is loaded with the provider's tokens.
         */
        internal fun create(
            authModule: AuthModuleImpl,
            networkModule: NetworkModule,
            torlatroService: TorlatroService,
            appInfo: AppInfo,
            authState: MutableLiveData<User.AuthState>,
        ): MerchantConfig = TokenMerchantConfig(authModule, networkModule, torlatroService, appInfo, authState)
    }
}

internal class MerchantConfigImpl(private val auth: TorlatroAuth) : MerchantConfig {

    /**
     * All instances share the file-level state, so only the first creates it and registers its
     * listeners with auth.
     */
    private val userConfigStateDelegate by lazy {
        mutableUserConfigState ?: MutableUserConfigState(auth).also { mutableUserConfigState = it }
    }

    @Suppress("UNCHECKED_CAST")
    override val userConfigState: State<UserConfig>
        get() = synchronized(this) { userConfigStateDelegate } as State<UserConfig>

    override fun getUserConfigAsync(onResult: (Result<UserConfig>) -> Unit) =
        auth.getUserConfigAsync { onResult(it.toKotlinResult()) }
}
