/*
 * Groups the four storages behind one interface, with a factory that builds the SQLite-backed
 * implementation.
 */
package com.torlatro.sdk.feature.cardreader.readers.storage

import android.content.Context
import android.database.sqlite.SQLiteDatabase

/**
 * Provides access to the update, readers, configuration and encryption keys storages.
 */
internal interface Storage {
    val update: UpdateStorage
    val readers: ReadersStorage
    val configuration: ConfigurationStorage
    val encryptionKeys: EncryptionKeysStorage

    /**
     * Schema hooks that StorageImpl forwards its SQLiteOpenHelper callbacks to.
     */
    interface Helper {
        fun onCreate(db: SQLiteDatabase)
        fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int)
    }

    @Suppress("unused")
    companion object {
        /**
         * The password reaches only the encryption keys storage.
         */
        fun create(context: Context, password: String): Storage = StorageImpl(context, password)
    }
}
