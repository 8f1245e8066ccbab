/*
 * Shows a dialog-style screen that waits for an NFC tap from a blood glucose meter, displays the
 * reading in mmol/L and uploads it for the patient or outpatient passed in the launching intent.
 * onResume registers foreground dispatch so tag intents return to this activity through
 * onNewIntent. The tag is read on a worker thread, and the result goes back to the main thread
 * through runOnUiThread. An inpatient reading is posted as a one-item list, saved through
 * MainViewModel if the post fails, and the dialog closes three seconds later. A successful
 * outpatient upload triggers a delete of that outpatient, whose callbacks schedule the same
 * delayed close; a failed upload shows the cancel button again instead.
 */
package com.belvirio.terumoapp;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.belvirio.terumo.BloodGlucoseMeter.BloodGlucose;
import com.belvirio.terumo.BloodGlucoseMeter.BloodGlucoseMeterDriver;
import com.belvirio.terumo.BloodGlucoseMeter.DeviceNotSupportedError;
import com.belvirio.terumoapp.datamodel.EmptyResponse;
import com.belvirio.terumoapp.datamodel.Glucose;
import com.belvirio.terumoapp.datamodel.GlucoseRequest;
import com.belvirio.terumoapp.datamodel.GlucoseResponse;
import com.belvirio.terumoapp.datamodel.LoginResponse;
import com.belvirio.terumoapp.datamodel.MeterRequest;
import com.belvirio.terumoapp.datamodel.Outpatient;
import com.belvirio.terumoapp.datamodel.OutpatientGlucoseRequest;
import com.belvirio.terumoapp.datamodel.Patient;
import com.belvirio.terumoapp.service.PreferenceService;
import com.belvirio.terumoapp.service.ServiceBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds either mPatient or mOutpatient, chosen by mPatientType from the intent; the field for the
 * other type is left null.
 */
public class GlucoseDialogActivity extends AppCompatActivity {

    public final static String EXTRA_PATIENT_TYPE = "extra_patient_type";
    public final static String EXTRA_PATIENT = "extra_patient";
    /**
     * The two values of EXTRA_PATIENT_TYPE; mPatientType is compared against them to pick the
     * patient field, the detail view and the upload path.
     */
    public static int PATIENT_TYPE = 0;
    public static  int OUTPATIENT_TYPE = 1;

    private final static String TAG = "GlucoseDialogActivity";

    /**
     * Fetched again on each onResume; it is null on devices without NFC, which is why onPause
     * checks it.
     */
    private NfcAdapter mNfcAdapter;
    private Patient mPatient;
    private int mPatientType;
    private Outpatient mOutpatient;

    private MainViewModel mMainViewModel;

    private TextView mStatusTextView;
    private TextView mValueTextView;
    private Button mCancelButton;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView installs the layout.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_glucose_dialog);



        // Touches outside the dialog do not close it; the cancel button is the only exit, and it
        // is hidden once a valid reading arrives.
        setFinishOnTouchOutside(false);
        mCancelButton = findViewById(R.id.cancel_button);
        mCancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mStatusTextView = findViewById(R.id.status_textView);
        mValueTextView = findViewById(R.id.value_textView);

        // get patient from intent extra
        Intent intent = getIntent();
        // Without extras, neither detail view is filled and mPatientType keeps its field default
        // of 0.
        if (intent.getExtras() != null ){
            // A missing type extra defaults to PATIENT_TYPE.
            mPatientType = intent.getIntExtra(EXTRA_PATIENT_TYPE, PATIENT_TYPE);
            View patient_detail = findViewById(R.id.patient_detail);
            View outpatient_detail = findViewById(R.id.outpatient_detail);

            if (mPatientType == PATIENT_TYPE) {
                // The cast expects a Patient under EXTRA_PATIENT for this type; any other class
                // stored there throws ClassCastException.
                mPatient = (Patient) intent.getSerializableExtra(EXTRA_PATIENT);
                outpatient_detail.setVisibility(View.GONE);
                patient_detail.setVisibility(View.VISIBLE);

                TextView patient_bed_textView = findViewById(R.id.patient_bed);
                TextView patient_name_textView = findViewById(R.id.patient_name);
                TextView patient_sex_textView = findViewById(R.id.patient_sex);

                patient_bed_textView.setText(mPatient.bed);
                patient_name_textView.setText(mPatient.name);

                // Sex code 1 maps to male and 2 to female; any other value, including 0, shows the
                // empty string resource.
                if (mPatient.sex == 1) {
                    patient_sex_textView.setText(R.string.male);
                } else if (mPatient.sex == 2) {
                    patient_sex_textView.setText(R.string.female);
                } else {
                    patient_sex_textView.setText(R.string.empty);
                }
            } else if (mPatientType == OUTPATIENT_TYPE) {
                mOutpatient = (Outpatient) intent.getSerializableExtra(EXTRA_PATIENT);

                outpatient_detail.setVisibility(View.VISIBLE);
                patient_detail.setVisibility(View.GONE);

                TextView outpatient_age_textView = findViewById(R.id.outpatient_age);
                TextView outpatient_name_textView = findViewById(R.id.outpatient_name);
                TextView outpatient_sex_textView = findViewById(R.id.outpatient_sex);

                // Converted with String.valueOf because setText with an int argument treats the
                // int as a string resource id.
                outpatient_age_textView.setText(String.valueOf(mOutpatient.age));
                outpatient_name_textView.setText(mOutpatient.name);

                if (mOutpatient.sex == 1) {
                    outpatient_sex_textView.setText(R.string.male);
                } else if (mOutpatient.sex == 2) {
                    outpatient_sex_textView.setText(R.string.female);
                } else {
                    outpatient_sex_textView.setText(R.string.empty);
                }
            }
        }

        // Init View model
        final ViewModelProvider.AndroidViewModelFactory viewModelFactory = ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication());
        // The factory builds an application-scoped AndroidViewModel kept for this activity; here
        // it is used only to store inpatient readings whose upload failed.
        mMainViewModel = new ViewModelProvider(this, viewModelFactory).get(MainViewModel.class);

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Foreground dispatch works only while the activity is resumed, so it is enabled here and
        // disabled in onPause.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (mNfcAdapter != null) {
            if (mNfcAdapter.isEnabled()) {
                // SINGLE_TOP delivers a tag to this instance's onNewIntent instead of starting a
                // new activity; null filters and tech lists route every discovered tag here.
                Intent intent = new Intent(this, getClass()).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
                mNfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
            } else {
                // No dispatch is registered in this branch or the one below, so no reading can
                // arrive until NFC is available and the screen resumes.
                Toast.makeText(this,"请打开NFC功能",Toast.LENGTH_SHORT).show();
            }
        }else {
            Toast.makeText(this,"不支持NFC功能",Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mNfcAdapter!=null) {
            mNfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        // Reading the meter blocks, so it runs off the main thread; each tag gets its own thread,
        // so two quick taps can be read at the same time.
        new Thread(() -> nfcTransVi(intent)).start();
    }

    /**
     * Receive NFC tag and process it from a sub thread.
     * All ui operations should happen on main thread using runOnUiThread
     * @param intent an intent
     */
    private void nfcTransVi(Intent intent){
        // Intents that carry no tag are ignored.
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null) {
            return;
        }

        BloodGlucoseMeterDriver driver = new BloodGlucoseMeterDriver();

        try {
            // DeviceNotSupportedError is the only failure caught here; it produces a toast and
            // leaves the dialog waiting for another tap.
            final BloodGlucose bloodGlucose = driver.read(tag);
            // change view should be done on main thread
            runOnUiThread(() -> receiveNFCData(bloodGlucose));
        } catch (DeviceNotSupportedError error) {
            runOnUiThread(
                    () -> Toast.makeText(getApplicationContext(),
                            R.string.nfc_read_failed, Toast.LENGTH_LONG).show()
            );
        }
    }

    private void receiveNFCData(BloodGlucose bloodGlucose) {
        // A value of 0 counts as a failed read; only the status text changes and the cancel button
        // stays visible, so the user can tap again.
        if (bloodGlucose.value == 0) {
            mStatusTextView.setText("血糖数据读取失败，请重试");
            return;
        }

        // The meter value is in mg/dL, and dividing by 18.0 gives mmol/L: 180 becomes 10.0, shown
        // as "10.0 mmol/L" using the default locale's decimal separator.
        String formatted = String.format(Locale.getDefault(), "%.1f mmol/L", bloodGlucose.value / 18.0);
        mValueTextView.setText(formatted);
        mCancelButton.setVisibility(View.INVISIBLE);

        // The inpatient path closes after three seconds whatever the upload result, because its
        // callback never touches the views; the outpatient close waits for the delete callbacks.
        if(mPatientType == PATIENT_TYPE){
            syncPatientGlucose(bloodGlucose);
            delayCloseActivity();
        } else if (mPatientType == OUTPATIENT_TYPE) {
            syncOutpatientGlucose(bloodGlucose);
        }
    }

    private void delayCloseActivity() {
        // The Handler binds to the calling thread's looper; both callers run on the main thread,
        // through runOnUiThread or Retrofit's Android callback delivery.
        new Handler().postDelayed(this::finish, 3000);
    }

    /**
     * sync bloodGlucose from NFC device
     *
     * @param bloodGlucose
     */

    private void syncPatientGlucose(BloodGlucose bloodGlucose){
        mStatusTextView.setText(R.string.has_done);
        // get from NFC
        final Glucose glucose = new Glucose();
        // glucose value is kept in mg/dl as read from the meter
        glucose.value = bloodGlucose.value;
        glucose.patientId = mPatient.id;

        glucose.date = bloodGlucose.date;
        glucose.deviceId = bloodGlucose.deviceId;

        GlucoseRequest glucoseRequest = new GlucoseRequest();
        glucoseRequest.date = bloodGlucose.date;
        glucoseRequest.value = bloodGlucose.value;

        MeterRequest meterRequest = new MeterRequest();
        meterRequest.serialNumber = bloodGlucose.deviceId;
        glucoseRequest.meter = meterRequest;

        glucoseRequest.patientId = mPatient.id;

        // The endpoint takes a list, so the single reading is wrapped in one.
        List<GlucoseRequest> glucoseRequestList = new ArrayList<GlucoseRequest>();
        glucoseRequestList.add(glucoseRequest);

        LoginResponse loginResponse = PreferenceService.loadLoginInfo(getApplicationContext());
        String org_token = PreferenceService.loadOrgToken(getApplicationContext());

        String access_token = loginResponse.token.accessToken;

        // The stored access token is sent with a Bearer prefix, and the organisation token is
        // passed as a separate argument.
        Call<List<GlucoseResponse>> call = ServiceBuilder.getTerumoService().postGlucose("Bearer " + access_token, org_token, glucoseRequestList);

        call.enqueue(new Callback<List<GlucoseResponse>>() {
            @Override
            public void onResponse(Call<List<GlucoseResponse>> call, Response<List<GlucoseResponse>> response) {

                // Both non-2xx responses and transport failures store the reading locally; a
                // successful response body is not read.
                if (!response.isSuccessful()) {
                    Log.e(TAG, "Request error :: " + response.errorBody());
                    mMainViewModel.insertGlucose(glucose);
                }
            }

            @Override
            public void onFailure(Call<List<GlucoseResponse>> call, Throwable t) {
                // store it to database.
                mMainViewModel.insertGlucose(glucose);
            }
        });
    }


    private void  syncOutpatientGlucose(BloodGlucose bloodGlucose) {
        mStatusTextView.setText("正在上传血糖数据……");
        // get from NFC
        OutpatientGlucoseRequest glucoseRequest = new OutpatientGlucoseRequest();
        glucoseRequest.date = bloodGlucose.date;
        glucoseRequest.value = bloodGlucose.value;

        MeterRequest meterRequest = new MeterRequest();
        meterRequest.serialNumber = bloodGlucose.deviceId;
        glucoseRequest.meter = meterRequest;

        LoginResponse loginResponse = PreferenceService.loadLoginInfo(getApplicationContext());
        String org_token = PreferenceService.loadOrgToken(getApplicationContext());

        String access_token = loginResponse.token.accessToken;

        // The outpatient's id is passed as a string path argument, separate from the request body.
        Call<GlucoseResponse> call = ServiceBuilder.getTerumoService().postOutpatientGlucose(String.valueOf(mOutpatient.id), "Bearer " + access_token, org_token, glucoseRequest);

        call.enqueue(new Callback<GlucoseResponse>() {
            @Override
            public void onResponse(Call<GlucoseResponse> call, Response<GlucoseResponse> response) {

                // Success hands over to deleteOutPatient, which is what eventually closes the
                // dialog on this path.
                if (response.isSuccessful()) {
                    mStatusTextView.setText("血糖数据上传成功");
                    deleteOutPatient(mOutpatient);
                } else {
                    // If reading the error body throws, message stays empty and the toast below
                    // shows no text.
                    String message = "";
                    try {
                        message = response.errorBody().string();
                    } catch (IOException e) {

                    }

                    mStatusTextView.setText("血糖数据上传失败");

                    // Showing cancel again lets the user leave; dispatch is still active, so
                    // another tap repeats both the read and the upload.
                    mCancelButton.setVisibility(View.VISIBLE);
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<GlucoseResponse> call, Throwable t) {
                mStatusTextView.setText("网络错误，血糖数据上传失败");
                mCancelButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Delete outpatient
     */
    void deleteOutPatient(final Outpatient outpatient) {
        final LoginResponse loginResponse = PreferenceService.loadLoginInfo(getApplicationContext());
        final String org_token = PreferenceService.loadOrgToken(getApplicationContext());

        // Returns without the delayed close that every other path in this method schedules.
        if (loginResponse == null || org_token == null) {
            Toast.makeText(getApplicationContext(),
                    "无法获取登录信息，请登出重试。", Toast.LENGTH_LONG).show();
            return;
        }

        final String access_token = loginResponse.token.accessToken;

        Toast.makeText(getApplicationContext(),
                "正在移除病人" + outpatient.name + "，请稍候。", Toast.LENGTH_LONG).show();
        Call<EmptyResponse> call = ServiceBuilder.getTerumoService().deleteOutpatient(String.valueOf(outpatient.outpatientId),
                    "Bearer " + access_token, org_token);

        call.enqueue(new Callback<EmptyResponse>() {
            @Override
            public void onResponse(Call<EmptyResponse> call, Response<EmptyResponse> response) {
                // Success and failure both close after three seconds; only failure adds a toast
                // naming the outpatient.
                if (response.isSuccessful()) {
                    delayCloseActivity();
                } else {
                    Toast.makeText(getApplicationContext(),
                            "移除门诊病人（"+ outpatient.name +"）失败，请稍候重试。", Toast.LENGTH_LONG).show();
                    delayCloseActivity();
                }
            }

            @Override
            public void onFailure(Call<EmptyResponse> call, Throwable t) {
                // A transport failure gets its own toast, then the same delayed close.
                Toast.makeText(getApplicationContext(),
                        "网络错误。移除门诊病人（"+ outpatient.name +"）失败，请稍候重试。", Toast.LENGTH_LONG).show();
                delayCloseActivity();
            }
        });
    }

}
