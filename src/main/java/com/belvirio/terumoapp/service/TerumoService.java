/*
 * Retrofit interface for the backend HTTP API, built by ServiceBuilder. login is called without a
 * token, and orgAuth needs the user's Authorization header. Every other call sends both the
 * Authorization header, which callers such as SyncWorker fill with "Bearer " plus the access
 * token, and a Token header holding the org token. Each method returns a Call that callers either
 * execute synchronously, as SyncWorker does, or enqueue.
 */
package com.belvirio.terumoapp.service;

import com.belvirio.terumoapp.datamodel.CreatePatientRequest;
import com.belvirio.terumoapp.datamodel.EmptyResponse;
import com.belvirio.terumoapp.datamodel.GlucoseBatchRequest;
import com.belvirio.terumoapp.datamodel.GlucoseRequest;
import com.belvirio.terumoapp.datamodel.GlucoseResponse;
import com.belvirio.terumoapp.datamodel.LoginRequest;
import com.belvirio.terumoapp.datamodel.LoginResponse;
import com.belvirio.terumoapp.datamodel.OrgAuthRequest;
import com.belvirio.terumoapp.datamodel.OrgAuthResponse;
import com.belvirio.terumoapp.datamodel.OutpatientGlucoseRequest;
import com.belvirio.terumoapp.datamodel.OutpatientPost;
import com.belvirio.terumoapp.datamodel.OutpatientResponse;
import com.belvirio.terumoapp.datamodel.PatientDeviceBinding;
import com.belvirio.terumoapp.datamodel.PatientListResponse;
import com.belvirio.terumoapp.datamodel.PatientNo;
import com.belvirio.terumoapp.datamodel.Quality;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The paths begin with "/", so Retrofit resolves them from the host of the base URL and drops any
 * path the base URL carries. Path ids are marked encoded, so they are inserted as given; an id
 * containing "/" or "?" would change the request URL. listPatient and searchPatient hit the same
 * endpoint and differ only in the status or q query, and Retrofit omits a null status. Page
 * numbers start at 1, as SyncWorker uses them.
 */
public interface TerumoService {

    // Login
    @POST("/api/auth/login")
    Call<LoginResponse> login(
            @Body LoginRequest loginRequest
    );

    // Auth with Org
    @POST("/api/organizations/auth")
    Call<OrgAuthResponse> orgAuth(
            @Header("Authorization") String userToken,
            @Body OrgAuthRequest orgAuthRequest);

    // Create patient
    @POST("/api/patients")
    Call<PatientNo> createPatient(
            @Header("Authorization") String userToken,
            @Header("Token") String orgToken,
            @Body CreatePatientRequest request
    );

    // Get all patient
    @GET("/api/patients")
    Call<PatientListResponse> listPatient(
            @Header("Authorization") String userToken,
            @Header("Token") String orgToken,
            @Query("current") int current,
            @Query("pageSize") int pageSize,
            @Query("status") Integer status
    );

    // Get all patient (with filter)
    @GET("/api/patients")
    Call<PatientListResponse> searchPatient(
            @Header("Authorization") String userToken,
            @Header("Token") String orgToken,
            @Query("current") int current,
            @Query("pageSize") int pageSize,
            @Query("q") String query
    );

    // Assign device into current patient
    @PUT("/api/patients/{id}")
    Call<PatientNo> bindDevice(
            @Path(value = "id", encoded = true) String patientId,
            @Header("Authorization") String userToken,
            @Header("Token") String orgToken,
            @Body PatientDeviceBinding binding
    );

    // Send blood glucose
    @POST("/api/blood-glucoses/sync")
    Call<List<GlucoseResponse>> postGlucose(
            @Header("Authorization") String userToken,
            @Header("Token") String orgToken,
            @Body List<GlucoseRequest> body
    );

    // Send list of quality
    @POST("/api/qualities/sync")
    Call<List<Quality>> postQuality(
            @Header("Authorization") String userToken,
            @Header("Token") String orgToken,
            @Body List<Quality> body
    );

    // Get all outpatient
    @GET("/api/waiting-patients")
    Call<List<OutpatientResponse>> listOutpatient(
            @Header("Authorization") String userToken,
            @Header("Token") String orgToken
    );

    // Request to add new patient to outpatient
    @POST("/api/waiting-patients")
    Call<OutpatientResponse> postOutpatient(
            @Header("Authorization") String userToken,
            @Header("Token") String orgToken,
            @Body OutpatientPost body
    );

    // Delete current outpatient request from outpatient list
    @DELETE("/api/waiting-patients/{id}")
    Call<EmptyResponse> deleteOutpatient(
            @Path(value = "id", encoded = true) String outpatientId,
            @Header("Authorization") String userToken,
            @Header("Token") String orgToken
    );

    // Post blood glucose with outpatient
    @POST("/api/patients/{patientId}/blood-glucoses")
    Call<GlucoseResponse> postOutpatientGlucose(
            @Path(value = "patientId", encoded = true) String patientId,
            @Header("Authorization") String userToken,
            @Header("Token") String orgToken,
            @Body OutpatientGlucoseRequest body
    );

    // Batch post blood glucose with outpatient
    @POST("/api/blood-glucoses/batch")
    Call<PatientNo> batchPostOutpatientGlucose(
            @Header("Authorization") String userToken,
            @Header("Token") String orgToken,
            @Body GlucoseBatchRequest body
    );

}
