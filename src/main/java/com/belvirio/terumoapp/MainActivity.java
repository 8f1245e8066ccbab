/*
 * Hosts the app's single screen: it swaps page fragments into one container, sets the shared top
 * bar and scan button for each page, and routes NFC tags, barcode scans and menu picks to those
 * pages or to the glucose dialog activity. MainViewModel holds the shared state. Its glucose list
 * drives the sync banner and the hasUnSyncData flag that guards logout, its patient list feeds
 * barcode matching, and setBloodGlucose passes each NFC meter reading to whichever page observes
 * it. On a fresh start, the saved login and organization token choose between the login page and
 * the patient list. onResume and onPause must pair enabling and disabling NFC foreground dispatch.
 */
package com.belvirio.terumoapp;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.belvirio.terumo.BloodGlucoseMeter.BloodGlucoseInfo;
import com.belvirio.terumo.BloodGlucoseMeter.BloodGlucoseMeterDriver;
import com.belvirio.terumo.BloodGlucoseMeter.DeviceNotSupportedError;
import com.belvirio.terumoapp.datamodel.LoginResponse;
import com.belvirio.terumoapp.datamodel.Organization;
import com.belvirio.terumoapp.datamodel.Outpatient;
import com.belvirio.terumoapp.datamodel.Patient;
import com.belvirio.terumoapp.service.PreferenceService;
import com.belvirio.terumoapp.ui.AlertDialogFragment;
import com.belvirio.terumoapp.ui.createpatient.CreatePatientFragment;
import com.belvirio.terumoapp.ui.login.LoginFragment;
import com.belvirio.terumoapp.ui.outpatientlist.OutPatientFragment;
import com.belvirio.terumoapp.ui.paitentsearch.PatientSearchFragment;
import com.belvirio.terumoapp.ui.patientdetail.PatientDetailFragment;
import com.belvirio.terumoapp.ui.patientlist.PatientListFragment;
import com.belvirio.terumoapp.ui.quality.QualityFragment;
import com.belvirio.terumoapp.ui.support.SupportFragment;
import com.belvirio.terumoapp.ui.syncdevice.SyncDeviceFragment;

import java.util.List;

public class MainActivity extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener {
    private static final String TAG = "Main";
    /**
     * Request code that onActivityResult matches to recognize the barcode scanner's result; any
     * other request code is ignored there.
     */
    private static final int BARCODE_ACTIVITY_REQUEST_CODE = 1;

    private TextView mSyncTextView;
    private TextView mHospitalTextView;
    private Button mScanButton;
    private Button mMenuButton;
    private Button mSyncButton;
    private Button mListButton;
    /**
     * Mirrors whether the stored glucose list is non-empty; only the observer in onCreate sets it,
     * and logout reads it to decide whether to warn before clearing login data.
     */
    private boolean hasUnSyncData = false;


    private MainViewModel mMainViewModel;
    private NfcAdapter mNfcAdapter;
    /**
     * Latest patient list from the repository, null until the observer first delivers; searched by
     * id when a barcode comes back.
     */
    private List<Patient> mPatients;

    // Used to load the terumo-lib native library on application startup.
    static {
        System.loadLibrary("terumo-lib");
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        ViewModelProvider.AndroidViewModelFactory androidViewModelFactory = ViewModelProvider.AndroidViewModelFactory.getInstance(this.getApplication());
        // Scoped to this activity, so the same instance survives configuration changes and is
        // returned to anything that requests it through this activity.
        mMainViewModel = new ViewModelProvider(this, androidViewModelFactory).get(MainViewModel.class);
        // Enqueued on every creation; the REPLACE policy in MainViewModel means a recreation
        // restarts the periodic job rather than adding a second one.
        mMainViewModel.startSyncWorker();
        // LiveData delivers only once the activity is at least started, which is after
        // findViewById below has assigned mSyncTextView.
        mMainViewModel.getAllGlucoseAsync().observe(this, glucoseList -> {
            // Any stored glucose row counts as unsynced: a list of 3 rows shows the yellow
            // will-sync banner and sets the flag, while a null or empty list shows the light blue
            // banner and clears it.
            if (glucoseList != null && glucoseList.size() > 0) {
                mSyncTextView.setText(R.string.blood_glucose_will_sync);
                mSyncTextView.setBackgroundColor(getResources().getColor(R.color.yellow_500));
                hasUnSyncData = true;
            } else {
                mSyncTextView.setText(R.string.no_blood_glucose_sync);
                mSyncTextView.setBackgroundColor(getResources().getColor(R.color.light_blue_100));
                hasUnSyncData = false;
            }
        });
        mMainViewModel.getAllPatientAsync().observe(this, patients -> mPatients = patients);


        mSyncTextView = findViewById(R.id.sync_textView);

        mHospitalTextView = findViewById(R.id.hospital_textView);


        mScanButton = findViewById(R.id.scan_button);
        // The scanner's result comes back through onActivityResult under
        // BARCODE_ACTIVITY_REQUEST_CODE.
        mScanButton.setOnClickListener(view -> startActivityForResult(new Intent(MainActivity.this, BarcodeScannerActivity.class), BARCODE_ACTIVITY_REQUEST_CODE));


        mMenuButton = findViewById(R.id.menu_button);
        mMenuButton.setOnClickListener(view -> {
            PopupMenu popup = new PopupMenu(MainActivity.this, view);

            //registering popup with OnMenuItemClickListener
            popup.setOnMenuItemClickListener(MainActivity.this);
            // Picks from this menu are handled by this activity's onMenuItemClick, registered just
            // above.
            popup.inflate(R.menu.home_menu);
            popup.show();
        });

        mSyncButton = findViewById(R.id.sync_button);
        // Re-enqueuing with REPLACE restarts the periodic sync schedule, so the button acts as a
        // manual sync trigger.
        mSyncButton.setOnClickListener(view -> mMainViewModel.startSyncWorker());

        mListButton = findViewById(R.id.list_button);
        mListButton.setOnClickListener(view -> switchToPatientSearchPage());

        // Runs only on a fresh start; after recreation the fragment manager restores the current
        // page, and switching here would replace it.
        if (savedInstanceState == null) {
            LoginResponse loginResponse = PreferenceService.loadLoginInfo(this);
            String organizationToken = PreferenceService.loadOrgToken(this);

            // Both the stored login response and the organization token are required; a missing
            // one sends the user to the login page.
            if (loginResponse == null || organizationToken == null) {
                switchToLoginPage();
            } else {
                Organization organization = PreferenceService.loadOrganization(this);
                // The header joins name and ward with no separator; a null ward leaves just the
                // name.
                StringBuilder builder = new StringBuilder();
                builder.append(organization.name);
                if (organization.ward != null) {
                    builder.append(organization.ward);
                }
                mHospitalTextView.setText(builder.toString());
                switchToPatientListPage();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here ties the periodic sync to this activity's lifetime; it is enqueued again
        // on the next onCreate or loginFinish.
        mMainViewModel.stopSyncWorker();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetched again on each resume; a null adapter means the device has no NFC, while a
        // disabled adapter only triggers a prompt to turn it on.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (mNfcAdapter != null) {
            if (mNfcAdapter.isEnabled()) {
                // SINGLE_TOP makes a dispatched tag arrive in onNewIntent of this running instance
                // instead of starting a new activity.
                Intent intent = new Intent(this, getClass()).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
                // Null filters and tech lists mean any tag discovered while this activity is in
                // front is delivered here.
                mNfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
            } else {
                Toast.makeText(this, "请打开NFC功能", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "不支持NFC功能", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mNfcAdapter != null) {
            // Foreground dispatch must be released before the activity leaves the foreground;
            // onResume enables it again.
            mNfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Process blood glucose information in background thread.
        new Thread(() -> nfcTransVi(intent)).start();
    }

    /**
     * Reads the tag on the worker thread started in onNewIntent and posts results back with
     * runOnUiThread, because LiveData setValue and Toast must run on the main thread.
     */
    private void nfcTransVi(Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // Intents that carry no tag are ignored.
        if (tag == null) return;


        BloodGlucoseMeterDriver driver = new BloodGlucoseMeterDriver();
        try {
            BloodGlucoseInfo info = driver.readDataAndHistory(tag);
            runOnUiThread(() -> {
                // Publishing the reading lets whichever page observes getBloodGlucose receive it.
                mMainViewModel.setBloodGlucose(info);
            });
        } catch (DeviceNotSupportedError error) {
            runOnUiThread(() -> {
                Toast.makeText(getApplicationContext(), R.string.nfc_read_failed, Toast.LENGTH_LONG).show();
            });
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.home_item) {
            switchToPatientListPage();
            return true;
        } else if (itemId == R.id.patient_detail_item) {
            switchToPatientDetailPage();
            return true;
        } else if (itemId == R.id.waiting_outpatient_item) {
            switchToOutPatientPage();
            return true;
        } else if (itemId == R.id.sync_blood_glucose_item) {
            switchToSyncDevicePage();
            return true;
        } else if (itemId == R.id.quality_control_item) {
            switchToQualityPage();
            return true;
        } else if (itemId == R.id.log_out_item) {
            // When unsynced glucose rows exist, logout first shows a confirmation dialog warning
            // that they would be lost; only the positive button clears login info and shows the
            // login page, and the negative button leaves everything as it is.
            if (hasUnSyncData) {
                AlertDialogFragment dialog = new AlertDialogFragment("有血糖数据未同步，退出会导致数据丢失,建议点击同步," +
                        " 待血糖数据同步成功后再退出，是否退出？",
                        new AlertDialogFragment.AlertDialogListener() {
                            @Override
                            public void onDialogPositiveClicked() {
                                PreferenceService.clearLoginInfo(MainActivity.this);
                                switchToLoginPage();
                            }

                            @Override
                            public void onDialogNegativeClicked() {
                                // do nothing
                            }
                        });
                dialog.show(getSupportFragmentManager(), "logoutdialog");
            } else {
                PreferenceService.clearLoginInfo(this);
                switchToLoginPage();
            }
            return true;
        } else if (itemId == R.id.support_item) {
            switchToSupportPage();
            return true;
        }
        return false;
    }

    /**
     * INVISIBLE keeps the bar's layout space while hiding it, as used for the login page.
     */
    private void hideTopBar() {
        mHospitalTextView.setVisibility(View.INVISIBLE);
        mMenuButton.setVisibility(View.INVISIBLE);
        mSyncTextView.setVisibility(View.INVISIBLE);
        mSyncButton.setVisibility(View.INVISIBLE);
        mListButton.setVisibility(View.INVISIBLE);
    }

    /**
     * The sync and list buttons take turns: one is VISIBLE and the other GONE, chosen by
     * showSyncButton.
     */
    private void showTopBar(boolean showSyncButton) {
        mHospitalTextView.setVisibility(View.VISIBLE);
        mMenuButton.setVisibility(View.VISIBLE);
        mSyncTextView.setVisibility(View.VISIBLE);
        if (showSyncButton) {
            mSyncButton.setVisibility(View.VISIBLE);
            mListButton.setVisibility(View.GONE);
        } else {
            mSyncButton.setVisibility(View.GONE);
            mListButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Re-enqueues the sync worker and, when both login info and organization token are stored,
     * fills the hospital header from the stored organization; it then shows the patient list.
     */
    public void loginFinish() {
        mMainViewModel.startSyncWorker();
        LoginResponse loginResponse = PreferenceService.loadLoginInfo(this);
        String organizationToken = PreferenceService.loadOrgToken(this);

        if (loginResponse != null && organizationToken != null) {
            Organization organization = PreferenceService.loadOrganization(this);
            StringBuilder builder = new StringBuilder();
            builder.append(organization.name);
            if (organization.ward != null) {
                builder.append(organization.ward);
            }
            mHospitalTextView.setText(builder.toString());
            switchToPatientListPage();
        }

        switchToPatientListPage();
    }

    /**
     * Each switch method sets the top bar and scan button before replacing the container;
     * commitNow applies the swap synchronously, so the new fragment is attached when the method
     * returns.
     */
    public void switchToPatientListPage() {
        showTopBar(true);
        mScanButton.setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, PatientListFragment.newInstance())
                .commitNow();
    }

    private void switchToPatientDetailPage() {
        showTopBar(true);
        mScanButton.setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, PatientDetailFragment.newInstance())
                .commitNow();
    }

    public void switchToOutPatientPage() {
        showTopBar(false);
        mScanButton.setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, OutPatientFragment.newInstance())
                .commitNow();
    }

    /**
     * showTopBar(true) leaves the list button GONE and the next line hides the sync button, so
     * neither is shown on the search page.
     */
    public void switchToPatientSearchPage() {
        showTopBar(true);
        mSyncButton.setVisibility(View.INVISIBLE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, PatientSearchFragment.newInstance())
                .commitNow();
    }

    private void switchToLoginPage() {
        hideTopBar();
        mScanButton.setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, LoginFragment.newInstance())
                .commitNow();
    }

    private void switchToSyncDevicePage() {
        showTopBar(true);
        mSyncButton.setVisibility(View.INVISIBLE);
        mScanButton.setVisibility(View.GONE);
        // Clears any earlier meter reading so this page does not receive the last value that
        // LiveData replays to new observers.
        mMainViewModel.setBloodGlucose(null);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, SyncDeviceFragment.newInstance())
                .commitNow();
    }

    public void switchToCreatePatientPage() {
        showTopBar(true);
        mSyncButton.setVisibility(View.INVISIBLE);
        mScanButton.setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, CreatePatientFragment.newInstance(null))
                .commitNow();
    }

    private void switchToQualityPage() {
        showTopBar(true);
        mScanButton.setVisibility(View.GONE);
        // Same reset as the sync page, so the quality page starts with no reading from an earlier
        // tag.
        mMainViewModel.setBloodGlucose(null);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, QualityFragment.newInstance())
                .commitNow();
    }

    private void switchToSupportPage() {
        showTopBar(true);
        mScanButton.setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, SupportFragment.newInstance())
                .commitNow();
    }

    /**
     * Passes the patient along with a type marker, so GlucoseDialogActivity can tell inpatients
     * from outpatients under the same extra key.
     */
    public void startGlucoseDialogForPatient(Patient patient) {
        Intent glucoseActivityIntent = new Intent(MainActivity.this, GlucoseDialogActivity.class);
        glucoseActivityIntent.putExtra(GlucoseDialogActivity.EXTRA_PATIENT, patient);
        glucoseActivityIntent.putExtra(GlucoseDialogActivity.EXTRA_PATIENT_TYPE, GlucoseDialogActivity.PATIENT_TYPE);
        startActivity(glucoseActivityIntent);
    }

    public void startGlucoseDialogForOutpatient(Outpatient patient) {
        Intent glucoseActivityIntent = new Intent(MainActivity.this, GlucoseDialogActivity.class);
        glucoseActivityIntent.putExtra(GlucoseDialogActivity.EXTRA_PATIENT, patient);
        glucoseActivityIntent.putExtra(GlucoseDialogActivity.EXTRA_PATIENT_TYPE, GlucoseDialogActivity.OUTPATIENT_TYPE);
        startActivity(glucoseActivityIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only scanner results are handled; a result that is not OK or has no data shows a
        // scan-failed toast.
        if (requestCode == BARCODE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK && data != null) {
                List<String> barcodeList = data.getStringArrayListExtra(BarcodeScannerActivity.EXTRA_BARCODE);
                // Barcodes are tried in order; the first that parses as an int and equals a
                // patient id opens the glucose dialog and returns. For ["ABC","42"] with patient
                // 42 loaded, "ABC" is logged and skipped and patient 42 opens; with no match the
                // loop ends in the not-found toast.
                for (String barcode : barcodeList) {
                    if (barcode != null) {
                        try {
                            int barcodeInt = Integer.parseInt(barcode);
                            // A null list means patients have not loaded yet, so no match is
                            // possible.
                            if (mPatients != null) {
                                for (Patient patient : mPatients) {
                                    if (patient.id == barcodeInt) {
                                        startGlucoseDialogForPatient(patient);
                                        return;
                                    }
                                }
                            }
                        } catch (NumberFormatException e) {
                            Log.d(TAG, e.toString());
                        }
                    }
                }

                Toast.makeText(this, "未找到该病人", Toast.LENGTH_LONG).show();

            } else {
                Toast.makeText(this, "扫码失败", Toast.LENGTH_LONG).show();
            }
        }
    }
}
