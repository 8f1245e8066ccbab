/*
 * Implements GlucoseDao on a RoomDatabase: the constructor builds one insert and one delete
 * statement adapter, the two write methods run each whole batch inside a single transaction, and
 * both readers run the same full-table query and map each cursor row to a new Glucose. Dates cross
 * the database through DateConverters as epoch milliseconds. The LiveData reader keeps its query
 * object for its whole life and reruns it each time the table is reported changed, while the
 * blocking reader frees it right after one read.
 */
package com.belvirio.terumoapp.db;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.belvirio.terumoapp.datamodel.DateConverters;
import com.belvirio.terumoapp.datamodel.Glucose;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class GlucoseDao_Impl implements GlucoseDao {
  // Shared by every method; its transactions back the writes and its invalidation tracker drives
  // the live reader.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Glucose> __insertionAdapterOfGlucose;

  private final EntityDeletionOrUpdateAdapter<Glucose> __deletionAdapterOfGlucose;

  public GlucoseDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGlucose = new EntityInsertionAdapter<Glucose>(__db) {
      @Override
      public String createQuery() {
        // nullif turns a glucoseId of 0 into NULL so SQLite picks a new id: a fresh Glucose with
        // id 0 becomes a new row, while one with id 7 replaces the row whose id is 7.
        return "INSERT OR REPLACE INTO `glucose_table` (`glucoseId`,`value`,`patientId`,`deviceId`,`date`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      // Bind positions 1 to 5 follow the column order in the query above, so changing one means
      // changing the other.
      @Override
      public void bind(SupportSQLiteStatement stmt, Glucose value) {
        stmt.bindLong(1, value.glucoseId);
        stmt.bindLong(2, value.value);
        stmt.bindLong(3, value.patientId);
        // A null deviceId is written as SQL NULL, because binding a null string is not allowed.
        if (value.deviceId == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.deviceId);
        }
        // Stored as epoch milliseconds; a null date throws here and aborts the batch.
        stmt.bindLong(5, DateConverters.dateToTimestamp(value.date));
      }
    };
    this.__deletionAdapterOfGlucose = new EntityDeletionOrUpdateAdapter<Glucose>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched on glucoseId alone, so the other fields of the passed object do not
        // matter.
        return "DELETE FROM `glucose_table` WHERE `glucoseId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Glucose value) {
        stmt.bindLong(1, value.glucoseId);
      }
    };
  }

  // Writes every item of the list, each replacing any row that has the same id.
  @Override
  public void insertGlucoseList(final List<Glucose> list) {
    // Checks the caller is not inside a suspending transaction before this blocking work starts.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    // All rows go in under one transaction: if any item throws, setTransactionSuccessful is
    // skipped and endTransaction rolls the whole batch back, so no partial list is stored.
    try {
      __insertionAdapterOfGlucose.insert(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteGlucoseList(final List<Glucose> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the delete once per list item; an id with no matching row changes nothing.
      __deletionAdapterOfGlucose.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Returns at once; the list arrives later through the LiveData and again after every change to
  // glucose_table.
  @Override
  public LiveData<List<Glucose>> getAllGlucoseAsync() {
    final String _sql = "SELECT * FROM glucose_table";
    // Zero bind arguments; this statement lives as long as the callable below because each table
    // change reruns it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Watches glucose_table only, so writes to other tables do not trigger a reload; false means
    // the query is not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"glucose_table"}, false, new Callable<List<Glucose>>() {
      @Override
      public List<Glucose> call() throws Exception {
        // false asks for no in-memory copy of the cursor, and null means the query cannot be
        // cancelled.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once, throwing if a column is absent, so the
          // row loop can read by index.
          final int _cursorIndexOfGlucoseId = CursorUtil.getColumnIndexOrThrow(_cursor, "glucoseId");
          final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
          final int _cursorIndexOfPatientId = CursorUtil.getColumnIndexOrThrow(_cursor, "patientId");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          // Sized to the row count; an empty table yields an empty list, never null.
          final List<Glucose> _result = new ArrayList<Glucose>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Glucose _item;
            _item = new Glucose();
            _item.glucoseId = _cursor.getInt(_cursorIndexOfGlucoseId);
            _item.value = _cursor.getInt(_cursorIndexOfValue);
            _item.patientId = _cursor.getInt(_cursorIndexOfPatientId);
            // A NULL column comes back as null, not as the field's empty-string default.
            _item.deviceId = _cursor.getString(_cursorIndexOfDeviceId);
            _item.date = DateConverters.fromTimestamp(_cursor.getLong(_cursorIndexOfDate));
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed even when mapping a row throws.
          _cursor.close();
        }
      }

      // The pooled statement is freed only when this callable is garbage-collected, since every
      // rerun reuses it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Runs on the caller's thread and blocks it until all rows have been read.
  @Override
  public List<Glucose> getAllGlucoseSync() {
    final String _sql = "SELECT * FROM glucose_table";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfGlucoseId = CursorUtil.getColumnIndexOrThrow(_cursor, "glucoseId");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      final int _cursorIndexOfPatientId = CursorUtil.getColumnIndexOrThrow(_cursor, "patientId");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final List<Glucose> _result = new ArrayList<Glucose>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Glucose _item;
        _item = new Glucose();
        _item.glucoseId = _cursor.getInt(_cursorIndexOfGlucoseId);
        _item.value = _cursor.getInt(_cursorIndexOfValue);
        _item.patientId = _cursor.getInt(_cursorIndexOfPatientId);
        // A NULL deviceId is read back as null here too.
        _item.deviceId = _cursor.getString(_cursorIndexOfDeviceId);
        _item.date = DateConverters.fromTimestamp(_cursor.getLong(_cursorIndexOfDate));
        _result.add(_item);
      }
      return _result;
    } finally {
      // Unlike the live reader, this one-shot read releases its statement as soon as the cursor is
      // closed.
      _cursor.close();
      _statement.release();
    }
  }
}
