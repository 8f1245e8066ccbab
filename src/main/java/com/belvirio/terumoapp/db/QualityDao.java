/*
 * Reads and writes quality_table: batch insert that replaces rows with an equal qualityId, batch
 * delete matched by qualityId, and full-table reads either as LiveData that refreshes when the
 * table changes or as a list returned on the calling thread.
 */
package com.belvirio.terumoapp.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.belvirio.terumoapp.datamodel.Quality;

import java.util.List;

@Dao
public interface QualityDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertQuality(List<Quality> list);

    @Delete
    void deleteQuality(List<Quality> list);

    @Query("SELECT * FROM quality_table")
    LiveData<List<Quality>> getAllQualityAsync();

    @Query("SELECT * FROM quality_table")
    List<Quality> getAllQualitySync();
}
