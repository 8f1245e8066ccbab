/*
 * Background job that syncs local data with the server in three fixed steps. First it pages
 * through the server's patient list and makes the local patient table match it. Then it uploads
 * all stored glucose readings and all quality records, deleting them locally only after a
 * successful response. Each step reads the login response and org token from PreferenceService and
 * silently gives up when either is missing or a call fails.
 */
package com.belvirio.terumoapp.service;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.belvirio.terumoapp.datamodel.Glucose;
import com.belvirio.terumoapp.datamodel.GlucoseRequest;
import com.belvirio.terumoapp.datamodel.GlucoseResponse;
import com.belvirio.terumoapp.datamodel.LoginResponse;
import com.belvirio.terumoapp.datamodel.MeterRequest;
import com.belvirio.terumoapp.datamodel.Patient;
import com.belvirio.terumoapp.datamodel.PatientListResponse;
import com.belvirio.terumoapp.datamodel.PatientNo;
import com.belvirio.terumoapp.datamodel.Quality;
import com.belvirio.terumoapp.db.GlucoseDao;
import com.belvirio.terumoapp.db.PatientDao;
import com.belvirio.terumoapp.db.QualityDao;
import com.belvirio.terumoapp.db.TerumoDatabase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Response;

public class SyncWorker extends Worker {

    static final String TAG = "SyncWorker";

    public SyncWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
    }

    // Sync patient list
    private void requestPatientList() {
        // All pages are gathered first, so the database is touched only when the whole list was
        // fetched.
        List<Patient> incomingList = new ArrayList<>();
        int currentPage = 1;
        boolean hasNextPage = true;

        // Credentials are reloaded for every page. For example, with 23 patients, pages 1, 2 and 3
        // are fetched, and page 3 reports no next page, so the loop ends with 23 entries.
        while (true) {
            LoginResponse loginResponse = PreferenceService.loadLoginInfo(getApplicationContext());
            String orgToken = PreferenceService.loadOrgToken(getApplicationContext());

            if (loginResponse == null || orgToken == null) {
                return;
            }

            String token = loginResponse.token.accessToken;
            // Requests page currentPage with 10 items and status 1; the header value is "Bearer "
            // plus the access token.
            Call<PatientListResponse> call = ServiceBuilder.getTerumoService().listPatient("Bearer " + token, orgToken, currentPage, 10, 1);

            try {
                Response<PatientListResponse> response = call.execute();
                if (response.isSuccessful()) {
                    PatientListResponse data = response.body();

                    for (PatientNo p : data.getData()) {
                        Patient patient = new Patient();
                        patient.id = p.id;
                        patient.age = p.age;
                        patient.sex = p.sex;
                        // Without a bed, the patient keeps Patient's default bed value.
                        if (p.bed != null) {
                            patient.bed = p.bed.number;
                        }
                        patient.name = p.name;
                        incomingList.add(patient);
                    }

                    hasNextPage = data.getMeta().hasNextPage;
                    currentPage++;
                } else {
                    // An incomplete list would drop the patients of the pages not fetched.
                    return;
                }
            } catch (IOException ex) {
                Log.i(TAG, "Get patient list error :: " + ex.toString());
                return;
            }

            if (!hasNextPage) {
                break;
            }
        }

        // An empty result changes nothing, so local patients survive a server that returns none.
        if (incomingList.size() > 0) {
            PatientDao patientDao = TerumoDatabase.getDatabase(getApplicationContext()).patientDao();
            List<Patient> existList = patientDao.getAllPatientSync();

            if (existList.size() > 0) {
                // Local patients missing from the fetched list are found by set difference, using
                // Patient's equals and hashCode.
                Set<Patient> removedPatients = new HashSet<>(existList);
                removedPatients.removeAll(new HashSet<>(incomingList));

                if (removedPatients.size() > 0) {
                    List<Patient> removedPatientList = new ArrayList<>(removedPatients);
                    // Deletion runs before insertion in one task on the write executor, so it may
                    // finish after doWork has returned.
                    TerumoDatabase.databaseWriteExecutor.execute(() -> {
                        patientDao.deletePatients(removedPatientList);
                        patientDao.insertPatients(incomingList);
                    });
                } else {
                    TerumoDatabase.databaseWriteExecutor.execute(() -> {
                        patientDao.insertPatients(incomingList);
                    });
                }
            } else {
                TerumoDatabase.databaseWriteExecutor.execute(() -> {
                    patientDao.insertPatients(incomingList);
                });
            }

        }
    }

    // Sync blood glucose
    private void syncGlucose() {

        GlucoseDao glucoseDao =
                TerumoDatabase.getDatabase(getApplicationContext())
                        .glucoseDao();

        // Takes a snapshot of the stored rows; only these rows are later deleted.
        List<Glucose> items = glucoseDao.getAllGlucoseSync();

        if (items == null || items.size() == 0) {
            return;
        }

        LoginResponse loginResponse = PreferenceService.loadLoginInfo(getApplicationContext());
        String orgToken = PreferenceService.loadOrgToken(getApplicationContext());

        if (loginResponse == null || orgToken == null) {
            return;
        }

        List<GlucoseRequest> requestList = new ArrayList<>();

        // Each reading becomes one request; the stored device id is sent as the meter's serial
        // number.
        for (Glucose g : items) {
            GlucoseRequest r = new GlucoseRequest();
            r.date = g.date;
            r.value = g.value;
            MeterRequest m = new MeterRequest();
            m.serialNumber = g.deviceId;
            r.meter = m;
            r.patientId = g.patientId;

            requestList.add(r);
        }

        String token = loginResponse.token.accessToken;
        Call<List<GlucoseResponse>> call = ServiceBuilder.getTerumoService().postGlucose("Bearer " + token, orgToken, requestList);

        try {
            Response<List<GlucoseResponse>> response = call.execute();

            if (response.isSuccessful()) {
                // Readings stored after the snapshot stay for the next run, and a failed or
                // rejected upload keeps every row.
                glucoseDao.deleteGlucoseList(items);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    // Sync quality
    private void syncQuality() {
        QualityDao qualityDao =
                TerumoDatabase.getDatabase(getApplicationContext())
                        .qualityDao();

        List<Quality> items = qualityDao.getAllQualitySync();

        if (items == null || items.size() == 0) {
            return;
        }

        LoginResponse loginResponse = PreferenceService.loadLoginInfo(getApplicationContext());
        String orgToken = PreferenceService.loadOrgToken(getApplicationContext());

        if (loginResponse == null || orgToken == null) {
            return;
        }

        String token = loginResponse.token.accessToken;
        // The Quality rows are sent as they are; any field named qualityId is left out by
        // ServiceBuilder's serializer.
        Call<List<Quality>> call = ServiceBuilder.getTerumoService().postQuality("Bearer " + token, orgToken, items);

        try {
            Response<List<Quality>> response = call.execute();

            if (response.isSuccessful()) {
                // The delete runs here on the worker thread, unlike the patient writes, which are
                // queued.
                qualityDao.deleteQuality(items);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    @NonNull
    @Override
    public Result doWork() {

        // Each step handles its own failures, so this reports success even when a step gave up,
        // and WorkManager does not retry.
        requestPatientList();
        syncGlucose();
        syncQuality();
        return Result.success();
    }
}
