/*
 * Reads and writes reader configurations in the configuration table through DatabaseWrapper. A row
 * is found by tag, user id and API level. It becomes a ReaderConfiguration only when its stored
 * user info hash equals the caller's. Otherwise get returns null, so a stale row acts as a cache
 * miss until store replaces it.
 */
package com.torlatro.sdk.feature.cardreader.readers.storage

import android.content.ContentValues
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.configuration.readerConfigurator
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.PinByPassSupported
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate
import java.io.IOException

class ConfigurationStorageImpl(val db: DatabaseWrapper) : ConfigurationStorage {
    override fun clear() {
        db.delete(TABLE_NAME, null)
    }

    /**
     * Returns null when the query yields no cursor or no row. Only the first row is read, and use
     * closes the cursor. For example, a row stored for API level 5 is not found by a call with 6.
     * A matching row with hash h1 queried with h2 logs a warning and returns null.
     */
    override fun get(tag: String, userId: String, userInfoHash: String, apiLevel: Int): ReaderConfiguration? = db.query(TABLE_NAME, PROJECTION, SELECTION_VALID_CONFIGURATION, arrayOf(tag, userId, apiLevel.toString()))
        ?.use { cursor ->
            cursor.moveToFirst().takeIf { it }?.run {
                try {
                    val storedHash = cursor.getString(COLUMN_INDEX_USER_INFO_HASH)
                    when (storedHash) {
                        userInfoHash -> ReaderConfiguration.create(
                            cursor.getLong(COLUMN_INDEX_UPDATE_TIME),
                            cursor.getString(COLUMN_INDEX_SOFTWARE_VERSION),
                            cursor.getString(COLUMN_INDEX_FIRMWARE_VERSION),
                            PinByPassSupported.deserialize(cursor.getInt(COLUMN_INDEX_PIN_BY_PASS)),
                            ReaderSoftwareUpdate.deserialize(cursor.getInt(COLUMN_INDEX_SOFTWARE_UPDATE)),
                            cursor.getBlob(COLUMN_INDEX_COMMANDS)
                        )
                        else -> null.also {
                            Log.readerConfigurator.w("User info hash changed. $storedHash != $userInfoHash")
                        }
                    }
                } catch (e: IOException) {
                    Log.readerConfigurator.e("Can't restore previous configuration for $tag", e)
                    null
                }
            }
        }

    override fun store(tag: String, userId: String, userInfoHash: String, apiLevel: Int, configuration: ReaderConfiguration) {
        // This is a plain insert. The UNIQUE ON CONFLICT REPLACE on tag means a second store for
        // the same tag replaces the old row.
        db.insert(
            TABLE_NAME, ContentValues().apply {
                put(COLUMN_TAG, tag)
                put(COLUMN_USER_ID, userId)
                put(COLUMN_USER_INFO_HASH, userInfoHash)
                put(COLUMN_PLANET_API_LEVEL, apiLevel)
                put(COLUMN_UPDATE_TIME, configuration.timestamp)
                put(COLUMN_SOFTWARE_VERSION, configuration.softwareVersion)
                put(COLUMN_FIRMWARE_VERSION, configuration.firmwareVersion)
                put(COLUMN_PIN_BY_PASS, configuration.pinByPassSupport.serialize())
                put(COLUMN_SOFTWARE_UPDATE, configuration.softwareUpdate.serialize())
                put(COLUMN_COMMANDS, configuration.serializeCommands())
            }
        )
    }
}
