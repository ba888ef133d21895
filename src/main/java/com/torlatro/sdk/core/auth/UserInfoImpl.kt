/*
 * Plain value holder for User.Info; as a data class, its equality, hashCode and copy cover all
 * seven fields.
 */
package com.torlatro.sdk.core.auth

import com.torlatro.android.entities.CountryId
import com.torlatro.android.entities.CurrencyId
import com.torlatro.android.entities.TimeZoneId

/**
 * Only timeZone and currency are non-null.
 */
internal data class UserInfoImpl(
    override val userId: String?,
    override val publicName: String?,
    override val imageUrl: User.ProfileImageUrl?,
    override val organizationId: String?,
    override val timeZone: TimeZoneId,
    override val country: CountryId?,
    override val currency: CurrencyId,
) : User.Info
