package com.torlatro.sdk.core.auth

import com.torlatro.android.entities.CountryId
import com.torlatro.android.entities.CurrencyId
import com.torlatro.android.entities.TimeZoneId

internal interface User {

    interface Info {
        val userId: String?
        val publicName: String?
        val imageUrl: ProfileImageUrl?
        val organizationId: String?
        val timeZone: TimeZoneId
        val country: CountryId?
        val currency: CurrencyId
    }

    interface ProfileImageUrl {

        /**
         * A picture of the logged in user/merchant.
         */
        val small: String

        /**
         * A picture of the logged in user/merchant.
         */
        val medium: String

        /**
         * A picture of the logged in user/merchant.
         */
        val large: String
    }

    /**
     * Only LoggedIn carries Info; the other states are singleton objects, so match them with when
     * or is.
     */
    sealed class AuthState {
        object Initial : AuthState()
        data class LoggedIn(val info: Info) : AuthState()
        object LoggingIn : AuthState()
        object LoggedOut : AuthState()
    }
}
