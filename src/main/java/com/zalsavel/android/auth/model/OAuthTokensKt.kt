/*
 * Renders tokens as text holding the user id decoded from the access token, plus the tokens with
 * only two characters kept at each end.
 */
@file:JvmName("OAuthTokensKt")

package com.zalsavel.android.auth.model

import com.zalsavel.android.auth.dto.decodeAsJwtOrNull

fun OAuthTokens.withUserIdAndRedactedTokens(): String {
    val jwt = accessToken?.decodeAsJwtOrNull()
    val userId = jwt?.user?.userId
    // For example, abcdef becomes ab***ef, and a null token stays null.
    val partialAccessToken = accessToken?.run { "${this.take(2)}***${this.takeLast(2)}" }
    val partialRefreshToken = refreshToken?.run { "${this.take(2)}***${this.takeLast(2)}" }

    return mapOf(
            "userId" to userId,
            "tokens" to this.copy(
                    accessToken = partialAccessToken,
                    refreshToken = partialRefreshToken
            ).toString()
    ).toString()
}

fun List<OAuthTokens>.withUserIdAndRedactedTokens(): String {
    return this.map {
        it.withUserIdAndRedactedTokens()
    }.toString()
}
