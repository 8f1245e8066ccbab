/*
 * Hosts the patient RecyclerView and keeps it in step with the patient list held by the
 * activity-scoped MainViewModel. onCreateView builds the adapter with an empty list. onViewCreated
 * runs after it and subscribes to getAllPatientAsync, so each emitted list goes to
 * adapter.setPatients. Row taps come back through displayGlucoseDialogForPatient, which hands the
 * patient to the hosting MainActivity.
 */
package com.belvirio.terumoapp.ui.patientlist;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvirio.terumoapp.MainActivity;
import com.belvirio.terumoapp.MainViewModel;
import com.belvirio.terumoapp.R;
import com.belvirio.terumoapp.datamodel.Patient;

import java.util.ArrayList;
import java.util.List;

public class PatientListFragment extends Fragment {

    private MainViewModel mMainViewModel;
    private MyPatientListRecyclerViewAdapter adapter;

    public static PatientListFragment newInstance() {
        return new PatientListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_patient_list, container, false);

        // Set the adapter
        RecyclerView recyclerView = view.findViewById(R.id.list);
        Context context = view.getContext();
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Starts empty so the list has an adapter before any data arrives. The adapter keeps this
        // fragment so it can call back on taps.
        adapter = new MyPatientListRecyclerViewAdapter(new ArrayList<>(), this);
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentActivity activity = requireActivity();
        Application application = activity.getApplication();
        ViewModelProvider.AndroidViewModelFactory applicationFactory = ViewModelProvider.AndroidViewModelFactory.getInstance(application);
        // Scoping the provider to the activity gives every fragment of that activity,
        // QualityFragment included, the same MainViewModel instance.
        mMainViewModel = new ViewModelProvider(activity, applicationFactory).get(MainViewModel.class);

        // The view lifecycle owner drops the observer when this view is destroyed, so a recreated
        // view does not stack a second one.
        mMainViewModel.getAllPatientAsync().observe(getViewLifecycleOwner(), new Observer<List<Patient>>() {
            @Override
            public void onChanged(List<Patient> patients) {
                adapter.setPatients(patients);
            }
        });
    }

    public void displayGlucoseDialogForPatient(Patient patient) {
        // getActivity returns null once the fragment is detached, and the tap is then ignored. The
        // cast expects the host to be MainActivity.
        MainActivity activity = (MainActivity)getActivity();
        if(activity != null) {
            activity.startGlucoseDialogForPatient(patient);
        }
    }
}
