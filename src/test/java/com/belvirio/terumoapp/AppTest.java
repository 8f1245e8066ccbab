/*
 * Base class for the app's Robolectric tests. Before each test it makes sure the shared ApiServer
 * is running, and it installs WorkManager's test driver on a single-thread executor. After each
 * test it closes the TerumoDatabase singleton and clears it. Subclasses assign mHost themselves,
 * then use the helpers to log in through the real API client, seed or read the database on its
 * write executor, and inspect the page shown in MainActivity.
 */
package com.belvirio.terumoapp;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.Configuration;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.belvirio.stubs.host.Host;
import com.belvirio.stubs.server.ApiServer;
import com.belvirio.terumoapp.datamodel.Glucose;
import com.belvirio.terumoapp.datamodel.LoginRequest;
import com.belvirio.terumoapp.datamodel.LoginResponse;
import com.belvirio.terumoapp.datamodel.OrgAuthRequest;
import com.belvirio.terumoapp.datamodel.OrgAuthResponse;
import com.belvirio.terumoapp.datamodel.Patient;
import com.belvirio.terumoapp.db.TerumoDatabase;
import com.belvirio.terumoapp.service.PreferenceService;
import com.belvirio.terumoapp.service.TerumoService;
import com.belvirio.terumoapp.service.ServiceBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/** Each test: the API server replacement (one for all tests), WorkManager's test driver, a fresh DB. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Static and started only once, so data posted by one test is still on the server in later
     * tests. Tests therefore compare sizes against a count taken beforehand.
     */
    protected static ApiServer sServer;
    protected Context mContext;
    protected Host mHost;

    @Before
    public void setUpHost() {
        // Started lazily by the first test's setup. The base URL goes into the terumo.base_url
        // system property before any API client is requested.
        if (sServer == null) {
            sServer = ApiServer.start("stubs/server-seed.json");
            System.setProperty("terumo.base_url", sServer.getBaseUrl());
        }
        mContext = ApplicationProvider.getApplicationContext();
        // Runs before every test, so each test gets its own test WorkManager backed by a single
        // background thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(mContext,
                new Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build());
    }

    @After
    public void closeDatabase() throws Exception {
        // Reads the private static INSTANCE through reflection. Closing it and setting it back to
        // null makes the next getDatabase call build a fresh database, so rows do not carry over
        // between tests.
        Field f = TerumoDatabase.class.getDeclaredField("INSTANCE");
        f.setAccessible(true);
        if (f.get(null) != null) {
            ((TerumoDatabase) f.get(null)).close();
            f.set(null, null);
        }
    }

    /** The page shown in MainActivity's container. */
    protected Class<?> page() {
        // Needs mHost to have been launched by the subclass. It returns the class of the fragment
        // currently in R.id.container.
        return mHost.main().getSupportFragmentManager().findFragmentById(R.id.container).getClass();
    }

    /** Logs nurse1 in through the API, as the login page does, and stores what it stores. */
    protected void loggedIn() throws Exception {
        TerumoService api = ServiceBuilder.getTerumoService();
        LoginRequest request = new LoginRequest();
        request.username = "nurse1";
        request.password = "pass123";
        // Uses the access token from this login response as the bearer for the organisation call.
        // The three preference writes below leave the app in the logged-in state that its pages
        // read.
        LoginResponse login = api.login(request).execute().body();
        OrgAuthResponse org = api.orgAuth("Bearer " + login.token.accessToken, new OrgAuthRequest()).execute().body();
        PreferenceService.saveLoginInfo(mContext, login);
        PreferenceService.saveOrgToken(mContext, org.token);
        PreferenceService.saveOrganizationInfo(mContext, org.member.organization);
    }

    /** Runs act, then leave, while the server holds its answers: they reach a page already left. */
    protected void answerAfterLeaving(Runnable act, Runnable leave) {
        // Both steps run while the server's monitor is held, so leave has finished before any
        // answer to act's requests can be released. settle then lets those answers arrive after
        // the monitor is freed.
        synchronized (sServer) {
            act.run();
            leave.run();
        }
        mHost.settle();
    }

    protected static <T> T db(Callable<T> work) throws Exception {
        // Runs the work on the database write executor and blocks until it finishes. This keeps it
        // in order with the app's own writes, and an exception inside the work reaches the caller
        // as an ExecutionException.
        return TerumoDatabase.databaseWriteExecutor.submit(work).get();
    }

    protected void storePatient(int id, String name, String bed) throws Exception {
        Patient p = new Patient();
        p.id = id;
        p.name = name;
        p.bed = bed;
        // Sex code 1, which the patient list test expects to show with the male label.
        p.sex = 1;
        db(() -> {
            TerumoDatabase.getDatabase(mContext).patientDao().insertPatients(Collections.singletonList(p));
            return null;
        });
    }

    protected void storeGlucose(int patientId, int value) throws Exception {
        Glucose g = new Glucose();
        g.patientId = patientId;
        g.value = value;
        db(() -> {
            TerumoDatabase.getDatabase(mContext).glucoseDao().insertGlucoseList(Collections.singletonList(g));
            return null;
        });
    }

    protected List<Glucose> storedGlucose() throws Exception {
        return db(() -> TerumoDatabase.getDatabase(mContext).glucoseDao().getAllGlucoseSync());
    }
}
