/*
 * Lets the user search patients by text, gather every page of matches into a list, pick one,
 * confirm in a dialog, and then bind the device whose id came through newInstance to that patient
 * on the server. The search button is made unclickable while a search runs and made clickable
 * again on every way the search ends. A progress dialog covers the binding request. Login info and
 * the org token are read from PreferenceService at the start of each search and each binding, so
 * neither is cached in fields.
 */
package com.belvirio.terumoapp.ui.syncdevice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvirio.terumoapp.R;
import com.belvirio.terumoapp.datamodel.LoginResponse;
import com.belvirio.terumoapp.datamodel.MeterDevice;
import com.belvirio.terumoapp.datamodel.Patient;
import com.belvirio.terumoapp.datamodel.PatientDeviceBinding;
import com.belvirio.terumoapp.datamodel.PatientListResponse;
import com.belvirio.terumoapp.datamodel.PatientNo;
import com.belvirio.terumoapp.service.PreferenceService;
import com.belvirio.terumoapp.service.ServiceBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A fragment representing a list of Items.
 */
public class SyncSearchPatientFragment extends Fragment implements
        PatientBindingFragment.PatientBindingDialogListener {

    /**
     * Key that newInstance stores the device id under and that onCreate reads it back from.
     */
    private static final String ARG_DEVICE_ID = "device_id";
    private static final String FRAGMENT_DIALOG_TAG = "dialog";

    /**
     * Built in onCreateView with an empty list; its whole list is replaced only once the last
     * search page arrives.
     */
    private MySyncSearchPatientRecyclerViewAdapter adapter;
    /**
     * Stays null when the fragment was created without arguments; it is passed unchanged to the
     * binding dialog.
     */
    private String mDeviceId;
    private EditText mSearchEditText;
    private Button mSearchButton;
    /**
     * Created in onCreateView and shown only while a binding request is in flight.
     */
    private ProgressDialog mProgressDialog;

    public SyncSearchPatientFragment() {
    }

    /**
     * Puts the device id in the arguments bundle rather than a field, so onCreate can read it back
     * from the arguments.
     */
    public static SyncSearchPatientFragment newInstance(String deviceId) {
        SyncSearchPatientFragment fragment = new SyncSearchPatientFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DEVICE_ID, deviceId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are null when the no-argument constructor is used on its own, and then
        // mDeviceId keeps its null default.
        if (getArguments() != null) {
            mDeviceId = getArguments().getString(ARG_DEVICE_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sync_search_patient, container, false);

        // Set the adapter
        RecyclerView recyclerView = view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        adapter = new MySyncSearchPatientRecyclerViewAdapter(new ArrayList<>(), this);
        recyclerView.setAdapter(adapter);

        // Search person
        mSearchEditText = view.findViewById(R.id.person_or_ph_EditText);
        mSearchButton = view.findViewById(R.id.search_button);
        mSearchButton.setOnClickListener(v -> {
            // Disabling the button first stops a second search from starting while pages of an
            // earlier one are still loading.
            mSearchButton.setClickable(false);
            hideSoftKeyboard(requireActivity());
            String searchText = mSearchEditText.getText().toString().trim();
            LoginResponse loginResponse = PreferenceService.loadLoginInfo(requireContext());
            String orgToken = PreferenceService.loadOrgToken(requireContext());
            // A search runs only if the trimmed text is non-empty and both credentials are stored;
            // otherwise the button is re-enabled at once and no message is shown.
            if (!TextUtils.isEmpty(searchText) && loginResponse != null && orgToken != null) {
                // Starts at page 1 with a new, empty list that every later page appends to.
                searchPerson(searchText, 1, loginResponse.token.accessToken, orgToken, new ArrayList<>());
            } else {
                mSearchButton.setClickable(true);
            }
        });

        // Create waiting dialog
        mProgressDialog = new ProgressDialog(requireContext());

        return view;
    }


    /**
     * Opens the binding dialog with this fragment as its listener, so confirming it leads to
     * onDialogPositiveClick.
     */
    public void patientSelected(Patient patient) {
        new PatientBindingFragment(patient, mDeviceId, this)
                .show(getFragmentManager(), FRAGMENT_DIALOG_TAG);
    }

    private void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The keyboard is hidden only when the input method reports it is taking text.
        if (inputMethodManager.isAcceptingText()) {
            inputMethodManager.hideSoftInputFromWindow(
                    activity.getCurrentFocus().getWindowToken(),
                    0
            );
        }
    }

    /**
     * Fetches one page of up to 10 matches, appends them to patientList and calls itself for the
     * next page while the server reports hasNextPage. For example, 23 matches come as pages 1, 2
     * and 3 holding 10, 10 and 3, and the adapter gets all 23 only after page 3.
     */
    private void searchPerson(String searchText, int page, String accessToken, String orgToken, List<Patient> patientList) {
        // The accessToken parameter holds the raw token and the prefix is added per call, so the
        // recursive call passes the raw token and the prefix is never doubled.
        final String authorization = "Bearer " + accessToken;
        Call<PatientListResponse> request =
                ServiceBuilder.getTerumoService().searchPatient(authorization, orgToken, page, 10, searchText);
        request.enqueue(new Callback<PatientListResponse>() {
            @Override
            public void onResponse(Call<PatientListResponse> call, Response<PatientListResponse> response) {
                if (response.isSuccessful()) {
                    PatientListResponse pageData = response.body();
                    // Each server record is copied into a Patient. The bed number is copied only
                    // when a bed is present; otherwise patient.bed keeps its default value.
                    for (PatientNo p : pageData.getData()) {
                        Patient patient = new Patient();
                        patient.id = p.id;
                        patient.age = p.age;
                        patient.sex = p.sex;
                        if (p.bed != null) {
                            patient.bed = p.bed.number;
                        }
                        patient.name = p.name;
                        patientList.add(patient);
                    }
                    if (pageData.getMeta().hasNextPage) {
                        searchPerson(searchText, page + 1, accessToken, orgToken, patientList);
                    } else {
                        // This is the only place the adapter is updated, so patients from earlier
                        // pages are shown only if every page succeeds.
                        adapter.setPatient(patientList);
                        mSearchButton.setClickable(true);
                    }
                } else {
                    // The error body text becomes the toast message. If reading it throws, the
                    // toast shows an empty string, and the patients collected so far are not
                    // shown.
                    String errorMessage = "";
                    try {
                        errorMessage = response.errorBody().string();
                    } catch (IOException ignored) {
                    }
                    // getContext returns null once the fragment is detached, and then the toast is
                    // skipped, but the button is still re-enabled.
                    Context context = getContext();
                    if (context != null) {
                        Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    mSearchButton.setClickable(true);
                }
            }

            @Override
            public void onFailure(Call<PatientListResponse> call, Throwable t) {
                Context context = getContext();
                if (context != null) {
                    Toast.makeText(context, "获取门诊病人失败，请检查网络重试。", Toast.LENGTH_LONG).show();
                }
                mSearchButton.setClickable(true);
            }

        });
    }

    @Override
    public void onDialogPositiveClick(Patient patient, String deviceId) {
        mProgressDialog.setTitle("正在将患者（" + patient.name + "）与血糖仪（" + deviceId + ")绑定，请稍后。");
        // Touches outside the dialog don't close it; only the binding callbacks dismiss it.
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
        bindPatient(patient, deviceId);
    }

    /**
     * Reads the credentials again; if either is missing, the dialog is dismissed without a message
     * and no request is made.
     */
    private void bindPatient(Patient patient, String deviceId) {
        LoginResponse loginResponse = PreferenceService.loadLoginInfo(requireContext());
        String orgToken = PreferenceService.loadOrgToken(requireContext());
        if (loginResponse == null || orgToken == null) {
            mProgressDialog.dismiss();
        } else {
            String token = loginResponse.token.accessToken;
            // The request body carries only a meter whose serial number is the device id; the
            // patient id goes into the call as a string.
            PatientDeviceBinding patientDeviceBinding = new PatientDeviceBinding();
            MeterDevice device = new MeterDevice();
            device.serialNumber = deviceId;
            patientDeviceBinding.meter = device;

            Call<PatientNo> request =
                    ServiceBuilder.getTerumoService().bindDevice(String.valueOf(patient.id), "Bearer " + token, orgToken, patientDeviceBinding);
            request.enqueue(new Callback<PatientNo>() {
                @Override
                public void onResponse(Call<PatientNo> call, Response<PatientNo> response) {
                    if (response.isSuccessful()) {
                        // The dialog is dismissed before the page switch, so it doesn't stay over
                        // the next page.
                        mProgressDialog.dismiss();
                        // binding finished, switch to the attention page
                        SyncDeviceFragment fragment = (SyncDeviceFragment) getParentFragment();
                        if (fragment != null) {
                            fragment.switchToAttentionPage(false);
                        }
                    } else {
                        String errorMessage = "";
                        try {
                            errorMessage = response.errorBody().string();
                        } catch (IOException ignored) {
                        }
                        // The dialog is dismissed on this path as well, before the server's error
                        // text is shown.
                        mProgressDialog.dismiss();
                        Context context = getContext();
                        if (context != null) {
                            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                @Override
                public void onFailure(Call<PatientNo> call, Throwable t) {
                    // A transport failure shows a message that includes the patient name and the
                    // device id.
                    mProgressDialog.dismiss();
                    Context context = getContext();
                    if (context != null) {
                        Toast.makeText(context, "患者（" + patient.name + "）与血糖仪（" + deviceId + ")绑定失败，请检查网络重试。", Toast.LENGTH_LONG).show();
                    }
                }

            });
        }
    }

}
