package com.torlatro.sdk.feature.cardreader.readers.storage

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

/**
 * The few SQLite operations the reader storages use, on a database opened on first use.
 */
interface DatabaseWrapper {
    fun query(table: String, columns: Array<String>, selection: String?, selectionArgs: Array<String>? = null): Cursor
    fun insert(table: String, values: ContentValues): Long
    fun update(table: String, values: ContentValues, whereClause: String?, whereArgs: Array<String>?): Int
    fun delete(table: String, whereClause: String?, whereArgs: Array<String>? = null): Int
}

/**
 * Opens the database through [database] at each call, so nothing is opened before it is used.
 */
class DatabaseWrapperImpl(private val database: () -> SQLiteDatabase) : DatabaseWrapper {
    override fun query(table: String, columns: Array<String>, selection: String?, selectionArgs: Array<String>?): Cursor =
        database().query(table, columns, selection, selectionArgs, null, null, null)

    override fun insert(table: String, values: ContentValues): Long = database().insert(table, null, values)

    override fun update(table: String, values: ContentValues, whereClause: String?, whereArgs: Array<String>?): Int =
        database().update(table, values, whereClause, whereArgs)

    override fun delete(table: String, whereClause: String?, whereArgs: Array<String>?): Int =
        database().delete(table, whereClause, whereArgs)
}
