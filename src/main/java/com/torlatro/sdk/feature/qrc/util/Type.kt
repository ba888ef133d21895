/*
 * Casts the receiver to T with as?, giving null for null or non-T values.
 */
package com.torlatro.sdk.feature.qrc.util

@Suppress("NOTHING_TO_INLINE")
internal inline fun <reified T : Any> Any?.typeOrNull(): T? = this as? T
