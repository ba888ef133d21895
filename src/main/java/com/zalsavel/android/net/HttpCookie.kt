package com.zalsavel.android.net

import java.net.HttpCookie as JavaHttpCookie

/**
 * Represents an HTTP cookie
 *
 * @property name the cookie name
 * @property value the cookie value
 * @property expiresAt expiration date as unix time
 * @property domain the cookie domain
 * @property path the cookie path
 * @property secure the cookie secure flag
 * @constructor Creates an [HttpCookie] instance
 */
data class HttpCookie(
  val name: String,
  val value: String,
  val expiresAt: Long = EXPIRATION_DATE_UNSPECIFIED,
  val domain: String? = null,
  val path: String? = null,
  val secure: Boolean = false,
) {
  /**
   * Whether this cookie has expired
   */
  fun hasExpired(): Boolean {
    return when (expiresAt) {
      // The -1 sentinel marks a session cookie with no set expiry, so it never reports expired.
      EXPIRATION_DATE_UNSPECIFIED -> { false }
      else -> {
        expiresAt - System.currentTimeMillis() < 0
      }
    }
  }

  internal fun toNetCookie(): JavaHttpCookie {
    return JavaHttpCookie(name, value).apply {
      maxAge = when (expiresAt) {
        EXPIRATION_DATE_UNSPECIFIED -> { EXPIRATION_DATE_UNSPECIFIED }
        // Zero maps to a max age of 0, which java.net.HttpCookie treats as discard at once.
        0L -> { 0 }
        else -> {
          val validFrom = expiresAt - System.currentTimeMillis()
          // Milliseconds become whole seconds with truncation: an expiry 90,500 ms from now gives
          // 90.
          validFrom / 1000
        }
      }
      domain = this@HttpCookie.domain
      path = this@HttpCookie.path
      secure = this@HttpCookie.secure
    }
  }

  companion object {
    const val EXPIRATION_DATE_UNSPECIFIED: Long = -1L
  }
}
