/*
 * Reads and writes patient_table: batch insert that replaces rows with the same id, batch delete
 * matched by id, and full-table reads either as LiveData that refreshes when the table changes or
 * as a list returned on the calling thread.
 */
package com.belvirio.terumoapp.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.belvirio.terumoapp.datamodel.Patient;

import java.util.List;

@Dao
public interface PatientDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertPatients(List<Patient> list);

    @Delete
    void deletePatients(List<Patient> list);

    @Query("SELECT * FROM patient_table")
    LiveData<List<Patient>> getAllPatientAsync();

    @Query("SELECT * FROM patient_table")
    List<Patient> getAllPatientSync();
}
