/*
 * Defines the references byte cap and the key names that callers may not use.
 */
@file:JvmName("QrcReferencesBuilderKt")

package com.torlatro.sdk.feature.qrc.model

internal const val MAX_REFERENCE_SIZE_IN_BYTES = 4096
private const val KEY_REFERENCES_API_REFERENCE = "apiReference"

internal val RESERVED_KEYS = arrayOf(KEY_REFERENCES_API_REFERENCE)
