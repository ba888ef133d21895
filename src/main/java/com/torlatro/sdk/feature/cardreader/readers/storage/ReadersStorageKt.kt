/*
 * Defines the readers table schema: its name, the column names, the create statement, the
 * selections used by ReadersStorageImpl, and the projection whose order the COLUMN_INDEX constants
 * mirror.
 */
@file:JvmName("ReadersStorageKt")

package com.torlatro.sdk.feature.cardreader.readers.storage

internal const val READERS_TABLE_NAME = "readers"

/**
 * These indices are positions in READERS_PROJECTION; reorder both together.
 */
internal const val COLUMN_INDEX_TAG = 0
internal const val COLUMN_INDEX_NAME = 1
internal const val COLUMN_INDEX_MODEL = 2
internal const val COLUMN_INDEX_COLOR = 3
internal const val COLUMN_INDEX_SERIAL = 4
internal const val COLUMN_INDEX_APP_VERSION_CODE = 5
internal const val COLUMN_INDEX_APP_VERSION_NAME = 6
internal const val COLUMN_INDEX_FW_VERSION = 7
internal const val COLUMN_INDEX_BLE_VERSION = 8
internal const val COLUMN_INDEX_HARDWARE_CAPABILITIES = 9
/**
 * Position 10 of READERS_PROJECTION is the dukpt_ksn_size column.
 */
internal const val COLUMN_INDEX_DUKPT_KSN_HEX = 10

internal const val READERS_COLUMN_TAG = "tag"
/**
 * Stored as 0 or 1, so rows are hidden rather than deleted.
 */
internal const val COLUMN_REMOVED = "removed"
internal const val COLUMN_NAME = "name"
internal const val COLUMN_MODEL = "model"
internal const val COLUMN_COLOR = "color"
internal const val COLUMN_SERIAL = "serial"
/**
 * These column names are persisted in existing databases, so renaming one needs an onUpgrade step.
 */
internal const val COLUMN_APP_VERSION_CODE = "pa_version_code"
internal const val COLUMN_APP_VERSION_NAME = "pa_version_name"
internal const val COLUMN_FW_VERSION = "fw_version"
internal const val COLUMN_BLE_VERSION = "ble_version"
internal const val COLUMN_HARDWARE_CAPABILITIES = "hw_capabilities"
internal const val COLUMN_DUKPT_KSN_SIZE = "dukpt_ksn_size"

internal const val SELECTION_ENABLED = "$COLUMN_REMOVED = 0"
/**
 * The tag is bound as a selection argument rather than concatenated into the SQL.
 */
internal const val SELECTION_BY_TAG = "$READERS_COLUMN_TAG = ?"

/**
 * ON CONFLICT REPLACE on tag turns a duplicate insert into delete-then-insert, and ble_version is
 * the only column here without NOT NULL.
 */
internal val READERS_CREATE_TABLE_QUERY =
    """
    CREATE TABLE readers (
         $READERS_COLUMN_TAG TEXT UNIQUE ON CONFLICT REPLACE NOT NULL,
         $COLUMN_REMOVED NUMERIC NOT NULL DEFAULT(0),
         $COLUMN_NAME TEXT NOT NULL,
         $COLUMN_MODEL NUMERIC NOT NULL,
         $COLUMN_COLOR NUMERIC NOT NULL,
         $COLUMN_SERIAL TEXT NOT NULL,
         $COLUMN_APP_VERSION_CODE NUMERIC NOT NULL,
         $COLUMN_APP_VERSION_NAME TEXT NOT NULL,
         $COLUMN_FW_VERSION TEXT NOT NULL,
         $COLUMN_BLE_VERSION TEXT,
         $COLUMN_HARDWARE_CAPABILITIES NUMERIC NOT NULL,
         $COLUMN_DUKPT_KSN_SIZE INTEGER NOT NULL
    )
    
    """.trimIndent()

/**
 * Omits removed, so query cannot read the flag back.
 */
internal val READERS_PROJECTION =
    arrayOf(
        READERS_COLUMN_TAG,
        COLUMN_NAME,
        COLUMN_MODEL,
        COLUMN_COLOR,
        COLUMN_SERIAL,
        COLUMN_APP_VERSION_CODE,
        COLUMN_APP_VERSION_NAME,
        COLUMN_FW_VERSION,
        COLUMN_BLE_VERSION,
        COLUMN_HARDWARE_CAPABILITIES,
        COLUMN_DUKPT_KSN_SIZE,
    )
