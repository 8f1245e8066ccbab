/*
 * Drives the app as a user would through Host, by view id names, and checks each outcome three
 * ways: the page text Host renders, what the server replacement sServer has recorded, and what the
 * local TerumoDatabase holds. Tests seed state through the base class helpers before launching.
 * The small helpers here reuse the login and organization tokens saved by the app to call
 * TerumoService directly, so a test can set up or check server state without the UI. Sync work and
 * requests finish off the main thread, so checks after an action wait with Host.until instead of
 * asserting at once.
 */
package com.belvirio.terumoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.belvirio.stubs.host.Host;
import com.belvirio.terumoapp.datamodel.OutpatientPost;
import com.belvirio.terumoapp.datamodel.Patient;
import com.belvirio.terumoapp.datamodel.PatientListResponse;
import com.belvirio.terumoapp.datamodel.Quality;
import com.belvirio.terumoapp.db.TerumoDatabase;
import com.belvirio.terumoapp.service.PreferenceService;
import com.belvirio.terumoapp.service.ServiceBuilder;
import com.belvirio.terumoapp.service.SyncWorker;
import com.belvirio.terumoapp.service.TerumoService;
import com.belvirio.terumoapp.ui.createpatient.CreatePatientFragment;
import com.belvirio.terumoapp.ui.login.LoginFragment;
import com.belvirio.terumoapp.ui.outpatientlist.OutPatientFragment;
import com.belvirio.terumoapp.ui.paitentsearch.PatientSearchFragment;
import com.belvirio.terumoapp.ui.patientlist.PatientListFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

/** Login, the patient list, periodic sync, the sync banner, waiting outpatients, search and patient creation against the API server replacement. */
public class ServerJobsTest extends AppTest {

    /**
     * Builds the Authorization header value from the access token saved at login; loadLoginInfo
     * returns null when no session is stored, so calling this before login throws a
     * NullPointerException.
     */
    private String bearer() {
        return "Bearer " + PreferenceService.loadLoginInfo(mContext).token.accessToken;
    }

    /**
     * Queues a patient on the server's waiting outpatient list through the API rather than the UI,
     * and returns the id of the new entry; the waiting-list test compares two such ids.
     */
    private int addWaiting(int patientId) throws Exception {
        OutpatientPost post = new OutpatientPost();
        post.patientId = patientId;
        return ServiceBuilder.getTerumoService()
                .postOutpatient(bearer(), PreferenceService.loadOrgToken(mContext), post).execute().body().id;
    }

    /**
     * Returns the id of every patient row in the local database in ascending order, so assertions
     * can compare against a fixed list whatever order the sync wrote them in.
     */
    private List<Integer> storedPatientIds() throws Exception {
        List<Integer> ids = new ArrayList<>();
        for (Patient p : db(() -> TerumoDatabase.getDatabase(mContext).patientDao().getAllPatientSync())) {
            ids.add(p.id);
        }
        Collections.sort(ids);
        return ids;
    }

    /**
     * After a successful login the user id is remembered but the password is saved as an empty
     * string.
     */
    @Test
    public void loginStoresSessionShowsPatientsAndPrefillsUserIdNextTime() {
        mHost = Host.launch();
        mHost.type("id_editText", "nurse1");
        mHost.type("password_editText", "pass123");
        mHost.click("login_button");
        mHost.until(() -> page() == PatientListFragment.class);
        assertTrue(mHost.page().contains("hospital_textView: 市第一医院内科一病区"));
        assertEquals("nurse1", PreferenceService.loadUserIdAndPassword(mContext)[0]);
        assertEquals("", PreferenceService.loadUserIdAndPassword(mContext)[1]);

        // Only the session is cleared, so the remembered user id is still there for the fresh
        // launch to put into the login field.
        PreferenceService.clearLoginInfo(mContext);
        mHost = Host.launch();
        assertTrue(mHost.page().contains("id_editText: nurse1"));
    }

    @Test
    public void loginWithWrongPasswordToastsServerMessageAndEmptyFieldSendsNothing() {
        mHost = Host.launch();
        mHost.type("id_editText", "nurse1");
        // With the password empty, no toast follows the click, which this test takes to mean that
        // no request was sent.
        mHost.click("login_button");
        assertEquals(0, ShadowToast.shownToastCount());
        mHost.type("password_editText", "wrong");
        mHost.click("login_button");
        mHost.until(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginFragment.class, page());
        assertEquals(null, PreferenceService.loadLoginInfo(mContext));

        // Taps login, then recreates the activity through answerAfterLeaving; the login page must
        // still be shown afterwards.
        answerAfterLeaving(() -> mHost.main().findViewById(R.id.login_button).performClick(),
                () -> mHost.main().recreate());
        assertEquals(LoginFragment.class, page());
    }

    /**
     * Seeds patient 99, which the server does not list, plus one stored reading of 140 and one
     * quality record, then forces the unique sync work to run.
     */
    @Test
    public void periodicSyncPullsInpatientsAndUploadsStoredRecords() throws Exception {
        loggedIn();
        storePatient(99, "旧病人", "99");
        storeGlucose(3, 140);
        Quality quality = new Quality();
        quality.paperBatchNumber = "P-SYNC";
        quality.lValue = 90;
        quality.hValue = 300;
        db(() -> {
            TerumoDatabase.getDatabase(mContext).qualityDao().insertQuality(Collections.singletonList(quality));
            return null;
        });
        mHost = Host.launch();
        // The banner is awaited before the server's reading count is taken, so that the upload can
        // be counted as exactly one more.
        mHost.until(() -> mHost.page().contains("有血糖数据等待同步"));
        int uploaded = sServer.getGlucoses().size();

        // The periodic request registered under this unique name runs in the test only after the
        // driver reports its constraints as met.
        WorkInfo work = WorkManager.getInstance(mContext)
                .getWorkInfosForUniqueWork("com.belvirio.terumoapp.syncwork").get().get(0);
        WorkManagerTestInitHelper.getTestDriver(mContext).setAllConstraintsMet(work.getId());
        mHost.until(() -> mHost.page().contains("血糖数据已全部同步") && mHost.page().contains("11 孙浩"));

        // Patient 99 is gone and only the server's ids 1 to 11 remain, so the sync replaces the
        // local patient list.
        assertEquals(List.of(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11), storedPatientIds());
        assertEquals(uploaded + 1, sServer.getGlucoses().size());
        // The reading appended at index uploaded is the locally stored 140, and the local copy is
        // deleted once uploaded.
        assertEquals(140, sServer.getGlucoses().get(uploaded).value);
        assertTrue(storedGlucose().isEmpty());
        assertTrue(sServer.getQualities().stream().anyMatch(q -> "P-SYNC".equals(q.paperBatchNumber)));
        assertTrue(db(() -> TerumoDatabase.getDatabase(mContext).qualityDao().getAllQualitySync()).isEmpty());

        // Builds and destroys a separate MainActivity; after that, every entry of the unique sync
        // work must be in the CANCELLED state.
        ActivityController<MainActivity> closing = Robolectric.buildActivity(MainActivity.class).setup();
        closing.pause().stop().destroy();
        assertTrue(WorkManager.getInstance(mContext).getWorkInfosForUniqueWork("com.belvirio.terumoapp.syncwork")
                .get().stream().allMatch(w -> w.getState() == WorkInfo.State.CANCELLED));
    }

    /**
     * A sync whose second patient-list page fails must leave the stored patients as they were, not
     * replaced by the first page alone.
     */
    @Test
    public void periodicSyncKeepsLocalPatientsWhenALaterPageFails() throws Exception {
        loggedIn();
        storePatient(1, "王建国", "01");
        storePatient(11, "孙浩", "11");
        TerumoService real = ServiceBuilder.getTerumoService();
        // Replaces the cached service in ServiceBuilder's static field with a proxy that forwards
        // every call to the real service, so only the single change below differs.
        Field service = ServiceBuilder.class.getDeclaredField("terumoService");
        service.setAccessible(true);
        // The second page of the ward's patients is refused, as when the session ends mid-way.
        service.set(null, Proxy.newProxyInstance(TerumoService.class.getClassLoader(), new Class<?>[]{TerumoService.class},
                (proxy, method, args) -> {
                    // args[2] is the page argument of listPatient; on page 2 the bearer is
                    // replaced with one the server refuses.
                    if (method.getName().equals("listPatient") && (int) args[2] == 2) {
                        args[0] = "Bearer ended";
                    }
                    return method.invoke(real, args);
                }));
        // Calls SyncWorker.doWork directly through TestWorkerBuilder instead of waiting for
        // WorkManager; the finally puts the real service back even if the work throws.
        try {
            db(() -> TestWorkerBuilder.from(mContext, SyncWorker.class, Executors.newSingleThreadExecutor()).build().doWork());
        } finally {
            service.set(null, real);
        }
        Thread.sleep(300); // the worker hands its database writes to another thread

        // Exactly ids 1 and 11 remain, and none of the first page's other patients were written.
        assertEquals(List.of(1, 11), storedPatientIds());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void waitingOutpatientsNewestFirstAndRemoveRefreshes() throws Exception {
        // Patients 12 and 13 are queued in that order; row 0 shows the later one, patient 13 (郑雪),
        // so the list is newest first.
        loggedIn();
        int older = addWaiting(12);
        int newer = addWaiting(13);
        mHost = Host.launch();
        mHost.menu("waiting_outpatient_item");
        mHost.until(() -> mHost.page().contains("[1] 35 王小明"));
        assertTrue(mHost.page().contains("[0] 29 郑雪"));

        // Removing row 0 removes patient 13 on the server and keeps 12; removing the new row 0
        // then clears the list.
        mHost.row(0, "outpatient_remove");
        mHost.until(() -> !mHost.page().contains("郑雪"));
        assertFalse(sServer.getWaitingPatientIds().contains(13));
        assertTrue(sServer.getWaitingPatientIds().contains(12));
        mHost.row(0, "outpatient_remove");
        mHost.until(() -> !mHost.page().contains("王小明"));
        assertTrue(newer > older);

        // Answers that come after the page was left: a removal, then a refused list.
        addWaiting(12);
        // Patient 12 is queued again and the page is reopened so that there is a row to remove
        // after leaving.
        mHost.main().switchToOutPatientPage();
        mHost.until(() -> mHost.page().contains("王小明"));
        RecyclerView list = mHost.main().findViewById(R.id.list);
        // Binds row 0 by hand and clicks its remove button, then switches to the patient list; the
        // server removal must still happen.
        answerAfterLeaving(() -> {
            RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
            ((RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter()).bindViewHolder(row, 0);
            row.itemView.findViewById(R.id.outpatient_remove).performClick();
        }, () -> mHost.main().switchToPatientListPage());
        assertFalse(sServer.getWaitingPatientIds().contains(12));
        // The server refuses this organization token, so the list request fails; opening the page
        // and then leaving it must leave the patient list shown.
        PreferenceService.saveOrgToken(mContext, "ot-refused");
        answerAfterLeaving(() -> mHost.main().switchToOutPatientPage(), () -> mHost.main().switchToPatientListPage());
        assertEquals(PatientListFragment.class, page());
    }

    @Test
    public void searchCollectsAllPagesAndAddsTappedPatientToWaiting() throws Exception {
        loggedIn();
        mHost = Host.launch();
        mHost.menu("waiting_outpatient_item");
        mHost.click("list_button");
        assertEquals(PatientSearchFragment.class, page());
        // An empty search field sends nothing and leaves no rows.
        mHost.click("search_button");
        assertTrue(mHost.page().contains("search_button"));
        assertFalse(mHost.page().contains("[0]"));

        // The phone prefix matches all eleven patients, so row 10 is the eleventh match.
        mHost.type("person_or_ph_EditText", "139000000");
        mHost.click("search_button");
        mHost.until(() -> mHost.page().contains("[10] 45 孙浩"));
        // Tapping the whole row, not a view inside it, adds patient 11 to the waiting list and
        // returns to the outpatient page with a toast.
        mHost.row(10, null);
        mHost.until(() -> page() == OutPatientFragment.class);
        assertTrue(ShadowToast.showedToast("患者已加入门诊。"));
        assertTrue(sServer.getWaitingPatientIds().contains(11));

        mHost.click("list_button");
        mHost.type("person_or_ph_EditText", "王");
        // The refused organization token makes the search fail; leaving for the outpatient page
        // before the answer must keep that page shown.
        PreferenceService.saveOrgToken(mContext, "ot-refused");
        answerAfterLeaving(() -> mHost.main().findViewById(R.id.search_button).performClick(),
                () -> mHost.main().switchToOutPatientPage());
        assertEquals(OutPatientFragment.class, page());
    }

    @Test
    public void createPatientNeedsNameSexPhoneThenJoinsWaitingList() throws Exception {
        loggedIn();
        mHost = Host.launch();
        mHost.menu("waiting_outpatient_item");
        mHost.click("list_button");
        mHost.click("create_new_patient_info_button");
        assertEquals(CreatePatientFragment.class, page());
        // Only the name is filled, so confirm must show the required-fields toast and stay on the
        // page.
        mHost.type("editTextTextPersonName", "钱新");
        mHost.click("create_confirm_button");
        assertEquals("姓名、性别、手机号必须填写。", ShadowToast.getTextOfLatestToast());

        mHost.type("editTextPhone", "13711112222");
        mHost.click("femaleRadioButton");
        mHost.click("editTextTextBirthday");
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 2 is March, shown as 1980-03-05 once the
        // positive button is pressed.
        picker.updateDate(1980, 2, 5);
        mHost.dialog(true);
        assertTrue(mHost.page().contains("editTextTextBirthday: 1980-03-05"));
        mHost.click("create_confirm_button");
        mHost.until(() -> page() == OutPatientFragment.class);

        // Looks the new patient up on the server by phone number, page 1 with 10 per page; sex 2
        // comes from the female button, and the age is derived from the 1980 birthday.
        PatientListResponse found = ServiceBuilder.getTerumoService()
                .searchPatient(bearer(), PreferenceService.loadOrgToken(mContext), 1, 10, "13711112222").execute().body();
        assertEquals("钱新", found.getData().get(0).name);
        assertEquals(Integer.valueOf(2), found.getData().get(0).sex);
        assertTrue(found.getData().get(0).age >= 45);
        assertTrue(sServer.getWaitingPatientIds().contains(found.getData().get(0).id));
    }

    @Test
    public void cancelOnCreatePatientReturnsToSearch() throws Exception {
        loggedIn();
        mHost = Host.launch();
        mHost.menu("waiting_outpatient_item");
        mHost.click("list_button");
        mHost.click("create_new_patient_info_button");
        // Cancel goes back to the search page that the create page was opened from.
        mHost.click("create_cancel_button");
        assertEquals(PatientSearchFragment.class, page());
    }
}
