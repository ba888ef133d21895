/*
 * Maps TerminalSettingsLocal objects to rows of the terminal_settings table and back, and looks a
 * row up by terminal MAC address. As in the offline batch DAO, the constructor builds insert,
 * delete and update adapters on the shared RoomDatabase, and each write method runs one adapter
 * call in its own transaction. Besides strings, numbers and booleans, each row carries three
 * nullable Booleans stored as NULL, 0 or 1, and a locale map that MapConverter turns into a string
 * on write and back into a map on read. getSettingsObservable wraps the blocking getSettings
 * lookup for RxJava subscribers.
 */
package com.obdatra.sdk.core.internal.database.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.obdatra.sdk.core.internal.database.MapConverter;
import com.obdatra.sdk.core.internal.model.TerminalSettingsLocal;

import io.reactivex.rxjava3.core.Observable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"unchecked", "deprecation"})
public final class TerminalSettingsDao_Impl extends TerminalSettingsDao {
  // Shared database for every statement and transaction this DAO runs.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<TerminalSettingsLocal> __insertionAdapterOfTerminalSettingsLocal;

  // The delete and update adapters both find the row by id alone.
  private final EntityDeletionOrUpdateAdapter<TerminalSettingsLocal> __deletionAdapterOfTerminalSettingsLocal;

  private final EntityDeletionOrUpdateAdapter<TerminalSettingsLocal> __updateAdapterOfTerminalSettingsLocal;

  public TerminalSettingsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTerminalSettingsLocal = new EntityInsertionAdapter<TerminalSettingsLocal>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) lets an entity with id 0 receive a fresh AUTOINCREMENT id while any other
        // id is inserted as given; OR IGNORE skips a row whose id already exists, so insert then
        // returns -1 and the stored settings stay unchanged.
        return "INSERT OR IGNORE INTO `terminal_settings` (`id`,`terminalId`,`terminalIdEmvCompatible`,`terminalMacAddress`,`terminalType`,`blocked`,`enforceUpdates`,`success`,`merchantId`,`merchantName`,`merchantCompanyNumber`,`merchantTaxVatNumber`,`merchantAddressLine1`,`merchantAddressLine2`,`merchantCity`,`merchantRegion`,`merchantCountry`,`merchantPhone`,`merchantLatitude`,`merchantLongitude`,`dcc`,`defaultTip`,`offlinePin`,`offlineFloorLimit`,`maxTipMultiplier`,`defaultTipFlow`,`defaultCurrency`,`allowOffline`,`allowCashback`,`parameterUpdateAt`,`timeNow`,`locale`,`isUpdatesAvailable`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TerminalSettingsLocal value) {
        // Placeholder order in this binder follows the INSERT column list, from id at 1 to
        // isUpdatesAvailable at 33.
        stmt.bindLong(1, value.getId());
        // Null strings are bound as SQL NULL so every later position stays aligned with its
        // column.
        if (value.getTerminalId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTerminalId());
        }
        if (value.getTerminalIdEmvCompatible() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getTerminalIdEmvCompatible());
        }
        if (value.getTerminalMacAddress() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getTerminalMacAddress());
        }
        if (value.getTerminalType() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getTerminalType());
        }
        // The nullable Boolean becomes null, 1 or 0, and null is bound as SQL NULL; this keeps an
        // unknown blocked state distinct from false, matching the nullable blocked column.
        final Integer _tmp6 = value.getBlocked() == null ? null : (value.getBlocked() ? 1 : 0);
        if (_tmp6 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp6);
        }
        // enforceUpdates, like success just below, follows the same three-way mapping as blocked.
        final Integer _tmp7 = value.getEnforceUpdates() == null ? null : (value.getEnforceUpdates() ? 1 : 0);
        if (_tmp7 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, _tmp7);
        }
        final Integer _tmp8 = value.getSuccess() == null ? null : (value.getSuccess() ? 1 : 0);
        if (_tmp8 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, _tmp8);
        }
        if (value.getMerchantId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getMerchantId());
        }
        if (value.getMerchantName() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getMerchantName());
        }
        if (value.getMerchantCompanyNumber() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getMerchantCompanyNumber());
        }
        if (value.getMerchantTaxVatNumber() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getMerchantTaxVatNumber());
        }
        if (value.getMerchantAddressLine1() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getMerchantAddressLine1());
        }
        if (value.getMerchantAddressLine2() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getMerchantAddressLine2());
        }
        if (value.getMerchantCity() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getMerchantCity());
        }
        if (value.getMerchantRegion() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getMerchantRegion());
        }
        if (value.getMerchantCountry() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getMerchantCountry());
        }
        if (value.getMerchantPhone() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getMerchantPhone());
        }
        // Coordinates are bound as doubles into REAL columns; getSettings reads them back with
        // getDouble.
        stmt.bindDouble(19, value.getMerchantLatitude());
        stmt.bindDouble(20, value.getMerchantLongitude());
        // Non-null booleans such as dcc are stored as 1 for true and 0 for false.
        final int _tmp21 = value.getDcc() ? 1 : 0;
        stmt.bindLong(21, _tmp21);
        final int _tmp22 = value.getDefaultTip() ? 1 : 0;
        stmt.bindLong(22, _tmp22);
        final int _tmp23 = value.getOfflinePin() ? 1 : 0;
        stmt.bindLong(23, _tmp23);
        // offlineFloorLimit and defaultTipFlow are ints widened to long for binding and read back
        // with getInt.
        stmt.bindLong(24, value.getOfflineFloorLimit());
        // maxTipMultiplier is a double stored in a REAL column.
        stmt.bindDouble(25, value.getMaxTipMultiplier());
        stmt.bindLong(26, value.getDefaultTipFlow());
        if (value.getDefaultCurrency() == null) {
          stmt.bindNull(27);
        } else {
          stmt.bindString(27, value.getDefaultCurrency());
        }
        final int _tmp28 = value.getAllowOffline() ? 1 : 0;
        stmt.bindLong(28, _tmp28);
        final int _tmp29 = value.getAllowCashback() ? 1 : 0;
        stmt.bindLong(29, _tmp29);
        if (value.getParameterUpdateAt() == null) {
          stmt.bindNull(30);
        } else {
          stmt.bindString(30, value.getParameterUpdateAt());
        }
        if (value.getTimeNow() == null) {
          stmt.bindNull(31);
        } else {
          stmt.bindString(31, value.getTimeNow());
        }
        // The locale map is turned into a string by MapConverter.fromStringMap; a null result is
        // bound as SQL NULL.
        final String _tmp32 = MapConverter.fromStringMap(value.getLocale());
        if (_tmp32 == null) {
          stmt.bindNull(32);
        } else {
          stmt.bindString(32, _tmp32);
        }
        // isUpdatesAvailable takes the last insert position, 33, stored as 1 or 0.
        final int _tmp33 = value.isUpdatesAvailable() ? 1 : 0;
        stmt.bindLong(33, _tmp33);
      }
    };
    this.__deletionAdapterOfTerminalSettingsLocal = new EntityDeletionOrUpdateAdapter<TerminalSettingsLocal>(__db) {
      @Override
      public String createQuery() {
        // Deletes by id alone; the other fields of the passed object play no part.
        return "DELETE FROM `terminal_settings` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TerminalSettingsLocal value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfTerminalSettingsLocal = new EntityDeletionOrUpdateAdapter<TerminalSettingsLocal>(__db) {
      @Override
      public String createQuery() {
        // Rewrites all 33 columns of the row whose id matches the final placeholder; OR ABORT ends
        // the statement with an exception on a constraint violation.
        return "UPDATE OR ABORT `terminal_settings` SET `id` = ?,`terminalId` = ?,`terminalIdEmvCompatible` = ?,`terminalMacAddress` = ?,`terminalType` = ?,`blocked` = ?,`enforceUpdates` = ?,`success` = ?,`merchantId` = ?,`merchantName` = ?,`merchantCompanyNumber` = ?,`merchantTaxVatNumber` = ?,`merchantAddressLine1` = ?,`merchantAddressLine2` = ?,`merchantCity` = ?,`merchantRegion` = ?,`merchantCountry` = ?,`merchantPhone` = ?,`merchantLatitude` = ?,`merchantLongitude` = ?,`dcc` = ?,`defaultTip` = ?,`offlinePin` = ?,`offlineFloorLimit` = ?,`maxTipMultiplier` = ?,`defaultTipFlow` = ?,`defaultCurrency` = ?,`allowOffline` = ?,`allowCashback` = ?,`parameterUpdateAt` = ?,`timeNow` = ?,`locale` = ?,`isUpdatesAvailable` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TerminalSettingsLocal value) {
        // Positions 1 to 33 repeat the insert binder's order exactly, so the two binders must
        // change together.
        stmt.bindLong(1, value.getId());
        if (value.getTerminalId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTerminalId());
        }
        if (value.getTerminalIdEmvCompatible() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getTerminalIdEmvCompatible());
        }
        if (value.getTerminalMacAddress() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getTerminalMacAddress());
        }
        if (value.getTerminalType() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getTerminalType());
        }
        // Same null, 1 or 0 mapping as on insert, so an update can set blocked back to unknown.
        final Integer _tmp6 = value.getBlocked() == null ? null : (value.getBlocked() ? 1 : 0);
        if (_tmp6 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp6);
        }
        final Integer _tmp7 = value.getEnforceUpdates() == null ? null : (value.getEnforceUpdates() ? 1 : 0);
        if (_tmp7 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, _tmp7);
        }
        final Integer _tmp8 = value.getSuccess() == null ? null : (value.getSuccess() ? 1 : 0);
        if (_tmp8 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, _tmp8);
        }
        if (value.getMerchantId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getMerchantId());
        }
        if (value.getMerchantName() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getMerchantName());
        }
        if (value.getMerchantCompanyNumber() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getMerchantCompanyNumber());
        }
        if (value.getMerchantTaxVatNumber() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getMerchantTaxVatNumber());
        }
        if (value.getMerchantAddressLine1() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getMerchantAddressLine1());
        }
        if (value.getMerchantAddressLine2() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getMerchantAddressLine2());
        }
        if (value.getMerchantCity() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getMerchantCity());
        }
        if (value.getMerchantRegion() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getMerchantRegion());
        }
        if (value.getMerchantCountry() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getMerchantCountry());
        }
        if (value.getMerchantPhone() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getMerchantPhone());
        }
        stmt.bindDouble(19, value.getMerchantLatitude());
        stmt.bindDouble(20, value.getMerchantLongitude());
        final int _tmp21 = value.getDcc() ? 1 : 0;
        stmt.bindLong(21, _tmp21);
        final int _tmp22 = value.getDefaultTip() ? 1 : 0;
        stmt.bindLong(22, _tmp22);
        final int _tmp23 = value.getOfflinePin() ? 1 : 0;
        stmt.bindLong(23, _tmp23);
        stmt.bindLong(24, value.getOfflineFloorLimit());
        stmt.bindDouble(25, value.getMaxTipMultiplier());
        stmt.bindLong(26, value.getDefaultTipFlow());
        if (value.getDefaultCurrency() == null) {
          stmt.bindNull(27);
        } else {
          stmt.bindString(27, value.getDefaultCurrency());
        }
        final int _tmp28 = value.getAllowOffline() ? 1 : 0;
        stmt.bindLong(28, _tmp28);
        final int _tmp29 = value.getAllowCashback() ? 1 : 0;
        stmt.bindLong(29, _tmp29);
        if (value.getParameterUpdateAt() == null) {
          stmt.bindNull(30);
        } else {
          stmt.bindString(30, value.getParameterUpdateAt());
        }
        if (value.getTimeNow() == null) {
          stmt.bindNull(31);
        } else {
          stmt.bindString(31, value.getTimeNow());
        }
        // Same MapConverter serialisation as on insert, so a locale written by either path reads
        // back the same way.
        final String _tmp32 = MapConverter.fromStringMap(value.getLocale());
        if (_tmp32 == null) {
          stmt.bindNull(32);
        } else {
          stmt.bindString(32, _tmp32);
        }
        final int _tmp33 = value.isUpdatesAvailable() ? 1 : 0;
        stmt.bindLong(33, _tmp33);
        // Position 34 is the WHERE id, the same id as position 1, so the row keeps its id.
        stmt.bindLong(34, value.getId());
      }
    };
  }

  @Override
  public long insert(final TerminalSettingsLocal obj) {
    // Throws when called inside a Room suspending transaction while this thread is not in a
    // transaction.
    __db.assertNotSuspendingTransaction();
    // Begin, mark successful, then end in finally: an exception from the adapter skips the mark,
    // and endTransaction rolls the insert back.
    __db.beginTransaction();
    try {
      // Returns the new row id, or -1 when OR IGNORE skipped the row because its id already
      // exists.
      long _result = __insertionAdapterOfTerminalSettingsLocal.insertAndReturnId(obj);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final List<? extends TerminalSettingsLocal> obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // One id per element in list order, all inserted in this one transaction; an empty list
      // returns an empty list.
      List<Long> _result = __insertionAdapterOfTerminalSettingsLocal.insertAndReturnIdsList(obj);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final TerminalSettingsLocal obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A settings object whose id has no row updates nothing and raises no error.
      __updateAdapterOfTerminalSettingsLocal.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<? extends TerminalSettingsLocal> obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All updates in the list commit together or not at all.
      __updateAdapterOfTerminalSettingsLocal.handleMultiple(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final TerminalSettingsLocal obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Removes the row with this object's id, if there is one.
      __deletionAdapterOfTerminalSettingsLocal.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public TerminalSettingsLocal getSettings(final String terminalMacAddress) {
    // SQL equality never matches NULL, so a null terminalMacAddress, bound as NULL below, finds no
    // row and getSettings returns null; a non-null address must match the stored string exactly.
    final String _sql = "SELECT * FROM terminal_settings WHERE terminalMacAddress = ?";
    // Pooled query object with one argument; it is released in finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // Arguments are numbered from 1, as SQLite numbers its placeholders.
    int _argIndex = 1;
    if (terminalMacAddress == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, terminalMacAddress);
    }
    __db.assertNotSuspendingTransaction();
    // false returns the cursor without copying it; null means there is no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indices are looked up by name once; a column missing from the table throws here rather
      // than reading a wrong index.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTerminalId = CursorUtil.getColumnIndexOrThrow(_cursor, "terminalId");
      final int _cursorIndexOfTerminalIdEmvCompatible = CursorUtil.getColumnIndexOrThrow(_cursor, "terminalIdEmvCompatible");
      final int _cursorIndexOfTerminalMacAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "terminalMacAddress");
      final int _cursorIndexOfTerminalType = CursorUtil.getColumnIndexOrThrow(_cursor, "terminalType");
      final int _cursorIndexOfBlocked = CursorUtil.getColumnIndexOrThrow(_cursor, "blocked");
      final int _cursorIndexOfEnforceUpdates = CursorUtil.getColumnIndexOrThrow(_cursor, "enforceUpdates");
      final int _cursorIndexOfSuccess = CursorUtil.getColumnIndexOrThrow(_cursor, "success");
      final int _cursorIndexOfMerchantId = CursorUtil.getColumnIndexOrThrow(_cursor, "merchantId");
      final int _cursorIndexOfMerchantName = CursorUtil.getColumnIndexOrThrow(_cursor, "merchantName");
      final int _cursorIndexOfMerchantCompanyNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "merchantCompanyNumber");
      final int _cursorIndexOfMerchantTaxVatNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "merchantTaxVatNumber");
      final int _cursorIndexOfMerchantAddressLine1 = CursorUtil.getColumnIndexOrThrow(_cursor, "merchantAddressLine1");
      final int _cursorIndexOfMerchantAddressLine2 = CursorUtil.getColumnIndexOrThrow(_cursor, "merchantAddressLine2");
      final int _cursorIndexOfMerchantCity = CursorUtil.getColumnIndexOrThrow(_cursor, "merchantCity");
      final int _cursorIndexOfMerchantRegion = CursorUtil.getColumnIndexOrThrow(_cursor, "merchantRegion");
      final int _cursorIndexOfMerchantCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "merchantCountry");
      final int _cursorIndexOfMerchantPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "merchantPhone");
      final int _cursorIndexOfMerchantLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "merchantLatitude");
      final int _cursorIndexOfMerchantLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "merchantLongitude");
      final int _cursorIndexOfDcc = CursorUtil.getColumnIndexOrThrow(_cursor, "dcc");
      final int _cursorIndexOfDefaultTip = CursorUtil.getColumnIndexOrThrow(_cursor, "defaultTip");
      final int _cursorIndexOfOfflinePin = CursorUtil.getColumnIndexOrThrow(_cursor, "offlinePin");
      final int _cursorIndexOfOfflineFloorLimit = CursorUtil.getColumnIndexOrThrow(_cursor, "offlineFloorLimit");
      final int _cursorIndexOfMaxTipMultiplier = CursorUtil.getColumnIndexOrThrow(_cursor, "maxTipMultiplier");
      final int _cursorIndexOfDefaultTipFlow = CursorUtil.getColumnIndexOrThrow(_cursor, "defaultTipFlow");
      final int _cursorIndexOfDefaultCurrency = CursorUtil.getColumnIndexOrThrow(_cursor, "defaultCurrency");
      final int _cursorIndexOfAllowOffline = CursorUtil.getColumnIndexOrThrow(_cursor, "allowOffline");
      final int _cursorIndexOfAllowCashback = CursorUtil.getColumnIndexOrThrow(_cursor, "allowCashback");
      final int _cursorIndexOfParameterUpdateAt = CursorUtil.getColumnIndexOrThrow(_cursor, "parameterUpdateAt");
      final int _cursorIndexOfTimeNow = CursorUtil.getColumnIndexOrThrow(_cursor, "timeNow");
      final int _cursorIndexOfLocale = CursorUtil.getColumnIndexOrThrow(_cursor, "locale");
      final int _cursorIndexOfIsUpdatesAvailable = CursorUtil.getColumnIndexOrThrow(_cursor, "isUpdatesAvailable");
      final TerminalSettingsLocal _result;
      // Only the first row the cursor yields is mapped; the query has no ORDER BY, so if several
      // rows share a MAC address, SQLite decides which one that is.
      if (_cursor.moveToFirst()) {
        // Mapping follows the column order used by the binders and by the TerminalSettingsLocal
        // constructor.
        final long _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpTerminalId = _cursor.isNull(_cursorIndexOfTerminalId) ? null : _cursor.getString(_cursorIndexOfTerminalId);
        final String _tmpTerminalIdEmvCompatible = _cursor.isNull(_cursorIndexOfTerminalIdEmvCompatible) ? null : _cursor.getString(_cursorIndexOfTerminalIdEmvCompatible);
        final String _tmpTerminalMacAddress = _cursor.isNull(_cursorIndexOfTerminalMacAddress) ? null : _cursor.getString(_cursorIndexOfTerminalMacAddress);
        final String _tmpTerminalType = _cursor.isNull(_cursorIndexOfTerminalType) ? null : _cursor.getString(_cursorIndexOfTerminalType);
        // NULL stays null, so unknown differs from false: NULL gives null, 0 gives false and any
        // other value, such as 1 or 5, gives true.
        final Boolean _tmpBlocked = _cursor.isNull(_cursorIndexOfBlocked) ? null : _cursor.getInt(_cursorIndexOfBlocked) != 0;
        final Boolean _tmpEnforceUpdates = _cursor.isNull(_cursorIndexOfEnforceUpdates) ? null : _cursor.getInt(_cursorIndexOfEnforceUpdates) != 0;
        final Boolean _tmpSuccess = _cursor.isNull(_cursorIndexOfSuccess) ? null : _cursor.getInt(_cursorIndexOfSuccess) != 0;
        final String _tmpMerchantId = _cursor.isNull(_cursorIndexOfMerchantId) ? null : _cursor.getString(_cursorIndexOfMerchantId);
        final String _tmpMerchantName = _cursor.isNull(_cursorIndexOfMerchantName) ? null : _cursor.getString(_cursorIndexOfMerchantName);
        final String _tmpMerchantCompanyNumber = _cursor.isNull(_cursorIndexOfMerchantCompanyNumber) ? null : _cursor.getString(_cursorIndexOfMerchantCompanyNumber);
        final String _tmpMerchantTaxVatNumber = _cursor.isNull(_cursorIndexOfMerchantTaxVatNumber) ? null : _cursor.getString(_cursorIndexOfMerchantTaxVatNumber);
        final String _tmpMerchantAddressLine1 = _cursor.isNull(_cursorIndexOfMerchantAddressLine1) ? null : _cursor.getString(_cursorIndexOfMerchantAddressLine1);
        final String _tmpMerchantAddressLine2 = _cursor.isNull(_cursorIndexOfMerchantAddressLine2) ? null : _cursor.getString(_cursorIndexOfMerchantAddressLine2);
        final String _tmpMerchantCity = _cursor.isNull(_cursorIndexOfMerchantCity) ? null : _cursor.getString(_cursorIndexOfMerchantCity);
        final String _tmpMerchantRegion = _cursor.isNull(_cursorIndexOfMerchantRegion) ? null : _cursor.getString(_cursorIndexOfMerchantRegion);
        final String _tmpMerchantCountry = _cursor.isNull(_cursorIndexOfMerchantCountry) ? null : _cursor.getString(_cursorIndexOfMerchantCountry);
        final String _tmpMerchantPhone = _cursor.isNull(_cursorIndexOfMerchantPhone) ? null : _cursor.getString(_cursorIndexOfMerchantPhone);
        // The NOT NULL REAL and INTEGER columns from here on are read without an isNull check.
        final double _tmpMerchantLatitude = _cursor.getDouble(_cursorIndexOfMerchantLatitude);
        final double _tmpMerchantLongitude = _cursor.getDouble(_cursorIndexOfMerchantLongitude);
        // Non-null flags: 0 gives false, any other stored value gives true.
        final boolean _tmpDcc = _cursor.getInt(_cursorIndexOfDcc) != 0;
        final boolean _tmpDefaultTip = _cursor.getInt(_cursorIndexOfDefaultTip) != 0;
        final boolean _tmpOfflinePin = _cursor.getInt(_cursorIndexOfOfflinePin) != 0;
        final int _tmpOfflineFloorLimit = _cursor.getInt(_cursorIndexOfOfflineFloorLimit);
        final double _tmpMaxTipMultiplier = _cursor.getDouble(_cursorIndexOfMaxTipMultiplier);
        final int _tmpDefaultTipFlow = _cursor.getInt(_cursorIndexOfDefaultTipFlow);
        final String _tmpDefaultCurrency = _cursor.isNull(_cursorIndexOfDefaultCurrency) ? null : _cursor.getString(_cursorIndexOfDefaultCurrency);
        final boolean _tmpAllowOffline = _cursor.getInt(_cursorIndexOfAllowOffline) != 0;
        final boolean _tmpAllowCashback = _cursor.getInt(_cursorIndexOfAllowCashback) != 0;
        final String _tmpParameterUpdateAt = _cursor.isNull(_cursorIndexOfParameterUpdateAt) ? null : _cursor.getString(_cursorIndexOfParameterUpdateAt);
        final String _tmpTimeNow = _cursor.isNull(_cursorIndexOfTimeNow) ? null : _cursor.getString(_cursorIndexOfTimeNow);
        // The locale string, or null when the column is NULL, is handed to MapConverter.fromString
        // to rebuild the map.
        final Map<String, String> _tmpLocale = MapConverter.fromString(_cursor.isNull(_cursorIndexOfLocale) ? null : _cursor.getString(_cursorIndexOfLocale));
        final boolean _tmpIsUpdatesAvailable = _cursor.getInt(_cursorIndexOfIsUpdatesAvailable) != 0;
        // Arguments follow the column order, id first and isUpdatesAvailable last.
        _result = new TerminalSettingsLocal(_tmpId,_tmpTerminalId,_tmpTerminalIdEmvCompatible,_tmpTerminalMacAddress,_tmpTerminalType,_tmpBlocked,_tmpEnforceUpdates,_tmpSuccess,_tmpMerchantId,_tmpMerchantName,_tmpMerchantCompanyNumber,_tmpMerchantTaxVatNumber,_tmpMerchantAddressLine1,_tmpMerchantAddressLine2,_tmpMerchantCity,_tmpMerchantRegion,_tmpMerchantCountry,_tmpMerchantPhone,_tmpMerchantLatitude,_tmpMerchantLongitude,_tmpDcc,_tmpDefaultTip,_tmpOfflinePin,_tmpOfflineFloorLimit,_tmpMaxTipMultiplier,_tmpDefaultTipFlow,_tmpDefaultCurrency,_tmpAllowOffline,_tmpAllowCashback,_tmpParameterUpdateAt,_tmpTimeNow,_tmpLocale,_tmpIsUpdatesAvailable);
      } else {
        // No matching row, including the null-address case, yields null rather than an exception.
        _result = null;
      }
      return _result;
    } finally {
      // Cursor close and statement release run even when mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Emits the row once when it exists (this build has no Room RxJava 3 artifact, so the query is
   * not re-run on later changes of the table).
   */
  @Override
  public Observable<TerminalSettingsLocal> getSettingsObservable(final String terminalMacAddress) {
    // Observable.create defers the lookup to subscription time, so every subscriber runs its own
    // query on the thread it subscribes on, and an exception from getSettings reaches that
    // subscriber as onError.
    return Observable.create(emitter -> {
      // Blocking call: the query runs synchronously inside subscribe.
      final TerminalSettingsLocal settings = getSettings(terminalMacAddress);
      // A missing row emits no item; the subscriber then sees only completion.
      if (settings != null) {
        emitter.onNext(settings);
      }
      // Completes after at most one item, so a subscriber never receives a second value from this
      // stream.
      emitter.onComplete();
    });
  }

  public static List<Class<?>> getRequiredConverters() {
    // Returns an empty list, so HipsDatabase_Impl registers no converter classes for this DAO.
    return Collections.emptyList();
  }
}
