/*
 * Declares the reader table operations, and its companion holds the factory plus the schema create
 * and upgrade hooks that StorageImpl calls.
 */
package com.torlatro.sdk.feature.cardreader.readers.storage

import android.database.sqlite.SQLiteDatabase
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import kotlin.Pair

internal interface ReadersStorage {
    fun query(): List<Pair<String, CardReaderInfo>>

    /**
     * Returns false when no row matched the tag.
     */
    fun disable(tag: String): Boolean

    fun replace(
        tag: String,
        info: CardReaderInfo,
    )

    @Suppress("unused")
    companion object : Storage.Helper {
        fun create(db: DatabaseWrapper): ReadersStorage = ReadersStorageImpl(db)

        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(READERS_CREATE_TABLE_QUERY)
        }

        override fun onUpgrade(
            db: SQLiteDatabase,
            oldVersion: Int,
            newVersion: Int,
        ) {
            // The DUKPT KSN size column exists from database version 4 on
            @Suppress("MagicNumber")
            if (oldVersion < 4) {
                // Fresh databases get this column from onCreate, while rows in upgraded databases
                // read 0 through the default.
                db.execSQL("ALTER TABLE $READERS_TABLE_NAME ADD COLUMN $COLUMN_DUKPT_KSN_SIZE INTEGER DEFAULT 0")
            }
        }
    }
}
