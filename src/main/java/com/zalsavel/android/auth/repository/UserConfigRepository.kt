/*
 * Declares the contract for a user config store: a nullable cached value, calls to read, write,
 * delete and sync, and listeners that receive UserConfig updates. Reads and syncs return a Result
 * holding either a UserConfigImpl or a Throwable. Callers get an instance through the companion
 * factory.
 */
package com.zalsavel.android.auth.repository

import android.content.Context
import com.zalsavel.android.auth.ClientDataProvider
import com.zalsavel.android.auth.executor.Executor
import com.zalsavel.android.auth.model.UserConfig
import com.zalsavel.android.auth.model.UserConfigImpl
import com.zalsavel.android.auth.services.ApiService
import com.zalsavel.android.core.data.result.Result

interface UserConfigRepository {

    companion object {
        /**
         * Being internal, this factory can be called only within this module; it passes all four
         * dependencies unchanged to UserConfigRepositoryImpl.
         */
        internal fun create(context: Context,
                            executor: Executor,
                            clientDataProvider: ClientDataProvider,
                            apiService: ApiService): UserConfigRepository {
            return UserConfigRepositoryImpl(context, executor, clientDataProvider, apiService)
        }
    }

    val cachedUserConfig: UserConfigImpl?
    fun getUserConfig(): Result<UserConfigImpl, Throwable>
    fun setUserConfig(userConfig: UserConfigImpl)
    fun deleteUserConfig()
    fun syncUserConfig(force: Boolean): Result<UserConfigImpl, Throwable>
    fun registerUserConfigUpdateListener(listener: (userConfig: UserConfig) -> Unit)
    fun unregisterUserConfigUpdateListener(listener: (userConfig: UserConfig) -> Unit)
}
