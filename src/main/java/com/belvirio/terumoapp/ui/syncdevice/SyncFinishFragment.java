package com.belvirio.terumoapp.ui.syncdevice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belvirio.terumoapp.R;
import com.belvirio.terumoapp.datamodel.Patient;

import java.util.Locale;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SyncFinishFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SyncFinishFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PATIENT = "patient";
    /**
     * Keys for the arguments bundle set in newInstance.
     */
    private static final String ARG_COUNT = "count";

    private Patient mPatient;
    private int mCount;

    public SyncFinishFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param p patient
     * @param count number of synced glucose records
     * @return A new instance of fragment SyncFinishFragment.
     */
    public static SyncFinishFragment newInstance(Patient p, int count) {
        SyncFinishFragment fragment = new SyncFinishFragment();
        Bundle args = new Bundle();
        // putSerializable only accepts a Serializable, so Patient must stay Serializable for this
        // to compile.
        args.putSerializable(ARG_PATIENT, p);
        args.putInt(ARG_COUNT, count);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mPatient = (Patient) getArguments().getSerializable(ARG_PATIENT);
            // If the key is missing, getInt returns 0, and the page reports 0 records.
            mCount = getArguments().getInt(ARG_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v =  inflater.inflate(R.layout.fragment_sync_finish, container, false);
        // With no patient, the patient views keep their layout defaults.
        if(mPatient != null){
            TextView ageView = v.findViewById(R.id.outpatient_age);
            TextView nameView = v.findViewById(R.id.outpatient_name);
            TextView sexView = v.findViewById(R.id.outpatient_sex);
            ageView.setText(String.valueOf(mPatient.age));
            nameView.setText(mPatient.name);
            // Sex code 1 is male and 2 is female; any other value shows empty text.
            if (mPatient.sex == 1) {
                sexView.setText(R.string.male);
            } else if(mPatient.sex == 2){
                sexView.setText(R.string.female);
            }else {
                sexView.setText(R.string.empty);
            }
        }

        // The count is formatted in the default locale. For example, a count of 12 gives
        // "本次共12条血糖数据".
        String countStr = String.format(Locale.getDefault(),
                "本次共%d条血糖数据", mCount);
        TextView countTextView = v.findViewById(R.id.sync_count_textview);
        countTextView.setText(countStr);

        Button closeButton = v.findViewById(R.id.sync_finish_close_button);
        closeButton.setOnClickListener(view -> {
            SyncDeviceFragment f = (SyncDeviceFragment) getParentFragment();
            if(f != null){
                // Closing clears the finished reading so the attention page does not upload it
                // again.
                f.switchToAttentionPage(true);
            }
        });
        return v;
    }
}
