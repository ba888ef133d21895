/*
 * File name and schema version for SQLiteOpenHelper; raising the version triggers onUpgrade.
 */
@file:JvmName("StorageKt")

package com.torlatro.sdk.feature.cardreader.readers.storage

internal const val DB_NAME = "readers-data.db"
internal const val DB_VERSION = 4
