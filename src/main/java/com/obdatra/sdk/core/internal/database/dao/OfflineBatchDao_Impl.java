/*
 * Maps OfflineBatchLocal objects to rows of the offlineBatch table and back. The constructor
 * builds three statement adapters, one each for insert, delete and update, all bound to the shared
 * RoomDatabase; each write method wraps one adapter call in its own transaction, so a list is
 * written all or nothing. getBatch reads every row into a new list. Placeholder positions in the
 * insert and update binders follow the column order of their SQL strings, so adding a field means
 * changing the SQL, both binders and the reader together.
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

import com.obdatra.sdk.core.internal.model.OfflineBatchLocal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class OfflineBatchDao_Impl extends OfflineBatchDao {
  // The database these adapters and queries run against; it also supplies the transaction calls
  // used by every write method.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<OfflineBatchLocal> __insertionAdapterOfOfflineBatchLocal;

  private final EntityDeletionOrUpdateAdapter<OfflineBatchLocal> __deletionAdapterOfOfflineBatchLocal;

  private final EntityDeletionOrUpdateAdapter<OfflineBatchLocal> __updateAdapterOfOfflineBatchLocal;

  public OfflineBatchDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfOfflineBatchLocal = new EntityInsertionAdapter<OfflineBatchLocal>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next AUTOINCREMENT id: an
        // entity with id 0 gets a fresh row id, while one with id 7 is stored as 7. OR IGNORE
        // makes an insert that hits an existing id skip the row instead of throwing.
        return "INSERT OR IGNORE INTO `offlineBatch` (`id`,`transactionType`,`hash`,`currency`,`cashierToken`,`employeeNumber`,`grossAmount`,`netAmount`,`cashbackAmount`,`reference`,`metadata1`,`metadata2`,`webHook`,`tipAmount`,`vatAmount`,`pos_entry_mode`,`tlv`,`test`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OfflineBatchLocal value) {
        // Binds id to the first placeholder, the one wrapped in nullif.
        stmt.bindLong(1, value.getId());
        // A null string is bound as SQL NULL rather than skipped, so every later value keeps its
        // position.
        if (value.getTransactionType() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTransactionType());
        }
        if (value.getHash() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getHash());
        }
        if (value.getCurrency() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getCurrency());
        }
        if (value.getCashierToken() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getCashierToken());
        }
        if (value.getEmployeeNumber() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getEmployeeNumber());
        }
        // The int amounts widen to long for binding and are read back with getInt in getBatch.
        stmt.bindLong(7, value.getGrossAmount());
        stmt.bindLong(8, value.getNetAmount());
        stmt.bindLong(9, value.getCashbackAmount());
        if (value.getReference() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getReference());
        }
        if (value.getMetadata1() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getMetadata1());
        }
        if (value.getMetadata2() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getMetadata2());
        }
        if (value.getWebHook() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getWebHook());
        }
        stmt.bindLong(14, value.getTipAmount());
        stmt.bindLong(15, value.getVatAmount());
        if (value.getPos_entry_mode() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getPos_entry_mode());
        }
        if (value.getTlv() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getTlv());
        }
        // The boolean test flag is stored as 1 or 0; getBatch turns any non-zero value back into
        // true.
        final int _tmp18 = value.getTest() ? 1 : 0;
        stmt.bindLong(18, _tmp18);
      }
    };
    this.__deletionAdapterOfOfflineBatchLocal = new EntityDeletionOrUpdateAdapter<OfflineBatchLocal>(__db) {
      @Override
      public String createQuery() {
        // Only the id identifies the row, so the other fields of the passed object are ignored; an
        // id with no row deletes nothing.
        return "DELETE FROM `offlineBatch` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OfflineBatchLocal value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfOfflineBatchLocal = new EntityDeletionOrUpdateAdapter<OfflineBatchLocal>(__db) {
      @Override
      public String createQuery() {
        // Every column is rewritten, id included, for the row whose id equals the last
        // placeholder; OR ABORT makes a constraint violation end the statement with an exception.
        return "UPDATE OR ABORT `offlineBatch` SET `id` = ?,`transactionType` = ?,`hash` = ?,`currency` = ?,`cashierToken` = ?,`employeeNumber` = ?,`grossAmount` = ?,`netAmount` = ?,`cashbackAmount` = ?,`reference` = ?,`metadata1` = ?,`metadata2` = ?,`webHook` = ?,`tipAmount` = ?,`vatAmount` = ?,`pos_entry_mode` = ?,`tlv` = ?,`test` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OfflineBatchLocal value) {
        // Positions 1 to 18 follow the SET list, in the same order as the insert binder.
        stmt.bindLong(1, value.getId());
        if (value.getTransactionType() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTransactionType());
        }
        if (value.getHash() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getHash());
        }
        if (value.getCurrency() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getCurrency());
        }
        if (value.getCashierToken() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getCashierToken());
        }
        if (value.getEmployeeNumber() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getEmployeeNumber());
        }
        stmt.bindLong(7, value.getGrossAmount());
        stmt.bindLong(8, value.getNetAmount());
        stmt.bindLong(9, value.getCashbackAmount());
        if (value.getReference() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getReference());
        }
        if (value.getMetadata1() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getMetadata1());
        }
        if (value.getMetadata2() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getMetadata2());
        }
        if (value.getWebHook() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getWebHook());
        }
        stmt.bindLong(14, value.getTipAmount());
        stmt.bindLong(15, value.getVatAmount());
        if (value.getPos_entry_mode() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getPos_entry_mode());
        }
        if (value.getTlv() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getTlv());
        }
        final int _tmp18 = value.getTest() ? 1 : 0;
        stmt.bindLong(18, _tmp18);
        // Position 19 is the WHERE id, bound to the same id as position 1, so the row keeps its
        // id.
        stmt.bindLong(19, value.getId());
      }
    };
  }

  @Override
  public long insert(final OfflineBatchLocal obj) {
    // Throws when called from inside a Room suspending transaction while the current thread is not
    // in a transaction.
    __db.assertNotSuspendingTransaction();
    // If the adapter throws, setTransactionSuccessful is skipped and endTransaction in finally
    // rolls the insert back.
    __db.beginTransaction();
    try {
      // Returns the new row id, or -1 when OR IGNORE skipped the row.
      long _result = __insertionAdapterOfOfflineBatchLocal.insertAndReturnId(obj);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final List<? extends OfflineBatchLocal> obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // One id per element in list order, -1 where a row was ignored; an empty list yields an
      // empty list and writes nothing.
      List<Long> _result = __insertionAdapterOfOfflineBatchLocal.insertAndReturnIdsList(obj);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final OfflineBatchLocal obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle runs the UPDATE for this object's id; a missing row changes nothing and raises no
      // error.
      __updateAdapterOfOfflineBatchLocal.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<? extends OfflineBatchLocal> obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All updates share this transaction, so a failure on any element undoes the ones before it.
      __updateAdapterOfOfflineBatchLocal.handleMultiple(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final OfflineBatchLocal obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfOfflineBatchLocal.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll(final List<OfflineBatchLocal> offlineBatches) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Deletes each element by id inside one transaction; a failure part way rolls back the
      // earlier deletes.
      __deletionAdapterOfOfflineBatchLocal.handleMultiple(offlineBatches);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<OfflineBatchLocal> getBatch() {
    final String _sql = "SELECT * FROM offlineBatch";
    // Takes a pooled query object with zero arguments; the release in finally returns it to the
    // pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false asks for the cursor as returned rather than copied, and null means the query has no
    // cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indices are looked up once by name before the loop; a missing column throws here
      // instead of reading a wrong index.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTransactionType = CursorUtil.getColumnIndexOrThrow(_cursor, "transactionType");
      final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "hash");
      final int _cursorIndexOfCurrency = CursorUtil.getColumnIndexOrThrow(_cursor, "currency");
      final int _cursorIndexOfCashierToken = CursorUtil.getColumnIndexOrThrow(_cursor, "cashierToken");
      final int _cursorIndexOfEmployeeNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "employeeNumber");
      final int _cursorIndexOfGrossAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "grossAmount");
      final int _cursorIndexOfNetAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "netAmount");
      final int _cursorIndexOfCashbackAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "cashbackAmount");
      final int _cursorIndexOfReference = CursorUtil.getColumnIndexOrThrow(_cursor, "reference");
      final int _cursorIndexOfMetadata1 = CursorUtil.getColumnIndexOrThrow(_cursor, "metadata1");
      final int _cursorIndexOfMetadata2 = CursorUtil.getColumnIndexOrThrow(_cursor, "metadata2");
      final int _cursorIndexOfWebHook = CursorUtil.getColumnIndexOrThrow(_cursor, "webHook");
      final int _cursorIndexOfTipAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "tipAmount");
      final int _cursorIndexOfVatAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "vatAmount");
      final int _cursorIndexOfPos_entry_mode = CursorUtil.getColumnIndexOrThrow(_cursor, "pos_entry_mode");
      final int _cursorIndexOfTlv = CursorUtil.getColumnIndexOrThrow(_cursor, "tlv");
      final int _cursorIndexOfTest = CursorUtil.getColumnIndexOrThrow(_cursor, "test");
      // Sized to the row count so the list does not grow while rows are read.
      final List<OfflineBatchLocal> _result = new ArrayList<OfflineBatchLocal>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OfflineBatchLocal _item;
        final long _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpTransactionType = _cursor.isNull(_cursorIndexOfTransactionType) ? null : _cursor.getString(_cursorIndexOfTransactionType);
        final String _tmpHash = _cursor.isNull(_cursorIndexOfHash) ? null : _cursor.getString(_cursorIndexOfHash);
        final String _tmpCurrency = _cursor.isNull(_cursorIndexOfCurrency) ? null : _cursor.getString(_cursorIndexOfCurrency);
        final String _tmpCashierToken = _cursor.isNull(_cursorIndexOfCashierToken) ? null : _cursor.getString(_cursorIndexOfCashierToken);
        final String _tmpEmployeeNumber = _cursor.isNull(_cursorIndexOfEmployeeNumber) ? null : _cursor.getString(_cursorIndexOfEmployeeNumber);
        // INTEGER columns are read as int for the amount fields, matching the int constructor
        // parameters.
        final int _tmpGrossAmount = _cursor.getInt(_cursorIndexOfGrossAmount);
        final int _tmpNetAmount = _cursor.getInt(_cursorIndexOfNetAmount);
        final int _tmpCashbackAmount = _cursor.getInt(_cursorIndexOfCashbackAmount);
        final String _tmpReference = _cursor.isNull(_cursorIndexOfReference) ? null : _cursor.getString(_cursorIndexOfReference);
        final String _tmpMetadata1 = _cursor.isNull(_cursorIndexOfMetadata1) ? null : _cursor.getString(_cursorIndexOfMetadata1);
        final String _tmpMetadata2 = _cursor.isNull(_cursorIndexOfMetadata2) ? null : _cursor.getString(_cursorIndexOfMetadata2);
        final String _tmpWebHook = _cursor.isNull(_cursorIndexOfWebHook) ? null : _cursor.getString(_cursorIndexOfWebHook);
        final int _tmpTipAmount = _cursor.getInt(_cursorIndexOfTipAmount);
        final int _tmpVatAmount = _cursor.getInt(_cursorIndexOfVatAmount);
        final String _tmpPos_entry_mode = _cursor.isNull(_cursorIndexOfPos_entry_mode) ? null : _cursor.getString(_cursorIndexOfPos_entry_mode);
        final String _tmpTlv = _cursor.isNull(_cursorIndexOfTlv) ? null : _cursor.getString(_cursorIndexOfTlv);
        final boolean _tmpTest = _cursor.getInt(_cursorIndexOfTest) != 0;
        // Constructor arguments follow the table's column order, id first and test last.
        _item = new OfflineBatchLocal(_tmpId,_tmpTransactionType,_tmpHash,_tmpCurrency,_tmpCashierToken,_tmpEmployeeNumber,_tmpGrossAmount,_tmpNetAmount,_tmpCashbackAmount,_tmpReference,_tmpMetadata1,_tmpMetadata2,_tmpWebHook,_tmpTipAmount,_tmpVatAmount,_tmpPos_entry_mode,_tmpTlv,_tmpTest);
        _result.add(_item);
      }
      // An empty table yields an empty list, never null.
      return _result;
    } finally {
      // Closing the cursor and releasing the statement run even if mapping throws, so neither is
      // left open.
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    // This DAO needs no type converters, so the database registers none for it.
    return Collections.emptyList();
  }
}
