package com.torlatro.sdk.core.user

import com.torlatro.android.entities.CountryId
import com.torlatro.android.entities.CurrencyId
import com.torlatro.android.entities.TransactionConfig
import com.torlatro.android.entities.UserInfo
import com.torlatro.sdk.core.Module
import com.torlatro.sdk.core.auth.Merchant
import kotlinx.coroutines.flow.Flow

/**
 * The logged-in user, as the latest user config tells it; every value is null while logged out.
 */
interface UserModule : Module {

    val merchant: Flow<Merchant>

    val organizationUUID: String?

    val userID: String?

    val userInfo: UserInfo?

    val transactionConfig: TransactionConfig?

    val countryId: CountryId?

    val currency: CurrencyId?

    val currentMerchant: Merchant

    companion object {
        val TYPE = UserModule::class.java
    }
}
