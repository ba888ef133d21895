/*
 * Holds the configuration table's schema and query constants, used by ConfigurationStorage and its
 * implementation.
 */
@file:JvmName("ConfigurationStorageKt")

package com.torlatro.sdk.feature.cardreader.readers.storage

internal const val TABLE_NAME = "configuration"
internal const val COLUMN_TAG = "tag"
internal const val COLUMN_USER_ID = "user_id"
internal const val COLUMN_USER_INFO_HASH = "user_info_hash"
internal const val COLUMN_PLANET_API_LEVEL = "planet_api_level"
internal const val COLUMN_UPDATE_TIME = "update_time"
internal const val COLUMN_SOFTWARE_VERSION = "software_version"
internal const val COLUMN_FIRMWARE_VERSION = "firmware_version"
internal const val COLUMN_PIN_BY_PASS = "pin_by_pass"
internal const val COLUMN_SOFTWARE_UPDATE = "software_update"
internal const val COLUMN_COMMANDS = "commands"
/**
 * Each index is the position of its column in PROJECTION, not in the table, so reordering
 * PROJECTION means renumbering these.
 */
internal const val COLUMN_INDEX_UPDATE_TIME = 0
internal const val COLUMN_INDEX_SOFTWARE_UPDATE = 1
internal const val COLUMN_INDEX_PIN_BY_PASS = 2
internal const val COLUMN_INDEX_COMMANDS = 3
internal const val COLUMN_INDEX_SOFTWARE_VERSION = 4
internal const val COLUMN_INDEX_FIRMWARE_VERSION = 5
internal const val COLUMN_INDEX_USER_INFO_HASH = 6

internal val PROJECTION = arrayOf(
    COLUMN_UPDATE_TIME,
    COLUMN_SOFTWARE_UPDATE,
    COLUMN_PIN_BY_PASS,
    COLUMN_COMMANDS,
    COLUMN_SOFTWARE_VERSION,
    COLUMN_FIRMWARE_VERSION,
    COLUMN_USER_INFO_HASH
)
/**
 * Placeholders bind in order to tag, user id and API level, matching the argument array in get.
 * The user info hash is checked in code instead.
 */
internal const val SELECTION_VALID_CONFIGURATION = "$COLUMN_TAG=? AND $COLUMN_USER_ID=? AND $COLUMN_PLANET_API_LEVEL=?"
/**
 * Tag is unique with REPLACE on conflict, so the table holds at most one configuration per tag:
 * whichever user or API level wrote it last.
 */
internal const val CREATE_TABLE_QUERY = """CREATE TABLE $TABLE_NAME (
     $COLUMN_TAG TEXT NOT NULL UNIQUE ON CONFLICT REPLACE,
     $COLUMN_USER_ID TEXT NOT NULL,
     $COLUMN_USER_INFO_HASH TEXT NOT NULL,
     $COLUMN_PLANET_API_LEVEL NUMERIC NOT NULL,
     $COLUMN_UPDATE_TIME NUMERIC NOT NULL,
     $COLUMN_SOFTWARE_VERSION TEXT NOT NULL,
     $COLUMN_FIRMWARE_VERSION TEXT NOT NULL,
     $COLUMN_SOFTWARE_UPDATE NUMERIC NOT NULL,
     $COLUMN_PIN_BY_PASS NUMERIC NOT NULL,
     $COLUMN_COMMANDS BLOB NOT NULL
)
"""
