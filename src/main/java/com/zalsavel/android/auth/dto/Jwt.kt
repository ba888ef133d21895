package com.zalsavel.android.auth.dto

import android.util.Base64
import org.json.JSONException
import org.json.JSONObject

/**
 * What the SDK reads from an access token: the scopes it grants and whose it is.
 */
class Jwt(val scopes: List<String>, val user: User?) {
    class User(val userId: String?)
}

/**
 * The claims of this JWT, or null when it is not one. Scopes are read from a `scopes` array or a
 * space-separated `scope` string; the user from a `user` object with `userId`, else `sub`.
 */
fun String.decodeAsJwtOrNull(): Jwt? {
    val parts = split('.')
    if (parts.size < 2) return null
    return try {
        val claims = JSONObject(String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)))
        val scopes = claims.optJSONArray("scopes")?.let { array -> List(array.length()) { array.getString(it) } }
            ?: claims.optString("scope", "").split(' ').filter { it.isNotEmpty() }
        val userId = claims.optJSONObject("user")?.optString("userId", null) ?: claims.optString("sub", null)
        Jwt(scopes, Jwt.User(userId))
    } catch (e: JSONException) {
        null
    } catch (e: IllegalArgumentException) {
        null
    }
}
