/*
 * Nullable getters that pass a sentinel default to optLong, optDouble and optString, and map that
 * sentinel back to null.
 */
package com.torlatro.sdk.feature.qrc.util

import org.json.JSONObject

private const val JSON_OBJECT_EXT_EMPTY_STRING = "JSON_OBJECT_EXT_EMPTY_STRING"

/**
 * A stored value equal to the sentinel also comes back as null.
 */
fun JSONObject.getLongOrNull(key: String): Long? = optLong(key, Long.MIN_VALUE).takeIf { it != Long.MIN_VALUE }

fun JSONObject.getDoubleOrNull(key: String): Double? = optDouble(key, Double.MIN_VALUE).takeIf { it != Double.MIN_VALUE }

/**
 * Compared by identity, so a stored string with the same text is still returned.
 */
fun JSONObject.getStringOrNull(key: String): String? = optString(key, JSON_OBJECT_EXT_EMPTY_STRING).takeIf { it !== JSON_OBJECT_EXT_EMPTY_STRING }
