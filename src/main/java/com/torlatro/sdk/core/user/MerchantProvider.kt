package com.torlatro.sdk.core.user

import com.torlatro.sdk.core.auth.Merchant

/**
 * Null while the merchant is Initializing or LoggedOut; implementers supply only currentMerchant.
 */
internal interface MerchantProvider {
    /**
     * The current logged in merchant of the app.
     * */
    val currentLoggedInMerchant: Merchant.LoggedIn?
        get() = currentMerchant as? Merchant.LoggedIn

    /**
     * The current merchant of the app.
     * */
    val currentMerchant: Merchant
}
