/*
 * Container for the device sync flow, showing one step at a time in its child container:
 * attention, finish, failed, patient search or patient creation. The child pages reach it through
 * getParentFragment() and call its public switch methods to move between steps. Each switch
 * replaces the current child with commitNow, so the new page is in place when the method returns.
 * On view creation it clears the shared glucose value and starts at the attention page.
 */
package com.belvirio.terumoapp.ui.syncdevice;

import android.app.Application;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.belvirio.terumoapp.MainViewModel;
import com.belvirio.terumoapp.R;
import com.belvirio.terumoapp.datamodel.Patient;
import com.belvirio.terumoapp.ui.createpatient.CreatePatientFragment;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SyncDeviceFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SyncDeviceFragment extends Fragment {

    /**
     * The same activity-scoped instance the child pages use.
     */
    private MainViewModel mMainViewModel;

    public SyncDeviceFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment SyncDeviceFragment.
     */
    public static SyncDeviceFragment newInstance() {
        return new SyncDeviceFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_sync_device, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentActivity activity = requireActivity();
        Application app =  activity.getApplication();
        ViewModelProvider provider = new ViewModelProvider(activity,
                ViewModelProvider.AndroidViewModelFactory.getInstance(app));
        mMainViewModel = provider.get(MainViewModel.class);
        // Clearing first keeps the new AttentionFragment's observer from starting an upload with a
        // reading left over in the view model.
        switchToAttentionPage(true);
    }

    public void switchToFinishPage(Patient p, int count){
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // commitNow runs the replace synchronously, and no back stack entry is added, so Back does
        // not return to an earlier step.
        ft.replace(R.id.child_container, SyncFinishFragment.newInstance(p, count)).commitNow();
    }

    /**
     * With false, the current value is kept, and the new AttentionFragment will upload it again if
     * it has history and a device id.
     */
    public void switchToAttentionPage(boolean cleanBloodGlucoseData){
        if(cleanBloodGlucoseData) {
            // Cleared before the replace so the new page's observer first sees null.
            mMainViewModel.setBloodGlucose(null);
        }
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.child_container, AttentionFragment.newInstance()).commitNow();
    }

    /**
     * The device id travels in the failed page's arguments so it can be passed on to search or
     * creation.
     */
    public void switchToFailedPage(String deviceId){
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.child_container, SyncFailedFragment.newInstance(deviceId)).commitNow();
    }

    /**
     * Hands the meter's device id to the search page.
     */
    public void switchToSearchPage(String deviceId){
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.child_container, SyncSearchPatientFragment.newInstance(deviceId)).commitNow();
    }

    /**
     * Hands the meter's device id to the patient creation page.
     */
    public void switchToCreatePatientPage(String deviceId){
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.child_container, CreatePatientFragment.newInstance(deviceId)).commitNow();
    }
}
