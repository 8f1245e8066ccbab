/*
 * Implements QualityDao over Room for quality_table. An insertion adapter and a deletion adapter,
 * both built once in the constructor, turn Quality objects into bound SQL statements, and the
 * write methods run them inside a database transaction. Reads map each cursor row back to a new
 * Quality by column name, converting the date column through DateConverters. getAllQualityAsync
 * wraps the query in LiveData that the database's invalidation tracker re-runs whenever
 * quality_table changes. getAllQualitySync runs the same query once on the calling thread.
 * TerumoDatabase_Impl.qualityDao() creates one instance per database.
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
import com.belvirio.terumoapp.datamodel.Quality;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class QualityDao_Impl implements QualityDao {

    // Database that the adapters, transactions and queries all run against; it also supplies the
    // invalidation tracker behind the LiveData read.
    private final RoomDatabase db;

    // Each Quality passed to insertQuality is bound to this adapter's INSERT and executed in turn.
    private final EntityInsertionAdapter<Quality> __insertionAdapterOfQuality;

    private final EntityDeletionOrUpdateAdapter<Quality> __deletionAdapterOfQuality;

    public QualityDao_Impl(RoomDatabase db) {
        this.db = db;
        this.__insertionAdapterOfQuality = new EntityInsertionAdapter<Quality>(db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns a qualityId of 0 into NULL, so SQLite assigns the next
                // AUTOINCREMENT id. A Quality with qualityId 0 therefore becomes a new row, while
                // one with qualityId 7 replaces row 7 because of OR REPLACE.
                return "INSERT OR REPLACE INTO `quality_table` (`qualityId`,`paperBatchNumber`,`liquidBatchNumber`,`lRangeLow`,`lRangeHigh`,`hRangeLow`,`hRangeHigh`,`lValue`,`hValue`,`date`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Quality value) {
                // Placeholders are 1-based and follow the column order in the INSERT text above;
                // changing one without the other stores values in the wrong columns.
                stmt.bindLong(1, value.qualityId);
                // The table declares both batch-number columns NOT NULL, so a null here makes the
                // insert fail with a constraint error, and the surrounding transaction rolls back.
                if (value.paperBatchNumber == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.paperBatchNumber);
                }
                if (value.liquidBatchNumber == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.liquidBatchNumber);
                }
                stmt.bindLong(4, value.lRangeLow);
                stmt.bindLong(5, value.lRangeHigh);
                stmt.bindLong(6, value.hRangeLow);
                stmt.bindLong(7, value.hRangeHigh);
                stmt.bindLong(8, value.lValue);
                stmt.bindLong(9, value.hValue);
                // The Date is stored as the long from DateConverters.dateToTimestamp, the
                // counterpart of fromTimestamp used when the row is read back.
                stmt.bindLong(10, DateConverters.dateToTimestamp(value.date));
            }
        };
        this.__deletionAdapterOfQuality = new EntityDeletionOrUpdateAdapter<Quality>(db) {
            @Override
            public String createQuery() {
                // Rows are matched only by qualityId, so every other field of the passed Quality
                // is ignored.
                return "DELETE FROM `quality_table` WHERE `qualityId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Quality value) {
                stmt.bindLong(1, value.qualityId);
            }
        };
    }

    @Override
    public void insertQuality(final List<Quality> qualityList) {
        // Room's guard against running this blocking call inside a suspending transaction.
        db.assertNotSuspendingTransaction();
        // The whole list is written in one transaction. If any row fails, endTransaction runs
        // without setTransactionSuccessful and every row of this call is rolled back.
        // beginTransaction also rejects the main thread, which is why TerumoRepository submits
        // writes to an executor.
        db.beginTransaction();
        try {
            __insertionAdapterOfQuality.insert(qualityList);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void deleteQuality(final List<Quality> qualityList) {
        db.assertNotSuspendingTransaction();
        db.beginTransaction();
        try {
            // handleMultiple runs the DELETE once per element. An entry whose qualityId matches no
            // row deletes nothing without error, and an empty list changes nothing.
            __deletionAdapterOfQuality.handleMultiple(qualityList);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public LiveData<List<Quality>> getAllQualityAsync() {
        final String _sql = "SELECT * FROM quality_table";
        // The query has no arguments, so the pooled statement is acquired with 0 bind slots.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // The Callable runs again each time the tracker reports quality_table as changed while the
        // LiveData is active, so observers get a fresh full list after every insert or delete made
        // through Room. The false flag means the query is not wrapped in a transaction.
        return db.getInvalidationTracker().createLiveData(new String[] {"quality_table"}, false, new Callable<List<Quality>>() {
            @Override
            public List<Quality> call() throws Exception {
                final Cursor _cursor = DBUtil.query(db, _statement, false, null);
                try {
                    // Column indices are looked up by name once per run; a missing column throws
                    // instead of reading the wrong one.
                    final int _cursorIndexOfQualityId = CursorUtil.getColumnIndexOrThrow(_cursor, "qualityId");
                    final int _cursorIndexOfPaperBatchNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "paperBatchNumber");
                    final int _cursorIndexOfLiquidBatchNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "liquidBatchNumber");
                    final int _cursorIndexOfLRangeLow = CursorUtil.getColumnIndexOrThrow(_cursor, "lRangeLow");
                    final int _cursorIndexOfLRangeHigh = CursorUtil.getColumnIndexOrThrow(_cursor, "lRangeHigh");
                    final int _cursorIndexOfHRangeLow = CursorUtil.getColumnIndexOrThrow(_cursor, "hRangeLow");
                    final int _cursorIndexOfHRangeHigh = CursorUtil.getColumnIndexOrThrow(_cursor, "hRangeHigh");
                    final int _cursorIndexOfLValue = CursorUtil.getColumnIndexOrThrow(_cursor, "lValue");
                    final int _cursorIndexOfHValue = CursorUtil.getColumnIndexOrThrow(_cursor, "hValue");
                    final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
                    // Presized to the row count; an empty table yields an empty list, never null.
                    final List<Quality> _result = new ArrayList<Quality>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final Quality _item;
                        _item = new Quality();
                        _item.qualityId = _cursor.getInt(_cursorIndexOfQualityId);
                        _item.paperBatchNumber = _cursor.getString(_cursorIndexOfPaperBatchNumber);
                        _item.liquidBatchNumber = _cursor.getString(_cursorIndexOfLiquidBatchNumber);
                        _item.lRangeLow = _cursor.getInt(_cursorIndexOfLRangeLow);
                        _item.lRangeHigh = _cursor.getInt(_cursorIndexOfLRangeHigh);
                        _item.hRangeLow = _cursor.getInt(_cursorIndexOfHRangeLow);
                        _item.hRangeHigh = _cursor.getInt(_cursorIndexOfHRangeHigh);
                        _item.lValue = _cursor.getInt(_cursorIndexOfLValue);
                        _item.hValue = _cursor.getInt(_cursorIndexOfHValue);
                        // getLong reads the stored timestamp, which fromTimestamp turns back into
                        // the Date written through dateToTimestamp.
                        _item.date = DateConverters.fromTimestamp(_cursor.getLong(_cursorIndexOfDate));
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // The statement must stay acquired for as many re-runs as the LiveData performs,
                // so it goes back to the pool only when this Callable is garbage-collected.
                _statement.release();
            }
        });
    }

    @Override
    public List<Quality> getAllQualitySync() {
        final String _sql = "SELECT * FROM quality_table";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        db.assertNotSuspendingTransaction();
        // Runs on the calling thread. Room rejects this query on the main thread because
        // TerumoDatabase builds the database without allowing main-thread queries.
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
            final int _cursorIndexOfQualityId = CursorUtil.getColumnIndexOrThrow(_cursor, "qualityId");
            final int _cursorIndexOfPaperBatchNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "paperBatchNumber");
            final int _cursorIndexOfLiquidBatchNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "liquidBatchNumber");
            final int _cursorIndexOfLRangeLow = CursorUtil.getColumnIndexOrThrow(_cursor, "lRangeLow");
            final int _cursorIndexOfLRangeHigh = CursorUtil.getColumnIndexOrThrow(_cursor, "lRangeHigh");
            final int _cursorIndexOfHRangeLow = CursorUtil.getColumnIndexOrThrow(_cursor, "hRangeLow");
            final int _cursorIndexOfHRangeHigh = CursorUtil.getColumnIndexOrThrow(_cursor, "hRangeHigh");
            final int _cursorIndexOfLValue = CursorUtil.getColumnIndexOrThrow(_cursor, "lValue");
            final int _cursorIndexOfHValue = CursorUtil.getColumnIndexOrThrow(_cursor, "hValue");
            final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
            final List<Quality> _result = new ArrayList<Quality>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Quality _item;
                _item = new Quality();
                _item.qualityId = _cursor.getInt(_cursorIndexOfQualityId);
                _item.paperBatchNumber = _cursor.getString(_cursorIndexOfPaperBatchNumber);
                _item.liquidBatchNumber = _cursor.getString(_cursorIndexOfLiquidBatchNumber);
                _item.lRangeLow = _cursor.getInt(_cursorIndexOfLRangeLow);
                _item.lRangeHigh = _cursor.getInt(_cursorIndexOfLRangeHigh);
                _item.hRangeLow = _cursor.getInt(_cursorIndexOfHRangeLow);
                _item.hRangeHigh = _cursor.getInt(_cursorIndexOfHRangeHigh);
                _item.lValue = _cursor.getInt(_cursorIndexOfLValue);
                _item.hValue = _cursor.getInt(_cursorIndexOfHValue);
                _item.date = DateConverters.fromTimestamp(_cursor.getLong(_cursorIndexOfDate));
                _result.add(_item);
            }
            return _result;
        } finally {
            // Closing the cursor and releasing the statement in finally returns the pooled query
            // object even when a column lookup throws.
            _cursor.close();
            _statement.release();
        }
    }
}
