package com.torlatro.sdk.core.auth

import com.torlatro.android.entities.UserInfo

/**
 * The public view of the user that the SDK's auth state carries.
 */
internal fun UserInfo.toInfo(): User.Info = UserInfoImpl(
    userId = userUUID,
    publicName = publicName,
    imageUrl = imageUrlTemplate?.let { ProfileImageUrlImpl(it) },
    organizationId = organizationUUID,
    timeZone = timeZoneId,
    country = countryId,
    currency = currency,
)
