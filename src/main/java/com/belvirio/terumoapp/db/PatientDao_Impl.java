/*
 * Implements PatientDao on a RoomDatabase: the constructor builds one insert and one delete
 * statement adapter, both write methods apply a whole list inside one transaction, and both
 * readers run the same full-table query and turn each cursor row into a new Patient. Nullable
 * columns are written as SQL NULL and read back as null, so an unknown sex or age stays distinct
 * from a number. The LiveData reader keeps its query object and reruns it on each table change,
 * while the blocking reader releases it after one read.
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

import com.belvirio.terumoapp.datamodel.Patient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PatientDao_Impl implements PatientDao {
  // Shared by every method; its transactions back the writes and its invalidation tracker drives
  // the live reader.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Patient> __insertionAdapterOfPatient;

  private final EntityDeletionOrUpdateAdapter<Patient> __deletionAdapterOfPatient;

  public PatientDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPatient = new EntityInsertionAdapter<Patient>(__db) {
      @Override
      public String createQuery() {
        // No nullif here because Patient ids come from the caller: id 0 is stored as 0, and an
        // existing row with the same id is replaced rather than duplicated.
        return "INSERT OR REPLACE INTO `patient_table` (`id`,`name`,`sex`,`age`,`bed`) VALUES (?,?,?,?,?)";
      }

      // Bind positions 1 to 5 follow the column order in the query above, so both must change
      // together.
      @Override
      public void bind(SupportSQLiteStatement stmt, Patient value) {
        stmt.bindLong(1, value.id);
        // Each nullable field writes SQL NULL when null, since a null string or boxed number
        // cannot be bound directly.
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        if (value.sex == null) {
          stmt.bindNull(3);
        } else {
          // Unboxing happens only in this branch, where sex is known to be non-null.
          stmt.bindLong(3, value.sex);
        }
        if (value.age == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.age);
        }
        if (value.bed == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.bed);
        }
      }
    };
    this.__deletionAdapterOfPatient = new EntityDeletionOrUpdateAdapter<Patient>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched on id alone; name, sex, age and bed of the passed object are ignored.
        return "DELETE FROM `patient_table` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Patient value) {
        stmt.bindLong(1, value.id);
      }
    };
  }

  // Writes every item of the list; an item whose id already exists overwrites that row.
  @Override
  public void insertPatients(final List<Patient> list) {
    // Checks the caller is not inside a suspending transaction before this blocking work starts.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    // The whole list shares one transaction: if any item throws, setTransactionSuccessful is
    // skipped and endTransaction rolls back every row written so far.
    try {
      __insertionAdapterOfPatient.insert(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deletePatients(final List<Patient> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the delete once per list item; an id with no matching row changes nothing.
      __deletionAdapterOfPatient.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Returns at once; the list arrives later through the LiveData and again after every change to
  // patient_table.
  @Override
  public LiveData<List<Patient>> getAllPatientAsync() {
    final String _sql = "SELECT * FROM patient_table";
    // Zero bind arguments; this statement lives as long as the callable below because each table
    // change reruns it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Watches patient_table only; false means the query is not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"patient_table"}, false, new Callable<List<Patient>>() {
      @Override
      public List<Patient> call() throws Exception {
        // false asks for no in-memory copy of the cursor, and null means the query cannot be
        // cancelled.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once, throwing if a column is absent, so the
          // row loop can read by index.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfSex = CursorUtil.getColumnIndexOrThrow(_cursor, "sex");
          final int _cursorIndexOfAge = CursorUtil.getColumnIndexOrThrow(_cursor, "age");
          final int _cursorIndexOfBed = CursorUtil.getColumnIndexOrThrow(_cursor, "bed");
          // Sized to the row count; an empty table yields an empty list, never null.
          final List<Patient> _result = new ArrayList<Patient>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Patient _item;
            _item = new Patient();
            _item.id = _cursor.getInt(_cursorIndexOfId);
            _item.name = _cursor.getString(_cursorIndexOfName);
            // The isNull check keeps a missing sex as null; reading it with getInt alone would
            // give a number such as 0.
            if (_cursor.isNull(_cursorIndexOfSex)) {
              _item.sex = null;
            } else {
              _item.sex = _cursor.getInt(_cursorIndexOfSex);
            }
            if (_cursor.isNull(_cursorIndexOfAge)) {
              _item.age = null;
            } else {
              _item.age = _cursor.getInt(_cursorIndexOfAge);
            }
            // bed may come back null when the column holds NULL.
            _item.bed = _cursor.getString(_cursorIndexOfBed);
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
  public List<Patient> getAllPatientSync() {
    final String _sql = "SELECT * FROM patient_table";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfSex = CursorUtil.getColumnIndexOrThrow(_cursor, "sex");
      final int _cursorIndexOfAge = CursorUtil.getColumnIndexOrThrow(_cursor, "age");
      final int _cursorIndexOfBed = CursorUtil.getColumnIndexOrThrow(_cursor, "bed");
      final List<Patient> _result = new ArrayList<Patient>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Patient _item;
        _item = new Patient();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.name = _cursor.getString(_cursorIndexOfName);
        // Same null handling as the live reader: NULL sex or age stays null rather than becoming
        // 0.
        if (_cursor.isNull(_cursorIndexOfSex)) {
          _item.sex = null;
        } else {
          _item.sex = _cursor.getInt(_cursorIndexOfSex);
        }
        if (_cursor.isNull(_cursorIndexOfAge)) {
          _item.age = null;
        } else {
          _item.age = _cursor.getInt(_cursorIndexOfAge);
        }
        _item.bed = _cursor.getString(_cursorIndexOfBed);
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
