/*
 * Implements the Room database over three tables, offlineBatch, terminal_settings and
 * reversal_table, at schema version 2. createOpenHelper wires a RoomOpenHelper delegate that
 * creates or drops the tables, stamps the identity hash and forwards lifecycle events to
 * registered callbacks. createInvalidationTracker lists the same three tables for change
 * notification. Each DAO accessor builds its implementation on first call and caches it, and
 * clearAllTables empties all tables in one transaction before compacting the file.
 */
package com.obdatra.sdk.core.internal.database;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.obdatra.sdk.core.internal.database.dao.OfflineBatchDao;
import com.obdatra.sdk.core.internal.database.dao.OfflineBatchDao_Impl;
import com.obdatra.sdk.core.internal.database.dao.ReversalTransactionsDao;
import com.obdatra.sdk.core.internal.database.dao.ReversalTransactionsDao_Impl;
import com.obdatra.sdk.core.internal.database.dao.TerminalSettingsDao;
import com.obdatra.sdk.core.internal.database.dao.TerminalSettingsDao_Impl;

import java.lang.Class;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class HipsDatabase_Impl extends HipsDatabase {
  // Volatile so the unlocked read in offlineBatchDao sees a fully constructed instance published
  // by another thread; it stays null until that accessor first runs.
  private volatile OfflineBatchDao _offlineBatchDao;

  private volatile TerminalSettingsDao _terminalSettingsDao;

  private volatile ReversalTransactionsDao _reversalTransactionsDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // Version 2 is what RoomOpenHelper compares with the file's stored version to choose between
    // creating, migrating or just opening; the two hash strings passed after the delegate are
    // checked against the identity hash stored in room_master_table when an existing database
    // opens.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `offlineBatch` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `transactionType` TEXT NOT NULL, `hash` TEXT NOT NULL, `currency` TEXT NOT NULL, `cashierToken` TEXT NOT NULL, `employeeNumber` TEXT NOT NULL, `grossAmount` INTEGER NOT NULL, `netAmount` INTEGER NOT NULL, `cashbackAmount` INTEGER NOT NULL, `reference` TEXT NOT NULL, `metadata1` TEXT NOT NULL, `metadata2` TEXT NOT NULL, `webHook` TEXT NOT NULL, `tipAmount` INTEGER NOT NULL, `vatAmount` INTEGER NOT NULL, `pos_entry_mode` TEXT NOT NULL, `tlv` TEXT NOT NULL, `test` INTEGER NOT NULL)");
        // Only blocked, enforceUpdates and success lack NOT NULL here, which matches the nullable
        // Boolean handling in TerminalSettingsDao_Impl.
        db.execSQL("CREATE TABLE IF NOT EXISTS `terminal_settings` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `terminalId` TEXT NOT NULL, `terminalIdEmvCompatible` TEXT NOT NULL, `terminalMacAddress` TEXT NOT NULL, `terminalType` TEXT NOT NULL, `blocked` INTEGER, `enforceUpdates` INTEGER, `success` INTEGER, `merchantId` TEXT NOT NULL, `merchantName` TEXT NOT NULL, `merchantCompanyNumber` TEXT NOT NULL, `merchantTaxVatNumber` TEXT NOT NULL, `merchantAddressLine1` TEXT NOT NULL, `merchantAddressLine2` TEXT NOT NULL, `merchantCity` TEXT NOT NULL, `merchantRegion` TEXT NOT NULL, `merchantCountry` TEXT NOT NULL, `merchantPhone` TEXT NOT NULL, `merchantLatitude` REAL NOT NULL, `merchantLongitude` REAL NOT NULL, `dcc` INTEGER NOT NULL, `defaultTip` INTEGER NOT NULL, `offlinePin` INTEGER NOT NULL, `offlineFloorLimit` INTEGER NOT NULL, `maxTipMultiplier` REAL NOT NULL, `defaultTipFlow` INTEGER NOT NULL, `defaultCurrency` TEXT NOT NULL, `allowOffline` INTEGER NOT NULL, `allowCashback` INTEGER NOT NULL, `parameterUpdateAt` TEXT NOT NULL, `timeNow` TEXT NOT NULL, `locale` TEXT NOT NULL, `isUpdatesAvailable` INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `reversal_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `paymentId` TEXT NOT NULL, `originalIdempotencyKey` TEXT NOT NULL, `reason` TEXT NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The fixed row id 42 holds the identity hash; INSERT OR REPLACE keeps exactly one such
        // row even if table creation runs again.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '634a075fefb8bc5e40bfb244010ec8d6')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // The three tables are dropped before callbacks hear onDestructiveMigration, so a callback
        // already sees them gone.
        db.execSQL("DROP TABLE IF EXISTS `offlineBatch`");
        db.execSQL("DROP TABLE IF EXISTS `terminal_settings`");
        db.execSQL("DROP TABLE IF EXISTS `reversal_table`");
        // mCallbacks is null when no callbacks were registered, hence the null check here and in
        // the lifecycle methods below.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // mDatabase is assigned and the invalidation tracker initialised before user callbacks
        // run, so a callback that queries through Room finds the database ready.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Runs before any migration step touches the schema.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        // Accepts every existing schema without inspecting its tables, so a file whose columns
        // differ from the CREATE statements above is opened as it is.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "634a075fefb8bc5e40bfb244010ec8d6", "634a075fefb8bc5e40bfb244010ec8d6");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The helper comes from the factory in the builder's configuration; config.name selects the
    // database file.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // No shadow tables or views exist, so both maps are empty; writes to these three tables are
    // what notify observers.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "offlineBatch","terminal_settings","reversal_table");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The three deletes commit together; if any throws, setTransactionSuccessful is skipped and
      // endTransaction rolls all of them back.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `offlineBatch`");
      _db.execSQL("DELETE FROM `terminal_settings`");
      _db.execSQL("DELETE FROM `reversal_table`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // A FULL checkpoint moves the write-ahead log into the main file so that VACUUM then works
      // on the emptied tables.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when this call was nested in an
      // outer transaction that endTransaction did not close.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO type to the converter classes it requires; OfflineBatchDao_Impl and
    // TerminalSettingsDao_Impl both report an empty list.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(OfflineBatchDao.class, OfflineBatchDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(TerminalSettingsDao.class, TerminalSettingsDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ReversalTransactionsDao.class, ReversalTransactionsDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    // Empty: no auto-migration specs are declared, and getAutoMigrations below likewise returns no
    // migrations.
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public OfflineBatchDao offlineBatchDao() {
    // Double-checked locking: the first check avoids the lock once the DAO exists, and the second,
    // under the lock, stops two racing callers from each building an instance.
    if (_offlineBatchDao != null) {
      return _offlineBatchDao;
    } else {
      synchronized(this) {
        if(_offlineBatchDao == null) {
          _offlineBatchDao = new OfflineBatchDao_Impl(this);
        }
        return _offlineBatchDao;
      }
    }
  }

  @Override
  public TerminalSettingsDao terminalSettingsDao() {
    // Same lazy pattern as offlineBatchDao; all three accessors lock on this database object.
    if (_terminalSettingsDao != null) {
      return _terminalSettingsDao;
    } else {
      synchronized(this) {
        if(_terminalSettingsDao == null) {
          _terminalSettingsDao = new TerminalSettingsDao_Impl(this);
        }
        return _terminalSettingsDao;
      }
    }
  }

  @Override
  public ReversalTransactionsDao reversalTransactionsDao() {
    if (_reversalTransactionsDao != null) {
      return _reversalTransactionsDao;
    } else {
      synchronized(this) {
        if(_reversalTransactionsDao == null) {
          _reversalTransactionsDao = new ReversalTransactionsDao_Impl(this);
        }
        return _reversalTransactionsDao;
      }
    }
  }
}
