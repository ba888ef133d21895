/*
 * Stores ReversalTransactionsLocal rows in reversal_table through Room. The constructor builds
 * three prepared-statement adapters (insert, delete and update), each binding an entity's id,
 * paymentId, originalIdempotencyKey and reason. Every public method runs its adapter call inside a
 * database transaction, and that transaction commits only if setTransactionSuccessful is reached
 * before endTransaction in the finally block. getTransactions reads every row back and maps it
 * into an entity by column name. The upsert overloads run the superclass logic inside one such
 * transaction.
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

import com.obdatra.sdk.core.internal.model.ReversalTransactionsLocal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ReversalTransactionsDao_Impl extends ReversalTransactionsDao {
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<ReversalTransactionsLocal> __insertionAdapterOfReversalTransactionsLocal;

  public final EntityDeletionOrUpdateAdapter<ReversalTransactionsLocal> __deletionAdapterOfReversalTransactionsLocal;

  public final EntityDeletionOrUpdateAdapter<ReversalTransactionsLocal> __updateAdapterOfReversalTransactionsLocal;

  public ReversalTransactionsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfReversalTransactionsLocal = new EntityInsertionAdapter<ReversalTransactionsLocal>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL, so SQLite assigns a new rowid; any other id is stored
        // as given. OR IGNORE skips a row that breaks a constraint, such as a duplicate id,
        // instead of throwing.
        return "INSERT OR IGNORE INTO `reversal_table` (`id`,`paymentId`,`originalIdempotencyKey`,`reason`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ReversalTransactionsLocal value) {
        stmt.bindLong(1, value.getId());
        // Each nullable string is bound with bindNull when absent, because Android's bindString
        // rejects null.
        if (value.getPaymentId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPaymentId());
        }
        if (value.getOriginalIdempotencyKey() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getOriginalIdempotencyKey());
        }
        if (value.getReason() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getReason());
        }
      }
    };
    this.__deletionAdapterOfReversalTransactionsLocal = new EntityDeletionOrUpdateAdapter<ReversalTransactionsLocal>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched by id alone; the other fields are ignored, and an id with no row
        // deletes nothing.
        return "DELETE FROM `reversal_table` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ReversalTransactionsLocal value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfReversalTransactionsLocal = new EntityDeletionOrUpdateAdapter<ReversalTransactionsLocal>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation throw, and the caller's transaction then rolls
        // back because it never reaches setTransactionSuccessful. The WHERE parameter is the same
        // id as the SET parameter, so an update never changes a row's id.
        return "UPDATE OR ABORT `reversal_table` SET `id` = ?,`paymentId` = ?,`originalIdempotencyKey` = ?,`reason` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ReversalTransactionsLocal value) {
        stmt.bindLong(1, value.getId());
        if (value.getPaymentId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPaymentId());
        }
        if (value.getOriginalIdempotencyKey() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getOriginalIdempotencyKey());
        }
        if (value.getReason() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getReason());
        }
        stmt.bindLong(5, value.getId());
      }
    };
  }

  // No type converters are needed because every column maps to a long or a String.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void deleteAll(final List<ReversalTransactionsLocal> transactions) {
    // Room's check that this blocking call is not made while a suspending transaction is held on
    // this database.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The DELETE runs once per entity in the list. Because all of them share one transaction, an
      // exception leaves every row in place.
      __deletionAdapterOfReversalTransactionsLocal.handleMultiple(transactions);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<ReversalTransactionsLocal> getTransactions() {
    final String _sql = "SELECT * FROM reversal_table";
    // The pooled query is taken with no bind arguments and is returned to the pool in the inner
    // finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Reading inside a transaction gives all rows from one consistent view of the table.
    __db.beginTransaction();
    try {
      // The cursor is not copied, and no cancellation signal is passed.
      final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
      try {
        // Column indexes are resolved by name once, before the loop; a missing column throws
        // instead of returning -1.
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final int _cursorIndexOfPaymentId = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentId");
        final int _cursorIndexOfOriginalIdempotencyKey = CursorUtil.getColumnIndexOrThrow(_cursor, "originalIdempotencyKey");
        final int _cursorIndexOfReason = CursorUtil.getColumnIndexOrThrow(_cursor, "reason");
        // The list is sized to the row count. An empty table yields an empty list, never null.
        final List<ReversalTransactionsLocal> _result = new ArrayList<ReversalTransactionsLocal>(_cursor.getCount());
        while (_cursor.moveToNext()) {
          final ReversalTransactionsLocal _item;
          final long _tmpId;
          _tmpId = _cursor.getLong(_cursorIndexOfId);
          final String _tmpPaymentId;
          // A NULL column becomes a null field, so absent strings survive the round trip
          // unchanged.
          if (_cursor.isNull(_cursorIndexOfPaymentId)) {
            _tmpPaymentId = null;
          } else {
            _tmpPaymentId = _cursor.getString(_cursorIndexOfPaymentId);
          }
          final String _tmpOriginalIdempotencyKey;
          if (_cursor.isNull(_cursorIndexOfOriginalIdempotencyKey)) {
            _tmpOriginalIdempotencyKey = null;
          } else {
            _tmpOriginalIdempotencyKey = _cursor.getString(_cursorIndexOfOriginalIdempotencyKey);
          }
          final String _tmpReason;
          if (_cursor.isNull(_cursorIndexOfReason)) {
            _tmpReason = null;
          } else {
            _tmpReason = _cursor.getString(_cursorIndexOfReason);
          }
          _item = new ReversalTransactionsLocal(_tmpId,_tmpPaymentId,_tmpOriginalIdempotencyKey,_tmpReason);
          _result.add(_item);
        }
        // The read-only transaction is still marked successful so that endTransaction commits
        // instead of rolling back.
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        // The cursor is closed and the statement released before endTransaction runs in the outer
        // finally block.
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final ReversalTransactionsLocal transactions) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfReversalTransactionsLocal.handle(transactions);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insert(final ReversalTransactionsLocal transactions) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the new rowid. If OR IGNORE skipped the row, SQLite's executeInsert yields -1.
      long _result = __insertionAdapterOfReversalTransactionsLocal.insertAndReturnId(transactions);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final ReversalTransactionsLocal transactions) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfReversalTransactionsLocal.handle(transactions);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void upsert(final ReversalTransactionsLocal transactions) {
    // Whatever the superclass upsert does runs in this single transaction, so an exception partway
    // through undoes all of its writes.
    __db.beginTransaction();
    try {
      super.upsert(transactions);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void upsert(final List<? extends ReversalTransactionsLocal> entityList) {
    __db.beginTransaction();
    try {
      super.upsert(entityList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<? extends ReversalTransactionsLocal> transactions) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each entity is updated by its own id. A failure on any one of them rolls back the whole
      // list.
      __updateAdapterOfReversalTransactionsLocal.handleMultiple(transactions);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final List<? extends ReversalTransactionsLocal> transactions) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Ids are returned in input order, with -1 for each row that OR IGNORE skipped.
      List<Long> _result = __insertionAdapterOfReversalTransactionsLocal.insertAndReturnIdsList(transactions);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }
}
