/*
 * Uploads the blood glucose history read from a meter and hands the result to the parent
 * SyncDeviceFragment. It watches the glucose value held in the activity-scoped MainViewModel. When
 * a reading with history and a device id arrives, it builds one batch request and posts it with
 * the stored tokens. A successful response moves the parent to the finish page with the patient
 * and the record count. An unsuccessful response moves it to the failed page with the device id. A
 * network failure shows a toast, restores the notice text and clears the shared value.
 */
package com.belvirio.terumoapp.ui.syncdevice;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.belvirio.terumo.BloodGlucoseMeter.BloodGlucose;
import com.belvirio.terumoapp.MainActivity;
import com.belvirio.terumoapp.MainViewModel;
import com.belvirio.terumoapp.R;
import com.belvirio.terumoapp.datamodel.GlucoseBatchRequest;
import com.belvirio.terumoapp.datamodel.GlucoseHistory;
import com.belvirio.terumoapp.datamodel.LoginResponse;
import com.belvirio.terumoapp.datamodel.MeterRequest;
import com.belvirio.terumoapp.datamodel.Patient;
import com.belvirio.terumoapp.datamodel.PatientNo;
import com.belvirio.terumoapp.service.PreferenceService;
import com.belvirio.terumoapp.service.ServiceBuilder;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link AttentionFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AttentionFragment extends Fragment {

    /**
     * Status text, written by the observer and by the failure callback.
     */
    private TextView mAttentionTextView;
    /**
     * Obtained with the activity as owner, so it is the same instance SyncDeviceFragment uses;
     * setting its glucose value to null resets this page.
     */
    private MainViewModel mMainViewModel;

    public AttentionFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment AttentionFragment.
     */
    public static AttentionFragment newInstance() {
        return new AttentionFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_attention, container, false);

        mAttentionTextView = v.findViewById(R.id.attention_textView);

        Button cancelButton = v.findViewById(R.id.attention_cancel_button);
        // getActivity() is null once the fragment is detached; the cast assumes a MainActivity
        // host.
        cancelButton.setOnClickListener(view -> {
            final MainActivity activity = (MainActivity)getActivity();
            if(activity != null) {
                activity.switchToOutPatientPage();
            }
        });
        return v;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentActivity activity = requireActivity();
        Application app =  activity.getApplication();
        // Using the activity, not this fragment, as owner is what lets a value cleared in
        // SyncDeviceFragment be seen here.
        ViewModelProvider provider = new ViewModelProvider(activity,
                ViewModelProvider.AndroidViewModelFactory.getInstance(app));
        mMainViewModel = provider.get(MainViewModel.class);
        // The observation is tied to the view lifecycle, so it stops when this page is replaced or
        // its view is destroyed.
        mMainViewModel.getBloodGlucose().observe(getViewLifecycleOwner(), bgi -> {
            // Null is the reset value set by SyncDeviceFragment.switchToAttentionPage(true) and by
            // onFailure; it leaves the text unchanged.
            if(bgi == null){
                return;
            }

            // Empty history is checked before the device id, so a reading with a device id but
            // zero history records gets the history message.
            if(bgi.history == null || bgi.history.length == 0){
                mAttentionTextView.setText("血糖历史数据数量为 0，无法同步");
                return;
            }

            if(bgi.bg == null || TextUtils.isEmpty(bgi.bg.deviceId)){
                mAttentionTextView.setText("血糖数据读取失败，请重试");
                return;
            }
            mAttentionTextView.setText("血糖数据上传中……");
            // The access token goes into a Bearer header and the org token is passed as its own
            // argument.
            LoginResponse loginResponse = PreferenceService.loadLoginInfo(requireContext());
            String orgToken = PreferenceService.loadOrgToken(requireContext());
            String accessToken = loginResponse.token.accessToken;

            GlucoseBatchRequest glucoseBatchRequest = new GlucoseBatchRequest();
            final MeterRequest meterRequest = new MeterRequest();
            meterRequest.serialNumber = bgi.bg.deviceId;
            glucoseBatchRequest.meter = meterRequest;
            // Each meter record keeps only its date and value, in the same order; three readings
            // give three entries, and 3 becomes the count on success.
            List<GlucoseHistory> glucosesHistory = new ArrayList<>();
            for(BloodGlucose bg:bgi.history){
                GlucoseHistory gh = new GlucoseHistory();
                gh.date = bg.date;
                gh.value = bg.value;
                glucosesHistory.add(gh);
            }
            glucoseBatchRequest.glucoses = glucosesHistory;

            // Captured so the asynchronous callback can still pass the id to the failed page.
            final String deviceId = bgi.bg.deviceId;

            Call<PatientNo> patientNoCall = ServiceBuilder.getTerumoService().
                    batchPostOutpatientGlucose("Bearer " + accessToken, orgToken, glucoseBatchRequest);
            patientNoCall.enqueue(new Callback<PatientNo>() {
                @Override
                public void onResponse(Call<PatientNo> call, Response<PatientNo> response) {
                    // Only 2xx codes count as success; for example, a 404 leads to the failed
                    // page, where the user can search for a patient or create one.
                    if(response.isSuccessful()){
                        final PatientNo patientNo = response.body();
                        // This page lives in SyncDeviceFragment's child container; the parent is
                        // null if the page was detached before the response arrived.
                        SyncDeviceFragment f = (SyncDeviceFragment) getParentFragment();
                        if(f != null) {
                            Patient patient = new Patient();
                            patient.name = patientNo.name;
                            patient.sex = patientNo.sex;
                            patient.age = patientNo.age;
                            // The count shown is the number of records sent, not a value from the
                            // response.
                            f.switchToFinishPage(patient, glucosesHistory.size());
                        }
                    }else{
                        SyncDeviceFragment f = (SyncDeviceFragment) getParentFragment();
                        if(f != null) {
                            f.switchToFailedPage(deviceId);
                        }
                    }
                }

                @Override
                public void onFailure(Call<PatientNo> call, Throwable t) {
                    // Reached on transport or conversion errors; the toast is skipped if the
                    // fragment no longer has a context.
                    Context context = getContext();
                    if (context != null) {
                        Toast.makeText(context,
                                R.string.network_issue, Toast.LENGTH_LONG).show();
                    }
                    mAttentionTextView.setText(R.string.sync_device_notice);
                    // With the value set to null, the observer returns early, so a new reading is
                    // needed before another upload.
                    mMainViewModel.setBloodGlucose(null);
                }
            });
        });
    }


}
