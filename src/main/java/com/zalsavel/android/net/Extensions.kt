/*
 * URL-encodes a string as UTF-8, turning "a b" into "a+b".
 */
package com.zalsavel.android.net

import java.net.URLEncoder

fun String.urlEncode(): String = URLEncoder.encode(this, Charsets.UTF_8.name())
