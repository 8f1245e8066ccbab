/*
 * Covers what a launch shows with and without a stored login, the pages reached from the top-bar
 * menu, logout with and without unsynced readings, and the barcode scan path. The scan tests open
 * BarcodeScannerActivity with the scan button, then feed FakeCameraFrame images straight to its
 * analyzer through Host.frame, so decoding runs without a camera. The decoded text is checked
 * against the ids of stored patients.
 */
package com.belvirio.terumoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.belvirio.stubs.camera.FakeCameraFrame;
import com.belvirio.terumoapp.datamodel.Patient;
import com.belvirio.terumoapp.service.PreferenceService;
import com.belvirio.terumoapp.ui.login.LoginFragment;
import com.belvirio.terumoapp.ui.patientdetail.PatientDetailFragment;
import com.belvirio.terumoapp.ui.patientlist.PatientListFragment;
import com.belvirio.terumoapp.ui.support.SupportFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.belvirio.stubs.host.Host;

/** What the start shows, and the pages reached from it. */
public class StartTest extends AppTest {

    @Test
    public void firstStartShowsLoginWithTopBarHidden() {
        mHost = Host.launch();
        assertEquals(LoginFragment.class, page());
        // Without a stored login the menu button is INVISIBLE and keeps its space, while the scan
        // button is GONE.
        assertEquals(View.INVISIBLE, mHost.main().findViewById(R.id.menu_button).getVisibility());
        assertEquals(View.GONE, mHost.main().findViewById(R.id.scan_button).getVisibility());
    }

    @Test
    public void storedLoginShowsPatientsUnderOrganizationAndWard() throws Exception {
        loggedIn();
        storePatient(7, "赵军", "07");
        mHost = Host.launch();
        // The row reads number, name and sex from the stored values, and the header shows hospital
        // and ward together.
        mHost.until(() -> mHost.page().contains("07 赵军 男"));
        assertEquals(PatientListFragment.class, page());
        assertTrue(mHost.page().contains("hospital_textView: 市第一医院内科一病区"));
    }

    @Test
    public void supportPageOpensFromMenu() throws Exception {
        loggedIn();
        mHost = Host.launch();
        mHost.menu("support_item");
        assertEquals(SupportFragment.class, page());
    }

    @Test
    public void logoutAsksFirstWhileReadingsAreStored() throws Exception {
        loggedIn();
        storeGlucose(7, 100);
        mHost = Host.launch();
        mHost.until(() -> mHost.page().contains("有血糖数据等待同步"));
        // While a reading waits to sync, the first logout pick stays on the patient list; after
        // recreate, no dialog may be showing.
        mHost.menu("log_out_item");
        assertEquals(PatientListFragment.class, page());
        mHost.main().recreate();
        mHost.settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The second pick, confirmed with yes, clears both the login info and the organization
        // token.
        mHost.menu("log_out_item");
        mHost.dialog(true);
        assertEquals(LoginFragment.class, page());
        assertEquals(null, PreferenceService.loadLoginInfo(mContext));
        assertEquals(null, PreferenceService.loadOrgToken(mContext));
    }

    @Test
    public void logoutWithNothingStoredGoesStraightToLogin() throws Exception {
        loggedIn();
        mHost = Host.launch();
        mHost.menu("log_out_item");
        assertEquals(LoginFragment.class, page());
    }

    @Test
    public void scannedPatientIdOpensThatPatientsGlucoseDialog() throws Exception {
        loggedIn();
        storePatient(7, "赵军", "07");
        mHost = Host.launch();
        mHost.until(() -> mHost.page().contains("赵军"));
        mHost.click("scan_button");
        // Code 128 text "7" decodes to patient id 7, which opens GlucoseDialogActivity with that
        // patient as its extra; the analyzer must also close the frame.
        FakeCameraFrame frame = FakeCameraFrame.withBarcode("7", 1280, 720);
        mHost.frame(frame);
        assertTrue(frame.isClosed());
        assertTrue(mHost.top() instanceof GlucoseDialogActivity);
        Patient shown = (Patient) mHost.top().getIntent().getSerializableExtra(GlucoseDialogActivity.EXTRA_PATIENT);
        assertEquals(7, shown.id);
    }

    @Test
    public void scannedUnknownCodeOrCancelledScanToasts() throws Exception {
        loggedIn();
        storePatient(7, "赵军", "07");
        mHost = Host.launch();
        mHost.until(() -> mHost.page().contains("赵军"));
        mHost.click("scan_button");
        // A blank frame decodes nothing, so the scanner stays on top; the unknown id 8 then gives
        // the not-found toast.
        mHost.frame(FakeCameraFrame.blank(1280, 720));
        assertTrue(mHost.top() instanceof BarcodeScannerActivity);
        mHost.frame(FakeCameraFrame.withBarcode("8", 1280, 720));
        assertEquals("未找到该病人", ShadowToast.getTextOfLatestToast());

        mHost.click("scan_button");
        // Backing out of a new scan without a frame gives the scan-failed toast.
        mHost.top().onBackPressed();
        mHost.settle();
        assertEquals("扫码失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void patientDetailPageFromMenuListsStoredReadingsPerPatient() throws Exception {
        loggedIn();
        storePatient(7, "赵军", "07");
        storePatient(8, "黄敏", "08");
        storeGlucose(7, 126);
        mHost = Host.launch();
        mHost.menu("patient_detail_item");
        assertEquals(PatientDetailFragment.class, page());
        // Each stored patient is a group in the expandable list, with its readings as child rows:
        // the stored 126 appears as 7.0, and a patient with no readings shows the no-data child.
        mHost.until(() -> mHost.page().contains("07 赵军 男\n     - 7.0 "));
        assertTrue(mHost.page().contains("08 黄敏 男\n     - 无数据\n"));
    }
}
