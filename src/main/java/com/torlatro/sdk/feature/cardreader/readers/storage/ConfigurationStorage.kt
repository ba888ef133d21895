/*
 * Defines the store for cached reader configurations and its table lifecycle. onCreate builds the
 * table, and onUpgrade from any version below 3 drops and rebuilds it, discarding stored rows.
 * create wraps a DatabaseWrapper in ConfigurationStorageImpl.
 */
package com.torlatro.sdk.feature.cardreader.readers.storage

import android.database.sqlite.SQLiteDatabase
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration

interface ConfigurationStorage {
    fun get(tag: String, userId: String, userInfoHash: String, apiLevel: Int): ReaderConfiguration?

    fun store(tag: String, userId: String, userInfoHash: String, apiLevel: Int, configuration: ReaderConfiguration)

    fun clear()

    companion object : Storage.Helper {
        fun create(db: DatabaseWrapper): ConfigurationStorage = ConfigurationStorageImpl(db)

        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(CREATE_TABLE_QUERY)
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            if (oldVersion < 3) {
                db.execSQL("DROP TABLE $TABLE_NAME")
                db.execSQL(CREATE_TABLE_QUERY)
            }
        }
    }
}
