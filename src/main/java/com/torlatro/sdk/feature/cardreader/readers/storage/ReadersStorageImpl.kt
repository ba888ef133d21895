/*
 * Maps CardReaderInfo objects to and from rows of the readers table through a DatabaseWrapper.
 * replace writes a full row and re-enables it, and disable only flips the removed flag. query
 * returns the enabled rows as tag-and-info pairs, reading columns by position in
 * READERS_PROJECTION order.
 */
package com.torlatro.sdk.feature.cardreader.readers.storage

import android.content.ContentValues
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderSoftwareInfo

internal class ReadersStorageImpl(
    private val db: DatabaseWrapper,
) : ReadersStorage {
    /**
     * This is a soft delete: the row stays but query skips it. Because tag is unique, at most one
     * row changes, and the result is true only if the tag existed.
     */
    override fun disable(tag: String): Boolean {
        val values = ContentValues().apply {
            put(COLUMN_REMOVED, 1)
        }

        return db.update(READERS_TABLE_NAME, values, SELECTION_BY_TAG, arrayOf(tag)) != 0
    }

    override fun query(): List<Pair<String, CardReaderInfo>> =
        db.query(READERS_TABLE_NAME, READERS_PROJECTION, SELECTION_ENABLED).use {
            // Yields the same cursor for each row until moveToNext fails, and a null cursor gives
            // an empty sequence. toList runs inside use, so every row is read before the cursor
            // closes.
            generateSequence { if (it?.moveToNext() == true) it else null }
                .mapNotNull { cursor ->
                    val model = ReaderModel.deserialize(cursor.getInt(COLUMN_INDEX_MODEL)) ?: return@mapNotNull null
                    val capabilities = ReaderCapabilities.decodeFromInt(cursor.getLong(COLUMN_INDEX_HARDWARE_CAPABILITIES))
                    val info = ReaderSoftwareInfo(
                        cursor.getLong(COLUMN_INDEX_APP_VERSION_CODE),
                        cursor.getString(COLUMN_INDEX_APP_VERSION_NAME),
                        cursor.getString(COLUMN_INDEX_FW_VERSION),
                        cursor.getString(COLUMN_INDEX_BLE_VERSION),
                    )
                    // Positional reads must follow the READERS_PROJECTION order.
                    cursor.getString(COLUMN_INDEX_TAG) to CardReaderInfo(
                        model,
                        cursor.getString(COLUMN_INDEX_NAME),
                        ReaderColor.deserialize(cursor.getInt(COLUMN_INDEX_COLOR)),
                        cursor.getString(COLUMN_INDEX_SERIAL),
                        capabilities,
                        info,
                        cursor.getInt(COLUMN_INDEX_DUKPT_KSN_HEX),
                    )
                }
                .distinctBy { (tag, info) ->
                    // Integrated readers are identified by their model rather than by tag
                    if (info.capabilities.isIntegratedReader) info.model.name else tag
                }
                .toList()
        }

    /**
     * The tag column's ON CONFLICT REPLACE makes this insert overwrite an existing row with the
     * same tag, and setting removed to 0 restores a disabled reader.
     */
    override fun replace(tag: String, info: CardReaderInfo) {
        val values = ContentValues().apply {
            put(READERS_COLUMN_TAG, tag)
            put(COLUMN_NAME, info.name)
            put(COLUMN_REMOVED, 0)
            put(COLUMN_MODEL, info.model.serialize())
            put(COLUMN_COLOR, info.color.serialize())
            put(COLUMN_SERIAL, info.serial)
            put(COLUMN_APP_VERSION_CODE, info.software.softwareVersionCode)
            put(COLUMN_APP_VERSION_NAME, info.software.softwareVersionName)
            put(COLUMN_FW_VERSION, info.software.firmwareVersion)
            put(COLUMN_BLE_VERSION, info.software.bluetoothVersion)
            put(COLUMN_HARDWARE_CAPABILITIES, info.capabilities.encodeToLong())
            put(COLUMN_DUKPT_KSN_SIZE, info.dukptKsnSize)
        }

        db.insert(READERS_TABLE_NAME, values)
    }
}
