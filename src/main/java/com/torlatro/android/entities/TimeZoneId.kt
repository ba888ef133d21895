package com.torlatro.android.entities

import kotlinx.serialization.Serializable

/**
 * A time zone id such as "Europe/Stockholm"; in JSON it is the plain string.
 */
@Serializable
@JvmInline
value class TimeZoneId(val id: String) {
    override fun toString(): String = id
}
