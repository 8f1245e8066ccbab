/*
 * Reads and writes glucose_table: batch insert that replaces rows with an equal glucoseId, batch
 * delete matched by glucoseId, and full-table reads either as LiveData that refreshes when the
 * table changes or as a list returned on the calling thread.
 */
package com.belvirio.terumoapp.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.belvirio.terumoapp.datamodel.Glucose;

import java.util.List;

@Dao
public interface GlucoseDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertGlucoseList(List<Glucose> list);

    @Delete
    void deleteGlucoseList(List<Glucose> list);

    @Query("SELECT * FROM glucose_table")
    LiveData<List<Glucose>> getAllGlucoseAsync();

    @Query("SELECT * FROM glucose_table")
    List<Glucose> getAllGlucoseSync();
}
