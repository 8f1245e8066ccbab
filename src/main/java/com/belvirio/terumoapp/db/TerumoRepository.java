/*
 * Gives the rest of the app one entry point to the patient, quality and glucose tables of the
 * shared TerumoDatabase. The constructor fetches each DAO and asks it once for its LiveData list,
 * so every caller of a LiveData getter shares the same object. Writes go to
 * TerumoDatabase.databaseWriteExecutor and return at once. The Sync reads run on the caller's
 * thread.
 */
package com.belvirio.terumoapp.db;

import android.app.Application;

import androidx.lifecycle.LiveData;

import com.belvirio.terumoapp.datamodel.Glucose;
import com.belvirio.terumoapp.datamodel.Patient;
import com.belvirio.terumoapp.datamodel.Quality;

import java.util.List;

public class TerumoRepository {

    private static volatile TerumoRepository INSTANCE;

    /**
     * Patient
     * */

    private final PatientDao mPatientDao;
    /**
     * Built once in the constructor so every getAllPatientAsync call returns the same LiveData
     * instance.
     */
    private final LiveData<List<Patient>> mPatients;


    public TerumoRepository(Application application) {

        TerumoDatabase db = TerumoDatabase.getDatabase(application);
        mPatientDao = db.patientDao();
        mPatients = mPatientDao.getAllPatientAsync();

        mQualityDao = db.qualityDao();
        mQualities = mQualityDao.getAllQualityAsync();

        mGlucoseDao = db.glucoseDao();
        mGlucoseList = mGlucoseDao.getAllGlucoseAsync();
    }

    /**
     * Patient section
     * */

    public LiveData<List<Patient>> getAllPatientAsync() {
        return mPatients;
    }

    public List<Patient> getAllPatientSync() {
        // Runs the DAO query synchronously on the calling thread.
        return mPatientDao.getAllPatientSync();
    }

    public void insertPatients(List<Patient> patientList) {
        // Returns before the insert runs and gives no completion signal; results show up through
        // the LiveData lists.
        TerumoDatabase.databaseWriteExecutor.execute(() -> mPatientDao.insertPatients(patientList));
    }

    public void deletePatients(List<Patient> patientList) {
        TerumoDatabase.databaseWriteExecutor.execute(() -> mPatientDao.deletePatients(patientList));
    }


    /**
     * Quality section
     * */

    private final QualityDao mQualityDao;
    private final LiveData<List<Quality>> mQualities;

    public LiveData<List<Quality>> getAllQuality() {
        return mQualities;
    }

    public void insertQualities(List<Quality> qualityList) {
        // The list is written on a pool thread in one QualityDao_Impl transaction, where a
        // qualityId of 0 yields a new row and any other id replaces that row.
        TerumoDatabase.databaseWriteExecutor.execute(() -> mQualityDao.insertQuality(qualityList));
    }

    public void deleteQualities(List<Quality> qualityList) {
        TerumoDatabase.databaseWriteExecutor.execute(() -> mQualityDao.deleteQuality(qualityList));
    }

    /**
     * Glucose section
     * */

    private final GlucoseDao mGlucoseDao;
    private final LiveData<List<Glucose>> mGlucoseList;

    public LiveData<List<Glucose>> getAllGlucoseAsync() {
        return mGlucoseList;
    }

    public List<Glucose> getAllGlucoseSync() {
        // Runs the DAO query synchronously on the calling thread.
        return mGlucoseDao.getAllGlucoseSync();
    }

    public void insertGlucoseList(List<Glucose> glucoseList) {
        TerumoDatabase.databaseWriteExecutor.execute(() -> mGlucoseDao.insertGlucoseList(glucoseList));
    }

    public void deleteGlucoseList(List<Glucose> glucoseList) {
        TerumoDatabase.databaseWriteExecutor.execute(() -> mGlucoseDao.deleteGlucoseList(glucoseList));
    }
}
