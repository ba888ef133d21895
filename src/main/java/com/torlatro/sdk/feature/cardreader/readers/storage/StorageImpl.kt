/*
 * Opens one SQLite database and hands it to the readers and configuration storages. The update
 * storage is built from the context alone, and the encryption keys storage from the context plus
 * the password, each on first access.
 */
package com.torlatro.sdk.feature.cardreader.readers.storage

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

internal class StorageImpl(
    private val context: Context,
    private val password: String,
) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION), Storage {
    override val update by lazy { UpdateStorage.Factory.create(context) }
    /**
     * Each wrapper gets a reference to getWritableDatabase, so both share this helper's database.
     */
    override val readers by lazy { ReadersStorage.create(DatabaseWrapperImpl(::getWritableDatabase)) }
    override val configuration by lazy { ConfigurationStorage.create(DatabaseWrapperImpl(::getWritableDatabase)) }
    override val encryptionKeys by lazy { EncryptionKeysStorage.create(context, password) }

    override fun onCreate(database: SQLiteDatabase) {
        ReadersStorage.onCreate(database)
        ConfigurationStorage.onCreate(database)
    }

    /**
     * Both helpers see the same version pair and decide their own steps.
     */
    override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        ReadersStorage.onUpgrade(database, oldVersion, newVersion)
        ConfigurationStorage.onUpgrade(database, oldVersion, newVersion)
    }
}
