package com.torlatro.android.entities

import kotlinx.serialization.Serializable

/**
 * A time zone id such as "Europe/Stockholm"; in JSON it is the plain string.
 */
@Serializable
@JvmInline
value class TimeZoneId(val id: String) {
    /** The zone itself; an id the JVM does not know gives GMT. */
    val timeZone: java.util.TimeZone get() = java.util.TimeZone.getTimeZone(id)

    override fun toString(): String = id
}
