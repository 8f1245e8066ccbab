/*
 * Displays all patients with their glucose readings in an expandable list, fed from two LiveData
 * streams of the activity-scoped MainViewModel. Each stream's observer copies its latest list into
 * a field. It then pushes both lists to the adapter, but only once the other stream has emitted at
 * least once. As a result the list stays empty until both streams have emitted.
 */
package com.belvirio.terumoapp.ui.patientdetail;

import android.app.Application;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;

import com.belvirio.terumoapp.MainViewModel;
import com.belvirio.terumoapp.R;
import com.belvirio.terumoapp.datamodel.Glucose;
import com.belvirio.terumoapp.datamodel.Patient;

import java.util.ArrayList;
import java.util.List;

public class PatientDetailFragment extends Fragment {

    private MainViewModel mMainViewModel;

    private List<Patient> mPatientList;
    private List<Glucose> mGlucoseList;

    public PatientDetailFragment() {
    }

    public static PatientDetailFragment newInstance() {
        return new PatientDetailFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_patient_detail_list, container, false);

        FragmentActivity fragmentActivity = requireActivity();
        Application application = fragmentActivity.getApplication();
        ViewModelProvider.AndroidViewModelFactory factory
                = ViewModelProvider.AndroidViewModelFactory.getInstance(application);
        // Scoping the provider to the activity gives this fragment the same MainViewModel instance
        // as other fragments of that activity, not one of its own.
        ViewModelProvider provider = new ViewModelProvider(fragmentActivity, factory);
        mMainViewModel = provider.get(MainViewModel.class);

        // Set the adapter
        if (view instanceof ExpandableListView) {
            ExpandableListView expandableListView = (ExpandableListView) view;
            LiveData<List<Patient>> patientsLiveData = mMainViewModel.getAllPatientAsync();
            MyPatientDetailExpandableListAdapter myAdapter = new MyPatientDetailExpandableListAdapter();
            // Observing with the view lifecycle owner stops updates when the view is destroyed. A
            // fresh pair of observers is registered on each onCreateView.
            patientsLiveData.observe(getViewLifecycleOwner(), patients -> {
                // Copying into a new list keeps the adapter from holding the list that LiveData
                // delivered.
                mPatientList = new ArrayList<>();
                mPatientList.addAll(patients);
                if(mGlucoseList != null) {
                    myAdapter.setData(mPatientList, mGlucoseList);
                }
            });

            LiveData<List<Glucose>> glucoseLiveData = mMainViewModel.getAllGlucoseAsync();
            glucoseLiveData.observe(getViewLifecycleOwner(), glucose -> {
                mGlucoseList = new ArrayList<>();
                mGlucoseList.addAll(glucose);
                if(mPatientList != null) {
                    myAdapter.setData(mPatientList, mGlucoseList);
                }
            });

            expandableListView.setAdapter(myAdapter);
        }

        return view;
    }
}
