/*
 * Builds three profile image URLs by substituting l, m or s for each "[size]" in the template.
 */
package com.torlatro.sdk.core.auth

internal data class ProfileImageUrlImpl(private val template: String) : User.ProfileImageUrl {
    override val large = template.replace("[size]", "l")
    override val medium = template.replace("[size]", "m")
    override val small = template.replace("[size]", "s")
}
