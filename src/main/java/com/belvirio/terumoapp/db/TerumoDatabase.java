/*
 * Declares the Room database with the patient, quality and glucose tables at version 1, using
 * DateConverters for Date fields. getDatabase hands out one shared instance, built lazily with
 * double-checked locking. databaseWriteExecutor gives callers a four-thread pool for running
 * writes off the main thread.
 */
package com.belvirio.terumoapp.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import com.belvirio.terumoapp.datamodel.DateConverters;
import com.belvirio.terumoapp.datamodel.Glucose;
import com.belvirio.terumoapp.datamodel.Patient;
import com.belvirio.terumoapp.datamodel.Quality;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@Database(entities = {Patient.class, Quality.class, Glucose.class}, version = 1)
@TypeConverters({DateConverters.class})
public abstract class TerumoDatabase extends RoomDatabase {

    public abstract PatientDao patientDao();

    public abstract QualityDao qualityDao();

    public abstract GlucoseDao glucoseDao();

    // volatile so that a thread skipping the lock still sees a fully built instance.
    private static   volatile TerumoDatabase INSTANCE;

    private static final int NUMBER_OF_THREADS = 4;
    // Writes submitted back to back may run on different threads, so the order of submission does
    // not fix the order in which they reach the database.
    public static final ExecutorService databaseWriteExecutor
            = Executors.newFixedThreadPool(NUMBER_OF_THREADS);


    public static TerumoDatabase getDatabase(final Context context) {

        if(INSTANCE == null) {
            synchronized (TerumoDatabase.class) {

                if(INSTANCE == null) {

                    // Using the application context keeps the singleton from holding on to
                    // whatever Activity or Service was passed in.
                    INSTANCE = Room.databaseBuilder(
                            context.getApplicationContext(),
                            TerumoDatabase.class, "terumo_database")
                            .build();

                }
            }
        }
        return INSTANCE;
    }
}
