/*
 * Keeps one terminal token per path in shared preferences, under a key made of a fixed prefix plus
 * the path. Every saved or loaded token is also handed, with its path, to the authentication
 * interceptor. A missing token loads as an empty string.
 */
package com.obdatra.sdk.core.internal.terminal.device

import android.content.SharedPreferences
import com.obdatra.sdk.core.internal.network.interceptor.AuthenticationInterceptor
import com.obdatra.sdk.core.internal.store.PreferenceHelper.get
import com.obdatra.sdk.core.internal.store.PreferenceHelper.set

class TerminalTokenStore(
    private val authenticationInterceptor: AuthenticationInterceptor,
    private val sharedPreferences: SharedPreferences
) :
    Store<TerminalTokenStore.Load> {
    data class Load(
        val terminalToken: String
    )

    override fun save(value: String?, path: String?) {
        /**
         * A null path formats as the text null inside the key, while the interceptor receives an
         * empty string for it.
         */
        val key = String.format(storeKeyPrefix, path)
        authenticationInterceptor.updateConfig(path.orEmpty(), value.orEmpty())
        sharedPreferences.set(key, value)
    }

    override fun load(path: String?): Load {
        val key = String.format(storeKeyPrefix, path)
        val value = sharedPreferences.get(key, "") ?: ""
        // The interceptor is updated even when the stored token is empty.
        authenticationInterceptor.updateConfig(path.orEmpty(), value)
        return Load(value)
    }

    private companion object {
        const val storeKeyPrefix = "KEY_STORED_TERMINAL_TOKEN_%s"
    }
}
