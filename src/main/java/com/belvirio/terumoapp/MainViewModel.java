/*
 * Holds state for the activity that lasts across recreations: a repository for patients, glucose
 * rows and quality records, a WorkManager handle for the periodic sync, and the latest meter
 * reading. The Async getters return repository LiveData for observers, while the Sync variants
 * return plain lists. The single-record inserts wrap each item in a one-element list for the
 * repository's batch methods.
 */
package com.belvirio.terumoapp;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.belvirio.terumo.BloodGlucoseMeter.BloodGlucoseInfo;
import com.belvirio.terumoapp.datamodel.Glucose;
import com.belvirio.terumoapp.datamodel.Patient;
import com.belvirio.terumoapp.datamodel.Quality;
import com.belvirio.terumoapp.db.TerumoRepository;
import com.belvirio.terumoapp.service.SyncWorker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MainViewModel extends AndroidViewModel {
    /**
     * Unique work name that ties startSyncWorker and stopSyncWorker to the same periodic job.
     */
    private static final String SYNC_WORK_NAME = "com.belvirio.terumoapp.syncwork";

    private TerumoRepository mTerumoRepository;
    private WorkManager mWorkManager;

    /**
     * Last NFC reading, or null after a page cleared it; only this class can set it, while
     * getBloodGlucose exposes it read-only.
     */
    private MutableLiveData<BloodGlucoseInfo> mBloodGlucose;

    public MainViewModel(@NonNull Application application) {
        super(application);
        mWorkManager = WorkManager.getInstance(application);
        mTerumoRepository = new TerumoRepository(application);
        mBloodGlucose = new MutableLiveData<>();
    }

    public void startSyncWorker() {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        // Runs SyncWorker every 15 minutes, the shortest period WorkManager allows, and only while
        // a network is connected.
        PeriodicWorkRequest syncWorkRequest = new PeriodicWorkRequest.Builder(SyncWorker.class, 15, TimeUnit.MINUTES).setConstraints(constraints).build();
        // REPLACE cancels any job under the same name before enqueuing, so repeated calls from
        // onCreate, the sync button and loginFinish never stack duplicates.
        mWorkManager.enqueueUniquePeriodicWork(SYNC_WORK_NAME, ExistingPeriodicWorkPolicy.REPLACE, syncWorkRequest);
    }

    public void stopSyncWorker() {
        mWorkManager.cancelUniqueWork(SYNC_WORK_NAME);
        // pruneWork removes finished, failed and cancelled work records from WorkManager's
        // database.
        mWorkManager.pruneWork();
    }

    public void setBloodGlucose(BloodGlucoseInfo bloodGlucose) {
        // setValue must be called on the main thread, which is why the NFC reader thread posts
        // here through runOnUiThread.
        mBloodGlucose.setValue(bloodGlucose);
    }

    public LiveData<BloodGlucoseInfo> getBloodGlucose() {
        return mBloodGlucose;
    }

    public LiveData<List<Patient>> getAllPatientAsync() {
        return mTerumoRepository.getAllPatientAsync();
    }

    public List<Patient> getAllPatientSync() {
        return mTerumoRepository.getAllPatientSync();
    }

    public LiveData<List<Glucose>> getAllGlucoseAsync() {
        return mTerumoRepository.getAllGlucoseAsync();
    }

    public List<Glucose> getAllGlucoseSync() {
        return mTerumoRepository.getAllGlucoseSync();
    }

    public void insertGlucose(Glucose glucose) {
        List<Glucose> glucoseList = new ArrayList<>();
        glucoseList.add(glucose);
        mTerumoRepository.insertGlucoseList(glucoseList);
    }

    public void insertQuality(Quality quality) {
        List<Quality> qualityList = new ArrayList<>();
        qualityList.add(quality);
        mTerumoRepository.insertQualities(qualityList);
    }
}
