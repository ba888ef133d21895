/*
 * Mirrors the merchant config's user-config state into a cached UserConfig and a Merchant state
 * flow, which the user, organization, transaction, country and currency getters read. start()
 * registers an observer on merchantConfig.userConfigState and stop() removes it. Each notification
 * stores the config, then emits LoggedIn built from the user and organization UUIDs, or LoggedOut
 * when the config is null. Until the first notification the merchant stays Initializing and the
 * nullable getters return null.
 */
package com.torlatro.sdk.core.user

import com.torlatro.android.entities.CountryId
import com.torlatro.android.entities.CurrencyId
import com.torlatro.android.entities.TransactionConfig
import com.torlatro.android.entities.UserConfig
import com.torlatro.android.entities.UserInfo
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.util.ExternalConfig
import com.torlatro.sdk.core.auth.Merchant
import com.torlatro.sdk.core.auth.MerchantConfig
import com.torlatro.sdk.core.log.Loggable
import com.torlatro.sdk.core.log.debug
import com.torlatro.sdk.core.log.log
import com.torlatro.sdk.core.log.loggable
import com.torlatro.sdk.core.log.toLog
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.distinctUntilChanged

internal class UserModuleImpl constructor(
    private val merchantConfig: MerchantConfig,
    private val externalConfig: ExternalConfig?
) : UserModule, Loggable by loggable("UserModule") {

    /**
     * Volatile so getters called on other threads see the config written by the observer.
     */
    @Volatile
    private var userConfig: UserConfig? = null


    private val merchantFlow = MutableStateFlow<Merchant>(Merchant.Initializing)
    /**
     * Collectors receive the current merchant first, and equal consecutive values are not
     * re-emitted.
     */
    override val merchant: Flow<Merchant> = merchantFlow.asSharedFlow().distinctUntilChanged()

    private val observer = object : StateObserver<UserConfig?> {
        override fun onNext(state: UserConfig?) {
            log("Storing new user config -> ${state.toLog()}")
            val merchant = state?.let { Merchant.LoggedIn(it.userInfo.userUUID, it.userInfo.organizationUUID) }
                    ?: Merchant.LoggedOut

            // Stored before emitting, so a collector reacting to the new merchant already reads
            // the matching config through the getters.
            userConfig = state
            // tryEmit on a MutableStateFlow never fails, so the result can be ignored.
            merchantFlow.tryEmit(merchant)
        }
    }

    override val organizationUUID: String?
        get() = userInfo?.organizationUUID

    override val userID: String?
        get() = userInfo?.userUUID

    override val userInfo: UserInfo?
        get() = userConfig?.userInfo

    override val transactionConfig: TransactionConfig?
        get() = userConfig?.transactionConfig

    /**
     * With the flag on, any logged-in user reports US whatever userInfo.countryId holds.
     */
    override val countryId: CountryId?
        get() = if (externalConfig?.getBoolean("SIMULATE_UI_FOR_US_USER", false) == true) {
            // when UI is simulated with us user, make sure not to return country id if the user is not logged in.
            if (userInfo != null) {
                CountryId.US
            } else {
                null
            }
        } else {
            userInfo?.countryId
        }

    override val currency: CurrencyId?
        get() = userInfo?.currency

    override val currentMerchant: Merchant
        get() = merchantFlow.value

    /**
     * Stopping does not reset the stored config or merchant, so getters keep returning the last
     * values.
     */
    override fun start() {
        debug("Start observing")
        merchantConfig.userConfigState.addObserver(observer)
    }

    override fun stop() {
        debug("Stop observing")
        merchantConfig.userConfigState.removeObserver(observer)
    }

}
