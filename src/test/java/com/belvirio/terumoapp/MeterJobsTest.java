/*
 * Walks a nurse's meter tasks end to end through Host: the inpatient and outpatient glucose
 * dialogs, syncing a meter's history, and quality control. Every test logs in through loggedIn(),
 * optionally prepares server or database data, launches MainActivity and taps MeterTag tags. It
 * then checks the shared ApiServer's recorded requests against counts taken before the action, and
 * reads the page text through assertShows. Readings are stored in mg/dL and shown in mmol/L, and
 * every displayed value matches the reading divided by 18 and rounded to one decimal place.
 */
package com.belvirio.terumoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.nfc.Tag;

import com.belvirio.stubs.host.Host;
import com.belvirio.stubs.meter.MeterTag;
import com.belvirio.terumoapp.datamodel.Glucose;
import com.belvirio.terumoapp.datamodel.GlucoseRequest;
import com.belvirio.terumoapp.datamodel.MeterDevice;
import com.belvirio.terumoapp.datamodel.OutpatientPost;
import com.belvirio.terumoapp.datamodel.PatientDeviceBinding;
import com.belvirio.terumoapp.datamodel.Quality;
import com.belvirio.terumoapp.service.PreferenceService;
import com.belvirio.terumoapp.service.ServiceBuilder;
import com.belvirio.terumoapp.service.TerumoService;
import com.belvirio.terumoapp.ui.patientlist.PatientListFragment;
import com.belvirio.terumoapp.ui.quality.QualityFragment;

import org.junit.Test;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The glucose dialogs, syncing a meter and quality control, as a nurse does them. */
public class MeterJobsTest extends AppTest {
    /**
     * View ids of the six quality-control inputs, in the order the quality tests type their
     * values.
     */
    private static final String[] QUALITY_FIELDS = {"paper_batch_serial_editText", "liquid_batch_serial_editText",
            "l_range_low_editText", "l_range_high_editText", "h_range_low_editText", "h_range_high_editText"};
    private TerumoService mApi;
    private String mBearer;
    private String mOrg;

    private static Date at(int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.clear();
        // All dates fall in May 2024 on the hour. tap dates its readings at(3, 8), and meter
        // history starts at at(4, 8).
        c.set(2024, Calendar.MAY, day, hour, 0, 0);
        return c.getTime();
    }

    private void login() throws Exception {
        loggedIn();
        mApi = ServiceBuilder.getTerumoService();
        // Reads the bearer and the organisation token back from preferences, so later API calls
        // use what loggedIn() stored.
        mBearer = "Bearer " + PreferenceService.loadLoginInfo(mContext).token.accessToken;
        mOrg = PreferenceService.loadOrgToken(mContext);
    }

    private List<Glucose> local() {
        try {
            return storedGlucose();
        } catch (Exception e) {
            // Wraps the checked exception so local() can be called inside the condition lambdas
            // passed to mHost.until.
            throw new AssertionError(e);
        }
    }

    private void tap(String serial, int mgdl) {
        // Every tapped meter reports its latest reading at May 3, 08:00, which is why the uploads
        // are expected to carry at(3, 8).
        mHost.tap(new MeterTag(serial, mgdl, at(3, 8)).getTag());
    }

    private void assertShows(String... lines) {
        String page = mHost.page();
        // The trailing newline and the joined lines require the given lines to appear
        // consecutively and complete in the page dump. The dump itself is the failure message.
        assertTrue(page, page.contains(String.join("\n", lines) + "\n"));
    }

    private void openInpatientDialog() throws Exception {
        login();
        // The patient is stored locally before launch, because the inpatient list is filled from
        // the database.
        storePatient(7, "赵军", "07");
        mHost = Host.launch();
        mHost.until(() -> mHost.page().contains("07 赵军 男"));
        // Opens the first row of the list, which must start GlucoseDialogActivity.
        mHost.row(0, null);
        assertTrue(mHost.top() instanceof GlucoseDialogActivity);
    }

    private int openOutpatientDialog(int patientId, String name) throws Exception {
        login();
        OutpatientPost post = new OutpatientPost();
        post.patientId = patientId;
        // Adds the patient to the waiting list through the API and returns the entry id, so tests
        // can look for it or delete it later.
        int entry = mApi.postOutpatient(mBearer, mOrg, post).execute().body().id;
        mHost = Host.launch();
        mHost.menu("waiting_outpatient_item");
        mHost.until(() -> mHost.page().contains(name));
        mHost.row(0, null);
        assertTrue(mHost.top() instanceof GlucoseDialogActivity);
        return entry;
    }

    private int openSync(String boundSerial, int patientId) throws Exception {
        login();
        if (boundSerial != null) {
            PatientDeviceBinding binding = new PatientDeviceBinding();
            binding.meter = new MeterDevice();
            binding.meter.serialNumber = boundSerial;
            // Binding the serial to the patient on the server first makes the sync page treat that
            // meter as known.
            assertTrue(mApi.bindDevice("" + patientId, mBearer, mOrg, binding).execute().isSuccessful());
        }
        mHost = Host.launch();
        mHost.menu("sync_blood_glucose_item");
        assertShows("attention_textView: 请将血糖仪靠近手机背面以同步数据");
        // Returns the server's batch-upload count before the sync, as the baseline for
        // assertBatch.
        return sServer.getBatchGlucoses().size();
    }

    private Tag meterWithHistory(String serial, int... values) {
        // The latest reading (111) is not part of the history. The history records are dated one
        // hour apart from May 4, 08:00, which is what assertBatch expects.
        MeterTag meter = new MeterTag(serial, 111, at(4, 12));
        for (int i = 0; i < values.length; i++) {
            meter.addHistory(values[i], at(4, 8 + i));
        }
        return meter.getTag();
    }

    private void assertBatch(int before, String serial, int patientId, int... values) {
        // Waits until every expected record has arrived. The records are then matched in order
        // from index before onwards, by value, hourly date, patient and meter serial.
        mHost.until(() -> sServer.getBatchGlucoses().size() == before + values.length);
        for (int i = 0; i < values.length; i++) {
            GlucoseRequest sent = sServer.getBatchGlucoses().get(before + i);
            assertEquals(values[i], sent.value);
            assertEquals(at(4, 8 + i), sent.date);
            assertEquals(patientId, sent.patientId);
            assertEquals(serial, sent.meter.serialNumber);
        }
    }

    @Test
    public void inpatientReadingShowsMmolUploadsAndClosesAfterThreeSeconds() throws Exception {
        openInpatientDialog();
        assertShows("patient_bed: 07", "patient_name: 赵军", "patient_sex: 男");
        int before = sServer.getGlucoses().size();
        // A zero reading makes the dialog show its read-failure status and keep the cancel button.
        tap("MS-J6A", 0);
        assertShows("status_textView: 血糖数据读取失败，请重试", "cancel_button: 取消");
        mHost.tap(MeterTag.otherMakerTag());
        assertTrue(mHost.toasts().contains("读取失败，不支持该设备"));
        // After four seconds, neither the zero reading nor the other maker's tag has produced an
        // upload.
        mHost.advance(Duration.ofSeconds(4));
        assertEquals(before, sServer.getGlucoses().size());

        tap("MS-J6A", 126);

        mHost.until(() -> sServer.getGlucoses().size() == before + 1);
        GlucoseRequest sent = sServer.getGlucoses().get(before);
        assertEquals(126, sent.value);
        assertEquals(7, sent.patientId);
        assertEquals("MS-J6A", sent.meter.serialNumber);
        assertEquals(at(3, 8), sent.date);
        // 126 mg/dL / 18 = 7.0 mmol/L. A successful upload leaves nothing in the local database.
        assertShows("status_textView: 已完成", "value_textView: 7.0 mmol/L");
        assertTrue(local().isEmpty());
        // The dialog must still be open at 2.9 s and gone by 3.1 s, so it closes at about three
        // seconds.
        mHost.advance(Duration.ofMillis(2900));
        assertTrue(mHost.top() instanceof GlucoseDialogActivity);
        mHost.advance(Duration.ofMillis(200));
        assertTrue(mHost.top() instanceof MainActivity);
    }

    @Test
    public void refusedInpatientUploadIsKeptLocally() throws Exception {
        openInpatientDialog();
        // The test expects the server to refuse requests made with this organisation token.
        PreferenceService.saveOrgToken(mContext, "ot-refused");
        int before = sServer.getGlucoses().size();

        tap("MS-J6B", 140);

        // The refused reading is kept locally with its value, patient, meter serial and date, and
        // nothing is added on the server.
        mHost.until(() -> local().size() == 1);
        Glucose kept = local().get(0);
        assertEquals(140, kept.value);
        assertEquals(7, kept.patientId);
        assertEquals("MS-J6B", kept.deviceId);
        assertEquals(at(3, 8), kept.date);
        assertEquals(before, sServer.getGlucoses().size());
        mHost.advance(Duration.ofSeconds(3));
        assertTrue(mHost.top() instanceof MainActivity);
        // Back on the main page, the kept reading shows up as a notice that data is waiting to be
        // synced.
        mHost.until(() -> mHost.page().contains("有血糖数据等待同步"));
    }

    @Test
    public void outpatientReadingPostsToPatientThenLeavesWaitingList() throws Exception {
        int entry = openOutpatientDialog(12, "王小明");
        assertShows("outpatient_age: 35", "outpatient_name: 王小明", "outpatient_sex: 男");
        int before = sServer.getPatientGlucoses().size();
        int waiting = sServer.getWaitingPatientIds().size();

        tap("MS-J7A", 150);

        // Success is signalled by the waiting list shrinking by one. The entry created for this
        // test must be the one removed.
        mHost.until(() -> sServer.getWaitingPatientIds().size() == waiting - 1);
        assertFalse(mApi.listOutpatient(mBearer, mOrg).execute().body().stream().anyMatch(o -> o.id == entry));
        assertEquals(before + 1, sServer.getPatientGlucoses().size());
        GlucoseRequest sent = sServer.getPatientGlucoses().get(before);
        assertEquals(12, sent.patientId);
        assertEquals(150, sent.value);
        assertEquals("MS-J7A", sent.meter.serialNumber);
        // 150 / 18 = 8.33, shown as 8.3 mmol/L.
        assertShows("status_textView: 血糖数据上传成功", "value_textView: 8.3 mmol/L");
        mHost.advance(Duration.ofSeconds(3));
        assertTrue(mHost.top() instanceof MainActivity);
    }

    @Test
    public void outpatientDialogStillClosesWhenWaitingEntryCannotBeRemoved() throws Exception {
        int entry = openOutpatientDialog(12, "王小明");
        // Deleting the entry beforehand makes the dialog's own removal fail, while the reading
        // upload itself still succeeds.
        assertTrue(mApi.deleteOutpatient("" + entry, mBearer, mOrg).execute().isSuccessful());
        int before = sServer.getPatientGlucoses().size();

        tap("MS-J7C", 110);

        mHost.until(() -> mHost.toasts().contains("移除门诊病人（王小明）失败，请稍候重试。"));
        assertEquals(before + 1, sServer.getPatientGlucoses().size());
        mHost.advance(Duration.ofSeconds(3));
        assertTrue(mHost.top() instanceof MainActivity);
    }

    @Test
    public void outpatientUploadErrorShowsMessageAndCancelAgain() throws Exception {
        int entry = openOutpatientDialog(13, "郑雪");
        PreferenceService.saveOrgToken(mContext, "ot-refused");
        int before = sServer.getPatientGlucoses().size();
        int waiting = sServer.getWaitingPatientIds().size();

        tap("MS-J7B", 99);

        mHost.until(() -> mHost.page().contains("status_textView: 血糖数据上传失败"));
        assertTrue(mHost.toasts().toString().contains("机构令牌无效，请重新登录"));
        // 99 / 18 = 5.5 mmol/L. After a failed upload the dialog stays open, the waiting list is
        // unchanged, and cancel closes the dialog at once.
        assertShows("status_textView: 血糖数据上传失败", "value_textView: 5.5 mmol/L", "cancel_button: 取消");
        assertEquals(before, sServer.getPatientGlucoses().size());
        assertEquals(waiting, sServer.getWaitingPatientIds().size());
        mHost.click("cancel_button");
        assertTrue(mHost.top() instanceof MainActivity);
        // Removes the entry so it does not remain on the shared server's waiting list for later
        // tests.
        mApi.deleteOutpatient("" + entry, mBearer, mOrg).execute();
    }

    @Test
    public void boundMeterSyncUploadsHistoryAndShowsPatient() throws Exception {
        int before = openSync("MS-J11A", 5);
        // tap builds a meter without history, so sync reports a count of 0 and uploads nothing.
        tap("MS-J11A", 130);
        assertShows("attention_textView: 血糖历史数据数量为 0，无法同步");
        mHost.tap(MeterTag.otherMakerTag());
        assertTrue(mHost.toasts().contains("读取失败，不支持该设备"));
        assertEquals(before, sServer.getBatchGlucoses().size());

        // This meter's serial was bound to patient 5 in openSync, so its three records upload
        // without asking for a patient.
        mHost.tap(meterWithHistory("MS-J11A", 100, 120, 140));

        assertBatch(before, "MS-J11A", 5, 100, 120, 140);
        mHost.until(() -> mHost.page().contains("本次共3条血糖数据"));
        assertShows("outpatient_age: 49", "outpatient_name: 陈志强", "outpatient_sex: 男",
                "sync_count_textview: 本次共3条血糖数据");
        // Closing the summary returns to the waiting prompt. The three uploads are not sent a
        // second time.
        mHost.click("sync_finish_close_button");
        assertShows("attention_textView: 请将血糖仪靠近手机背面以同步数据");
        assertEquals(before + 3, sServer.getBatchGlucoses().size());
    }

    @Test
    public void unknownMeterBoundToSearchedPatientUploadsKeptReading() throws Exception {
        int before = openSync(null, 0);

        mHost.tap(meterWithHistory("MS-J11B", 88, 176));
        // An unbound serial is shown for the user to choose a patient, and nothing is uploaded
        // until a patient is chosen.
        mHost.until(() -> mHost.page().contains("device_id_textView: 序列号：MS-J11B"));
        assertEquals(before, sServer.getBatchGlucoses().size());
        mHost.click("go_to_search_button");
        mHost.type("person_or_ph_EditText", "李秀英");
        mHost.click("search_button");
        mHost.until(() -> mHost.page().contains("72 李秀英 女"));
        mHost.row(0, null);
        assertTrue(mHost.page().contains("序列号：MS-J11B"));
        // Confirming the dialog binds the serial to the chosen patient (id 2) and uploads the two
        // records for that patient.
        mHost.dialog(true);

        assertBatch(before, "MS-J11B", 2, 88, 176);
        assertEquals(Integer.valueOf(2), sServer.getPatientIdForMeter("MS-J11B"));
        mHost.until(() -> mHost.page().contains("本次共2条血糖数据"));

        mHost.click("sync_finish_close_button");
        mHost.tap(meterWithHistory("MS-J11D", 90));
        mHost.until(() -> mHost.page().contains("序列号：MS-J11D"));
        mHost.click("go_to_search_button");
        mHost.type("person_or_ph_EditText", "李秀英");
        mHost.click("search_button");
        mHost.until(() -> mHost.page().contains("72 李秀英 女"));
        mHost.row(0, null);
        // Recreating the activity after picking a patient but before confirming drops the flow.
        // The page is back at the prompt and no extra record is uploaded.
        mHost.main().recreate();
        mHost.settle();
        assertShows("attention_textView: 请将血糖仪靠近手机背面以同步数据");
        assertEquals(before + 2, sServer.getBatchGlucoses().size());
    }

    @Test
    public void unknownMeterBoundToNewPatientUploadsKeptReading() throws Exception {
        int before = openSync(null, 0);

        mHost.tap(meterWithHistory("MS-J11C", 95));
        mHost.until(() -> mHost.page().contains("序列号：MS-J11C"));
        mHost.click("go_to_new_patient_button");
        // The new-patient form comes prefilled with the meter's serial.
        assertShows("editTextSerialNumber: MS-J11C");
        mHost.type("editTextTextPersonName", "钱绑定");
        mHost.type("editTextPhone", "13700001111");
        mHost.click("femaleRadioButton");
        mHost.click("create_confirm_button");

        mHost.until(() -> mHost.page().contains("本次共1条血糖数据"));
        assertShows("outpatient_name: 钱绑定", "outpatient_sex: 女");
        // The patient id is whatever the server bound this serial to while the patient was being
        // created.
        assertBatch(before, "MS-J11C", sServer.getPatientIdForMeter("MS-J11C"), 95);
    }

    @Test
    public void qualityControlUploadsReadingsAndPrefillsNextVisit() throws Exception {
        login();
        mHost = Host.launch();
        mHost.menu("quality_control_item");
        String[] typed = {"P-2405", "L-77", "4.5", "5.5", "15", "16.5"};
        for (int i = 0; i < typed.length; i++) {
            mHost.type(QUALITY_FIELDS[i], typed[i]);
        }
        mHost.click("read_l_value_button");
        // The button is pressed before the tap, so the reading fills the L value. 90 / 18 = 5.0
        // and 288 / 18 = 16.0.
        tap("MS-Q1", 90);
        mHost.click("read_h_value_button");
        tap("MS-Q1", 288);
        assertShows("l_value_textView: L值: 5.0", "read_h_value_button: 读取H值", "h_value_textView: H值: 16.0");
        int before = sServer.getQualities().size();

        mHost.click("quality_confirm_button");

        assertEquals(PatientListFragment.class, page());
        mHost.until(() -> sServer.getQualities().size() == before + 1);
        Quality q = sServer.getQualities().get(before);
        assertEquals("P-2405 L-77", q.paperBatchNumber + " " + q.liquidBatchNumber);
        assertEquals(90, q.lValue);
        assertEquals(288, q.hValue);
        // The typed mmol/L ranges are sent as mg/dL, ×18: 4.5 → 81, 5.5 → 99, 15 → 270, 16.5 →
        // 297.
        assertEquals("81 99 270 297", q.lRangeLow + " " + q.lRangeHigh + " " + q.hRangeLow + " " + q.hRangeHigh);
        // The quality record takes the date of the meter reading, May 3, 08:00.
        assertEquals(at(3, 8), q.date);

        mHost.menu("quality_control_item");
        // On the next visit the fields come prefilled, with 15 shown as 15.0. The L value is
        // expected to start empty again.
        typed[4] = "15.0";
        for (int i = 0; i < typed.length; i++) {
            assertShows(QUALITY_FIELDS[i] + ": " + typed[i]);
        }
        assertShows("l_value_textView: L值：");
    }

    @Test
    public void qualityControlNeedsEveryFieldAndBothReadings() throws Exception {
        login();
        mHost = Host.launch();
        mHost.menu("quality_control_item");
        int before = sServer.getQualities().size();
        mHost.click("quality_confirm_button");
        assertTrue(mHost.toasts().contains("未填写完整全部数据，不可保存"));

        for (String id : QUALITY_FIELDS) {
            mHost.type(id, "5");
        }
        // This tap comes before the read button is pressed, so it does not fill the L value. Only
        // the next tap (95 → 5.3) does.
        tap("MS-Q2", 90);
        mHost.click("read_l_value_button");
        tap("MS-Q2", 95);
        mHost.click("quality_confirm_button");

        assertTrue(mHost.toasts().contains("L值或H值没有正常读取"));
        assertShows("l_value_textView: L值: 5.3", "read_h_value_button: 读取H值", "h_value_textView: H值：");
        assertEquals(QualityFragment.class, page());
        assertEquals(before, sServer.getQualities().size());

        Locale locale = Locale.getDefault();
        // Repeats the checks under a locale whose decimal separator is a comma. Fields prefilled
        // from the last save pass the completeness check, and a lone "." typed into a range counts
        // as not filled.
        Locale.setDefault(Locale.GERMANY);
        mHost.menu("quality_control_item");
        mHost.click("quality_confirm_button");
        assertTrue(mHost.toasts().contains("L值或H值没有正常读取"));
        mHost.type("h_range_low_editText", ".");
        mHost.click("quality_confirm_button");
        assertTrue(mHost.toasts().contains("未填写完整全部数据，不可保存"));
        assertEquals(QualityFragment.class, page());
        Locale.setDefault(locale);
    }
}
