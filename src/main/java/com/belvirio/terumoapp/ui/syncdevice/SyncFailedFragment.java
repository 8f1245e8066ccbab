package com.belvirio.terumoapp.ui.syncdevice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belvirio.terumoapp.R;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SyncFailedFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SyncFailedFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_DEVICE_ID = "param1";

    /**
     * It is null when the fragment was created without arguments.
     */
    private String mDeviceId;

    public SyncFailedFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param deviceId device ID.
     * @return A new instance of fragment SyncFailedFragment.
     */
    public static SyncFailedFragment newInstance(String deviceId) {
        SyncFailedFragment fragment = new SyncFailedFragment();
        Bundle args = new Bundle();
        // The serial number goes in the arguments bundle, so it is still there when the fragment
        // is recreated.
        args.putString(ARG_DEVICE_ID, deviceId);
        fragment.setArguments(args);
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
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_sync_failed, container, false);
        TextView deviceIdTextView = v.findViewById(R.id.device_id_textView);
        deviceIdTextView.setText("序列号：" + mDeviceId);
        Button goToSearchButton = v.findViewById(R.id.go_to_search_button);
        // Both the search and the new-patient buttons pass the same serial number on to the next
        // page.
        goToSearchButton.setOnClickListener(view -> {
            // getParentFragment() is null once this page is detached, and then the click does
            // nothing.
            SyncDeviceFragment f = (SyncDeviceFragment) getParentFragment();
            if(f != null){
                f.switchToSearchPage(mDeviceId);
            }
        });
        Button goToNewPatientButton = v.findViewById(R.id.go_to_new_patient_button);
        goToNewPatientButton.setOnClickListener(view -> {
            SyncDeviceFragment f = (SyncDeviceFragment) getParentFragment();
            if(f != null){
                f.switchToCreatePatientPage(mDeviceId);
            }
        });
        Button closeButton = v.findViewById(R.id.sync_failed_close_button);
        closeButton.setOnClickListener(view -> {
            SyncDeviceFragment f = (SyncDeviceFragment) getParentFragment();
            if(f != null){
                // Closing clears the reading, so the attention page waits for a new one instead of
                // re-uploading this one.
                f.switchToAttentionPage(true);
            }
        });
        return v;
    }
}
