/*
 * Presents a form for a new patient's details and sends it as a patient-creation request through
 * Retrofit, then follows one of two paths depending on whether newInstance received a device id.
 * With a device id, the serial field is pre-filled, and a successful creation ends with a toast
 * and a page switch in the parent SyncDeviceFragment. Without one, addPatientToWaiting registers
 * the created patient as an outpatient, and MainActivity then shows the outpatient page. One
 * progress dialog, created in onCreateView, stays open across both network calls and is dismissed
 * by whichever callback or early exit ends the flow. Stored login info and org token from
 * PreferenceService must be present before either request is sent.
 */
package com.belvirio.terumoapp.ui.createpatient;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.belvirio.terumoapp.MainActivity;
import com.belvirio.terumoapp.R;
import com.belvirio.terumoapp.datamodel.CreatePatientRequest;
import com.belvirio.terumoapp.datamodel.DataPhone;
import com.belvirio.terumoapp.datamodel.LoginResponse;
import com.belvirio.terumoapp.datamodel.MeterDevice;
import com.belvirio.terumoapp.datamodel.OutpatientPost;
import com.belvirio.terumoapp.datamodel.OutpatientResponse;
import com.belvirio.terumoapp.datamodel.PatientNo;
import com.belvirio.terumoapp.datamodel.Treatment;
import com.belvirio.terumoapp.service.PreferenceService;
import com.belvirio.terumoapp.service.ServiceBuilder;
import com.belvirio.terumoapp.ui.syncdevice.SyncDeviceFragment;

import java.io.IOException;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CreatePatientFragment extends Fragment {

    /**
     * Serial number of the meter to bind. It is null when newInstance got null or the fragment has
     * no arguments, and null selects the outpatient path after creation.
     */
    private String mDeviceId;
    private EditText mNameEditText;
    private EditText mBirthdayEditText;
    private EditText mPhoneEditText;
    private EditText mLandlineEditText;
    private EditText mSerialEditText;
    private EditText mIdentityEditText;
    private EditText mTreatmentNumberEditText;
    private EditText mDiagnosisEditText;
    private EditText mCureEditText;
    private RadioGroup mSexRadioGroup;
    /**
     * Shared by createPatient and addPatientToWaiting, so the second request can retitle the
     * dialog the first one opened instead of showing a new one.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Bundle key under which newInstance stores the device id and onCreate reads it back.
     */
    private static final String ARG_DEVICE_ID = "device_id";
    public CreatePatientFragment() {
    }

    public static CreatePatientFragment newInstance(String deviceId) {
        CreatePatientFragment fragment = new CreatePatientFragment();
        // A null id leaves the arguments unset, so onCreate keeps mDeviceId null.
        if (deviceId != null) {
            Bundle args = new Bundle();
            args.putString(ARG_DEVICE_ID, deviceId);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mDeviceId = getArguments().getString(ARG_DEVICE_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_patient, container, false);
        mNameEditText = view.findViewById(R.id.editTextTextPersonName);
        mSexRadioGroup = view.findViewById(R.id.radioGroup);
        mBirthdayEditText = view.findViewById(R.id.editTextTextBirthday);
        DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year,
                                  int monthOfYear, int dayOfMonth) {
                // DatePicker months are zero-based
                String formattedDate = String.format(Locale.getDefault(),
                        "%d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
                // Example: choosing 5 March 2010 arrives as monthOfYear 2 and is written as
                // 2010-03-05.
                mBirthdayEditText.setText(formattedDate);
            }
        };

        // The picker opens on 1 January 2000 every time, because month 0 is January, not on the
        // date already in the field.
        mBirthdayEditText.setOnClickListener(v -> new DatePickerDialog(requireContext(), dateListener, 2000, 0, 1).show());
        mSerialEditText = view.findViewById(R.id.editTextSerialNumber);
        mPhoneEditText = view.findViewById(R.id.editTextPhone);
        mLandlineEditText = view.findViewById(R.id.editTextLandline);
        mIdentityEditText = view.findViewById(R.id.editTextIdentity);
        mTreatmentNumberEditText = view.findViewById(R.id.editTextTreatmentNumber);
        mDiagnosisEditText = view.findViewById(R.id.editTextDiagnosis);
        mCureEditText = view.findViewById(R.id.editTextCure);
        // The device id only becomes an editable default; createPatient reads the field, so an
        // edited serial is what gets sent.
        if (mDeviceId != null) {
            mSerialEditText.setText(mDeviceId);
        }

        Button cancelButton = view.findViewById(R.id.create_cancel_button);
        cancelButton.setOnClickListener(v -> {
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                activity.switchToPatientSearchPage();
            }
        });

        Button confirmButton = view.findViewById(R.id.create_confirm_button);
        confirmButton.setOnClickListener(v -> {
            createPatient();
        });

        // Created here rather than in createPatient, so the same instance can be shown, retitled
        // and dismissed across both request flows.
        mProgressDialog = new ProgressDialog(requireContext());

        return view;
    }

    /**
     * Only name, phone and sex are required; every other field may be blank and is then left out
     * of the request.
     */
    private boolean checkInputs() {
        int checkedSexId = mSexRadioGroup.getCheckedRadioButtonId();
        String name = mNameEditText.getText().toString().trim();
        String phoneNumber = mPhoneEditText.getText().toString().trim();
        // Text is trimmed first, so a name made only of spaces is rejected.
        // getCheckedRadioButtonId returns -1 when no sex button is selected.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(phoneNumber) || checkedSexId == -1) {
            Toast.makeText(requireContext(), "姓名、性别、手机号必须填写。", Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    private void createPatient() {
        if (!checkInputs()) {
            return;
        }
        LoginResponse loginInfo = PreferenceService.loadLoginInfo(requireContext());
        String orgToken = PreferenceService.loadOrgToken(requireContext());
        // A missing stored login or org token ends the submit silently, before the progress dialog
        // is shown, so there is nothing to dismiss.
        if (loginInfo == null || orgToken == null) {
            return;
        }
        mProgressDialog.setTitle("正在为患者（"+mNameEditText.getText().toString().trim()+"）建立信息，请稍候。");
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();

        // This access token goes into the request below with a Bearer prefix, together with the
        // org token.
        String accessToken = loginInfo.token.accessToken;

        String name = mNameEditText.getText().toString().trim();
        int sexId = mSexRadioGroup.getCheckedRadioButtonId();
        String birthday = mBirthdayEditText.getText().toString().trim();
        String serialNumber = mSerialEditText.getText().toString().trim();
        String phone = mPhoneEditText.getText().toString().trim();
        String landline = mLandlineEditText.getText().toString().trim();
        String identity = mIdentityEditText.getText().toString().trim();
        String treatmentNumber = mTreatmentNumberEditText.getText().toString().trim();
        String diagnosis = mDiagnosisEditText.getText().toString().trim();
        String cure = mCureEditText.getText().toString().trim();

        CreatePatientRequest patientRequest = new CreatePatientRequest();
        patientRequest.name = name;
        // An empty optional field is simply not assigned, so the request never carries a blank
        // string for it.
        if (!TextUtils.isEmpty(birthday)) {
            patientRequest.birthday = birthday;
        }
        if (!TextUtils.isEmpty(serialNumber)) {
            MeterDevice meterDevice = new MeterDevice();
            meterDevice.serialNumber = serialNumber;
            patientRequest.meter = meterDevice;
        }
        // The mobile number is always set, because checkInputs has already rejected an empty one;
        // the landline is added only when typed.
        DataPhone dataPhone = new DataPhone();
        dataPhone.mobile = phone;
        if (!TextUtils.isEmpty(landline)) {
            dataPhone.landline = landline;
        }
        patientRequest.phone = dataPhone;
        // A treatment object is attached only if at least one of its three fields is filled. For
        // example, a diagnosis alone gives a treatment with only diagnosis set.
        if (!TextUtils.isEmpty(treatmentNumber) || !TextUtils.isEmpty(diagnosis) || !TextUtils.isEmpty(cure)) {
            Treatment treatment = new Treatment();
            if (!TextUtils.isEmpty(treatmentNumber)) {
                treatment.number = treatmentNumber;
            }
            if (!TextUtils.isEmpty(diagnosis)) {
                treatment.diagnosis = diagnosis;
            }
            if (!TextUtils.isEmpty(cure)) {
                treatment.cure = cure;
            }
            patientRequest.treatment = treatment;
        }
        if (!TextUtils.isEmpty(identity)) {
            patientRequest.identity = identity;
        }
        // Sex is sent as a code: male is 1, female is 2, and any other checked button id gives 0.
        if (sexId == R.id.maleRadioButton) {
            patientRequest.sex = 1;
        } else if (sexId == R.id.femaleRadioButton) {
            patientRequest.sex = 2;
        } else {
            patientRequest.sex = 0;
        }

        // Retrofit runs the call asynchronously. The callbacks can arrive after the fragment has
        // left its activity, which is why the getContext and getActivity results are checked for
        // null.
        Call<PatientNo> call = ServiceBuilder.getTerumoService().createPatient("Bearer "+accessToken, orgToken, patientRequest);

        call.enqueue(new Callback<PatientNo>() {
            @Override
            public void onResponse(@NonNull Call<PatientNo> call, @NonNull Response<PatientNo> response) {
                if (response.isSuccessful()) {
                    PatientNo patientNo = response.body();
                    // With no device id, the dialog stays open, and addPatientToWaiting continues
                    // the flow and is responsible for dismissing it.
                    if (mDeviceId == null) {
                        addPatientToWaiting(patientNo);
                        return;
                    }
                    mProgressDialog.dismiss();
                    String toastInfo = String.format(Locale.getDefault(), "患者（%s）与血糖仪（%s）绑定成功", patientNo.name, mDeviceId);
                    Context context = getContext();
                    if (context != null) {
                        Toast.makeText(context, toastInfo, Toast.LENGTH_LONG).show();
                    }
                    // The cast requires this fragment to be hosted inside a SyncDeviceFragment
                    // whenever it was created with a device id.
                    SyncDeviceFragment fragment = (SyncDeviceFragment) getParentFragment();
                    if (null != fragment) {
                        fragment.switchToAttentionPage(false);
                    }
                } else {
                    // For an HTTP error status, the server's error body text becomes the toast. If
                    // reading the body throws, the toast text stays empty.
                    String errorBodyText = "";
                    try {
                        errorBodyText = response.errorBody().string();
                    } catch (IOException e) {
                    }
                    mProgressDialog.dismiss();
                    Context context = getContext();
                    if (context != null) {
                        Toast.makeText(context, errorBodyText, Toast.LENGTH_LONG).show();
                    }
                }
            }

            // Called for network failures or when the response cannot be processed. A fixed
            // network-error toast is shown here instead of server text.
            @Override
            public void onFailure(@NonNull Call<PatientNo> call, @NonNull Throwable t) {
                mProgressDialog.dismiss();
                Context context = getContext();
                if (context != null) {
                    Toast.makeText(context, "添加病人失败，请检查网络重试。", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Second step for patients created without a device: it registers the new patient as an
     * outpatient, using the id from the creation response.
     */
    private void addPatientToWaiting(PatientNo patient) {
        // The page may have been left while the patient was being created.
        if (getContext() == null) {
            mProgressDialog.dismiss();
            return;
        }
        // Credentials are read again because this runs later, inside a callback. Each early exit
        // dismisses the dialog that createPatient left open.
        LoginResponse loginInfo = PreferenceService.loadLoginInfo(requireContext());
        String orgToken = PreferenceService.loadOrgToken(requireContext());
        if (loginInfo == null || orgToken == null) {
            mProgressDialog.dismiss();
            return;
        } else {
            mProgressDialog.setTitle("患者档案已建立，正在将患者（" + patient.name + "）加入门诊，请稍候。");
        }

        String accessToken = loginInfo.token.accessToken;

        // Only the created patient's id is filled in from this flow; none of the form fields are
        // sent again.
        OutpatientPost outpatientPost = new OutpatientPost();
        outpatientPost.patientId = patient.id;

        Call<OutpatientResponse> createOutpatient = ServiceBuilder.getTerumoService().postOutpatient("Bearer " + accessToken, orgToken, outpatientPost);

        createOutpatient.enqueue(new Callback<OutpatientResponse>() {
            @Override
            public void onResponse(@NonNull Call<OutpatientResponse> call, @NonNull Response<OutpatientResponse> response) {
                // On success the page switches to the outpatient list; the response body is not
                // used.
                if (response.isSuccessful()) {
                    mProgressDialog.dismiss();
                    Context context = getContext();
                    if (context != null) {
                        Toast.makeText(context, "患者已加入门诊。", Toast.LENGTH_LONG).show();
                    }
                    // Leaving the form for the outpatient list happens only after the server
                    // accepts the entry; on failure the user stays on the filled form.
                    MainActivity activity = (MainActivity) getActivity();
                    if (activity != null) {
                        activity.switchToOutPatientPage();
                    }
                } else {
                    // Same error handling as the creation call: the error body text is shown as a
                    // toast, or empty text if it cannot be read.
                    String errorBodyText = "";
                    try {
                        errorBodyText = response.errorBody().string();
                    } catch (IOException e) {
                    }
                    mProgressDialog.dismiss();
                    Context context = getContext();
                    if (context != null) {
                        Toast.makeText(context, errorBodyText, Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<OutpatientResponse> call, @NonNull Throwable t) {
                // The dialog is dismissed even when the fragment has been detached; only the toast
                // is skipped in that case.
                mProgressDialog.dismiss();
                Context context = getContext();
                if (context != null) {
                    Toast.makeText(context, "添加门诊病人失败，请检查网络重试。", Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
