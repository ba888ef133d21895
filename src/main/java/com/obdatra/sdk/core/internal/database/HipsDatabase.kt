/*
 * Defines the Room database for offline batches, terminal settings and reversal transactions,
 * storing map columns through MapConverter, and keeps one shared instance in the companion.
 * getInstance builds it lazily through buildDatabase under a lock, and callers then reach the
 * tables through the three DAO accessors.
 */
package com.obdatra.sdk.core.internal.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.obdatra.sdk.core.internal.database.dao.OfflineBatchDao
import com.obdatra.sdk.core.internal.database.dao.ReversalTransactionsDao
import com.obdatra.sdk.core.internal.database.dao.TerminalSettingsDao
import com.obdatra.sdk.core.internal.model.OfflineBatchLocal
import com.obdatra.sdk.core.internal.model.ReversalTransactionsLocal
import com.obdatra.sdk.core.internal.model.TerminalSettingsLocal
import timber.log.Timber

@Database(
    entities = [
        OfflineBatchLocal::class,
        TerminalSettingsLocal::class,
        ReversalTransactionsLocal::class,

        ],
    version = 2,
    exportSchema = false,

    )

@TypeConverters(
    MapConverter::class
)
abstract class HipsDatabase : RoomDatabase() {

    abstract fun offlineBatchDao(): OfflineBatchDao
    abstract fun terminalSettingsDao(): TerminalSettingsDao
    abstract fun reversalTransactionsDao(): ReversalTransactionsDao

    companion object {
        /**
         * Volatile so that a value written under the lock in getInstance is seen by the unlocked
         * read on other threads.
         */
        @Volatile
        private var INSTANCE: HipsDatabase? = null

        /**
         * Adds maxTipMultiplier to existing terminal_settings rows with a default of zero, so a
         * version 1 file moves to version 2 and keeps its rows.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE terminal_settings ADD COLUMN maxTipMultiplier REAL NOT NULL DEFAULT '0.0'")
            }
        }

        /**
         * Adds a locale column to terminal_settings with an empty JSON object as its default.
         */
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE terminal_settings ADD COLUMN locale String NOT NULL DEFAULT '{}'")
            }
        }

        fun getInstance(context: Context): HipsDatabase {
            // Reads INSTANCE once into a local so the null check and the return see the same
            // value, without taking the lock.
            val tempInstance = INSTANCE
            if (tempInstance != null) {
                return tempInstance
            }
            synchronized(this) {
                // Another thread may have built the database while this one waited for the lock
                val existing = INSTANCE
                if (existing != null) {
                    return existing
                }
                val instance = buildDatabase(context)
                INSTANCE = instance
                return instance
            }
        }

        /**
         * Each call creates a new database object on the application context, and only getInstance
         * caches one. If no registered migration covers the stored version,
         * fallbackToDestructiveMigration drops and recreates the tables, and their rows are lost.
         */
        fun buildDatabase(context: Context): HipsDatabase =
            Room.databaseBuilder(
                context.applicationContext,
                HipsDatabase::class.java,
                "hips-sdk.db"
            )
                .addMigrations(
                    MIGRATION_1_2, MIGRATION_3_4
                )
                .fallbackToDestructiveMigration()
                .addCallback(
                    object : RoomDatabase.Callback() {
                        // Runs only when the database file is first created, not on later opens.
                        override fun onCreate(db: SupportSQLiteDatabase) {
                            super.onCreate(db)
                            Timber.d("Creating Hips DB")
                        }
                    }
                )
                .build()
    }
}
