/*
 * Lets the user search patients by a text key and add a chosen one to the server's outpatient
 * list. The search button disables itself, reads the saved login response and org token, and
 * starts searchPerson. searchPerson fetches pages of 10 results one after another, collects them
 * into one list and hands it to the adapter only after the last page. Tapping a row calls
 * patientSelected, which posts the patient id behind a progress dialog and, on success, asks
 * MainActivity to switch to the outpatient page. Both actions need a stored login response and org
 * token, and they send nothing without them.
 */
package com.belvirio.terumoapp.ui.paitentsearch;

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

import com.belvirio.terumoapp.MainActivity;
import com.belvirio.terumoapp.R;
import com.belvirio.terumoapp.datamodel.LoginResponse;
import com.belvirio.terumoapp.datamodel.OutpatientPost;
import com.belvirio.terumoapp.datamodel.OutpatientResponse;
import com.belvirio.terumoapp.datamodel.Patient;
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

public class PatientSearchFragment extends Fragment {

    private MyPatientSearchRecyclerViewAdapter adapter;
    private EditText mSearchEditText;
    private Button mSearchButton;
    /**
     * A single dialog is reused for every addition. It is created in onCreateView, so it exists
     * before any row tap can reach patientSelected.
     */
    private ProgressDialog mProgressDialog;

    public PatientSearchFragment() {
    }

    public static PatientSearchFragment newInstance() {
        return new PatientSearchFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_paitent_search, container, false);

        // Set the adapter
        RecyclerView recyclerView = view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        // The adapter starts with an empty list, and search results arrive later through
        // setPatient.
        adapter = new MyPatientSearchRecyclerViewAdapter(new ArrayList<>(), this);
        recyclerView.setAdapter(adapter);

        // Set the EditText
        mSearchEditText = view.findViewById(R.id.person_or_ph_EditText);

        // Set the search button
        mSearchButton = view.findViewById(R.id.search_button);
        mSearchButton.setOnClickListener(v -> {
            // Disabling the button stops a second search from starting while the paged requests
            // run. Every way the search can end, including the skip branch below, re-enables it.
            mSearchButton.setClickable(false);
            hideSoftKeyboard(requireActivity());
            String searchString = mSearchEditText.getText().toString().trim();

            LoginResponse loginResponse = PreferenceService.loadLoginInfo(requireContext());
            String orgToken = PreferenceService.loadOrgToken(requireContext());

            // A blank or whitespace-only key, or missing saved credentials, skips the request and
            // re-enables the button at once.
            if(!TextUtils.isEmpty(searchString) && loginResponse != null
                    && orgToken != null) {
                String accessToken = loginResponse.token.accessToken;
                // Page numbering starts at 1, and the empty list passed here collects the results
                // of all pages.
                searchPerson(searchString, 1, accessToken, orgToken, new ArrayList<>());
            }
            else {
                mSearchButton.setClickable(true);
            }
        });

        mProgressDialog = new ProgressDialog(requireContext());

        // Set the create-patient button
        Button createButton = view.findViewById(R.id.create_new_patient_info_button);
        createButton.setOnClickListener(v -> {
            // Here getActivity is null when the fragment is no longer attached, so the page switch
            // is skipped in that case.
            MainActivity activity = (MainActivity) getActivity();
            if(activity != null) {
                activity.switchToCreatePatientPage();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Called from the adapter's row click listener. It sends an OutpatientPost carrying only the
     * patient id, with the bearer access token and the org token. The dialog cannot be dismissed
     * by touching outside it, so it stays up until the server answers or the call fails.
     */
    public void patientSelected(Patient patient) {
        LoginResponse loginResponse = PreferenceService.loadLoginInfo(requireContext());
        String orgToken = PreferenceService.loadOrgToken(requireContext());

        if(loginResponse != null && orgToken != null) {
            mProgressDialog.setTitle("正在将患者（" + patient.name + "）加入门诊，请稍候。");
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.show();

            String accessToken = loginResponse.token.accessToken;
            OutpatientPost post = new OutpatientPost();
            post.patientId = patient.id;
            Call<OutpatientResponse> call = ServiceBuilder.getTerumoService().postOutpatient("Bearer " + accessToken,
                    orgToken, post);
            call.enqueue(new Callback<OutpatientResponse>() {
                @Override
                public void onResponse(Call<OutpatientResponse> call, Response<OutpatientResponse> response) {
                    // Callbacks can run after the fragment has been detached, so getContext and
                    // getActivity are checked for null before showing a toast or switching pages.
                    if (response.isSuccessful()) {
                        mProgressDialog.dismiss();
                        Context context = getContext();
                        if (context != null) {
                            Toast.makeText(context, "患者已加入门诊。", Toast.LENGTH_LONG).show();
                        }

                        MainActivity activity = (MainActivity) getActivity();
                        if(activity != null) {
                            activity.switchToOutPatientPage();
                        }
                    }
                    else {
                        // On a non-success response the toast shows the server's error body text.
                        // If reading that body throws, the toast is empty.
                        String errMsg = "";
                        try {
                            errMsg = response.errorBody().string();
                        } catch (IOException ignored) {
                        }
                        mProgressDialog.dismiss();
                        Context context = getContext();
                        if (context != null) {
                            Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                @Override
                public void onFailure(Call<OutpatientResponse> call, Throwable t) {
                    mProgressDialog.dismiss();
                    Context context = getContext();
                    if (context != null) {
                        Toast.makeText(context, "添加门诊病人失败，请检查网络重试。", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Hides the keyboard only when an input is currently accepting text, using the window token of
     * the focused view.
     */
    private void hideSoftKeyboard (Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if(inputMethodManager.isAcceptingText()){
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),0);
        }
    }

    /**
     * Fetches one page of 10 matches for key. When the response meta reports a next page, it calls
     * itself with page + 1 and the same list, so the requests run one after another and never in
     * parallel. For example, 23 matches take pages 1, 2 and 3, and the adapter receives all 23
     * together after page 3. If any page fails, the adapter keeps its previous contents.
     */
    private void searchPerson(String key, int page, String accessToken, String orgToken, List<Patient> patientList) {
        Call<PatientListResponse> call = ServiceBuilder.getTerumoService().searchPatient("Bearer " + accessToken,
                orgToken, page, 10, key);
        call.enqueue(new Callback<PatientListResponse>() {
            @Override
            public void onResponse(Call<PatientListResponse> call, Response<PatientListResponse> response) {
                if (response.isSuccessful()) {
                    PatientListResponse patientListResponse = response.body();
                    for (PatientNo patientNo : patientListResponse.getData()) {
                        Patient patient = new Patient();
                        patient.id = patientNo.id;
                        patient.age = patientNo.age;
                        patient.sex = patientNo.sex;
                        // The bed is optional; when it is absent, patient.bed keeps its default
                        // value.
                        if(patientNo.bed != null) {
                            patient.bed = patientNo.bed.number;
                        }
                        patient.name = patientNo.name;
                        patientList.add(patient);
                    }

                    if(patientListResponse.getMeta().hasNextPage) {
                        searchPerson(key, page + 1, accessToken, orgToken, patientList);
                    }
                    else {
                        // Only the final page publishes the collected list and re-enables the
                        // button.
                        adapter.setPatient(patientList);
                        mSearchButton.setClickable(true);
                    }
                }
                else {
                    String errMsg = "";
                    try {
                        errMsg = response.errorBody().string();
                    } catch (IOException ignored) {
                    }
                    Context context = getContext();
                    if (context != null) {
                        Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show();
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
}
