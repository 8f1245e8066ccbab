/*
 * Supplies the concrete TerumoDatabase that Room.databaseBuilder builds. It defines how the SQLite
 * file is created, opened, migrated and checked against the three entities, and which tables the
 * invalidation tracker watches. createOpenHelper wires a RoomOpenHelper delegate, which holds the
 * CREATE statements and the expected schema, into the configured open-helper factory. The DAO
 * getters lazily create one DAO per database, and those DAOs rely on the tracker's table list for
 * their LiveData reads. clearAllTables empties all three tables in one transaction and then
 * compacts the file.
 */
package com.belvirio.terumoapp.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class TerumoDatabase_Impl extends TerumoDatabase {
    // volatile, together with the synchronized getters below, so that each DAO is created at most
    // once per database and every thread sees it fully built.
    private volatile PatientDao _patientDao;

    private volatile QualityDao _qualityDao;

    private volatile GlucoseDao _glucoseDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Delegate(1) carries the schema version, matching version = 1 on TerumoDatabase.
        // RoomOpenHelper calls the methods below as SQLite creates, opens or migrates the file.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // Column types, NOT NULL flags and primary keys here must agree with
                // onValidateSchema below, which compares the live tables against that same shape.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `patient_table` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `sex` INTEGER, `age` INTEGER, `bed` TEXT, PRIMARY KEY(`id`))");
                // With AUTOINCREMENT, an id freed by a delete is not handed out again to a row
                // inserted with qualityId 0.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `quality_table` (`qualityId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `paperBatchNumber` TEXT NOT NULL, `liquidBatchNumber` TEXT NOT NULL, `lRangeLow` INTEGER NOT NULL, `lRangeHigh` INTEGER NOT NULL, `hRangeLow` INTEGER NOT NULL, `hRangeHigh` INTEGER NOT NULL, `lValue` INTEGER NOT NULL, `hValue` INTEGER NOT NULL, `date` INTEGER NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `glucose_table` (`glucoseId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `value` INTEGER NOT NULL, `patientId` INTEGER NOT NULL, `deviceId` TEXT, `date` INTEGER NOT NULL)");
                // room_master_table holds the schema identity string, the same one passed to
                // RoomOpenHelper at the end of this delegate. On later opens the stored value is
                // compared with it to detect a changed schema.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The fixed id makes INSERT OR REPLACE overwrite the single row instead of adding
                // another.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4da92e1a17b154207e7abb647615e72d')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Runs when Room discards the old tables instead of migrating them; registered
                // callbacks then learn of the loss through onDestructiveMigration.
                _db.execSQL("DROP TABLE IF EXISTS `patient_table`");
                _db.execSQL("DROP TABLE IF EXISTS `quality_table`");
                _db.execSQL("DROP TABLE IF EXISTS `glucose_table`");
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // mDatabase is set and the invalidation tracker initialised before any callback
                // runs, so the tracker is ready before callbacks or LiveData queries touch the
                // tables.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // Removes any FTS sync triggers before a migration starts.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                final HashMap<String, TableInfo.Column> _columnsPatientTable = new HashMap<String, TableInfo.Column>(5);
                // TableInfo.Column arguments are name, SQL type, NOT NULL, primary-key position (1
                // for the key, 0 otherwise) and default value. For example, sex is INTEGER,
                // nullable and not part of the key.
                _columnsPatientTable.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPatientTable.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPatientTable.put("sex", new TableInfo.Column("sex", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPatientTable.put("age", new TableInfo.Column("age", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPatientTable.put("bed", new TableInfo.Column("bed", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysPatientTable = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesPatientTable = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoPatientTable = new TableInfo("patient_table", _columnsPatientTable, _foreignKeysPatientTable, _indicesPatientTable);
                // TableInfo.read loads the actual columns, foreign keys and indices from SQLite.
                // Any difference from the expected shape fails validation with an Expected/Found
                // message, and later tables are not checked once one fails.
                final TableInfo _existingPatientTable = TableInfo.read(_db, "patient_table");
                if (! _infoPatientTable.equals(_existingPatientTable)) {
                    return new RoomOpenHelper.ValidationResult(false, "patient_table(com.belvirio.terumoapp.datamodel.Patient).\n"
                            + " Expected:\n" + _infoPatientTable + "\n"
                            + " Found:\n" + _existingPatientTable);
                }
                // quality_table expects ten NOT NULL columns with qualityId as the only key
                // column, matching its CREATE statement and the ten placeholders in
                // QualityDao_Impl's INSERT.
                final HashMap<String, TableInfo.Column> _columnsQualityTable = new HashMap<String, TableInfo.Column>(10);
                _columnsQualityTable.put("qualityId", new TableInfo.Column("qualityId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsQualityTable.put("paperBatchNumber", new TableInfo.Column("paperBatchNumber", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsQualityTable.put("liquidBatchNumber", new TableInfo.Column("liquidBatchNumber", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsQualityTable.put("lRangeLow", new TableInfo.Column("lRangeLow", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsQualityTable.put("lRangeHigh", new TableInfo.Column("lRangeHigh", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsQualityTable.put("hRangeLow", new TableInfo.Column("hRangeLow", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsQualityTable.put("hRangeHigh", new TableInfo.Column("hRangeHigh", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsQualityTable.put("lValue", new TableInfo.Column("lValue", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsQualityTable.put("hValue", new TableInfo.Column("hValue", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsQualityTable.put("date", new TableInfo.Column("date", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysQualityTable = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesQualityTable = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoQualityTable = new TableInfo("quality_table", _columnsQualityTable, _foreignKeysQualityTable, _indicesQualityTable);
                final TableInfo _existingQualityTable = TableInfo.read(_db, "quality_table");
                if (! _infoQualityTable.equals(_existingQualityTable)) {
                    return new RoomOpenHelper.ValidationResult(false, "quality_table(com.belvirio.terumoapp.datamodel.Quality).\n"
                            + " Expected:\n" + _infoQualityTable + "\n"
                            + " Found:\n" + _existingQualityTable);
                }
                final HashMap<String, TableInfo.Column> _columnsGlucoseTable = new HashMap<String, TableInfo.Column>(5);
                _columnsGlucoseTable.put("glucoseId", new TableInfo.Column("glucoseId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsGlucoseTable.put("value", new TableInfo.Column("value", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsGlucoseTable.put("patientId", new TableInfo.Column("patientId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                // deviceId is the only nullable glucose column, in line with its CREATE statement.
                _columnsGlucoseTable.put("deviceId", new TableInfo.Column("deviceId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsGlucoseTable.put("date", new TableInfo.Column("date", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysGlucoseTable = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesGlucoseTable = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoGlucoseTable = new TableInfo("glucose_table", _columnsGlucoseTable, _foreignKeysGlucoseTable, _indicesGlucoseTable);
                final TableInfo _existingGlucoseTable = TableInfo.read(_db, "glucose_table");
                if (! _infoGlucoseTable.equals(_existingGlucoseTable)) {
                    return new RoomOpenHelper.ValidationResult(false, "glucose_table(com.belvirio.terumoapp.datamodel.Glucose).\n"
                            + " Expected:\n" + _infoGlucoseTable + "\n"
                            + " Found:\n" + _existingGlucoseTable);
                }
                // Reached only when all three tables match their expected shape.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "4da92e1a17b154207e7abb647615e72d", "70dc9524dab33d9a17cea391bb3cb8ef");
        // The database name comes from Room.databaseBuilder, and the RoomOpenHelper above becomes
        // the callback of whatever helper the configured factory creates.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // Only the tables named here can invalidate LiveData queries. QualityDao_Impl's live read
        // observes quality_table, so that name must stay in this list. There are no shadow tables
        // or views to map.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "patient_table","quality_table","glucose_table");
    }

    @Override
    public void clearAllTables() {
        // Throws on the main thread, since deleting and vacuuming block.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // All three DELETEs share one transaction, so a failure leaves every table as it was.
            // DELETE does not reset the AUTOINCREMENT counters, so new quality and glucose rows
            // keep getting ids higher than any used before the clear.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `patient_table`");
            _db.execSQL("DELETE FROM `quality_table`");
            _db.execSQL("DELETE FROM `glucose_table`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // A full WAL checkpoint writes pending log pages into the main file before compacting.
            // The cursor is closed at once because only the side effect matters.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite refuses VACUUM inside a transaction, so it is skipped when the caller still
            // holds an outer transaction on this connection.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public PatientDao patientDao() {
        // Fast path without locking once the DAO exists. The null check repeats under the lock so
        // that two first callers do not build two DAOs.
        if (_patientDao != null) {
            return _patientDao;
        } else {
            synchronized(this) {
                if(_patientDao == null) {
                    _patientDao = new PatientDao_Impl(this);
                }
                return _patientDao;
            }
        }
    }

    @Override
    public QualityDao qualityDao() {
        if (_qualityDao != null) {
            return _qualityDao;
        } else {
            synchronized(this) {
                if(_qualityDao == null) {
                    _qualityDao = new QualityDao_Impl(this);
                }
                return _qualityDao;
            }
        }
    }

    @Override
    public GlucoseDao glucoseDao() {
        if (_glucoseDao != null) {
            return _glucoseDao;
        } else {
            synchronized(this) {
                if(_glucoseDao == null) {
                    _glucoseDao = new GlucoseDao_Impl(this);
                }
                return _glucoseDao;
            }
        }
    }
}
