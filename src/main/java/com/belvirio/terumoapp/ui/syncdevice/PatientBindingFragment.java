package com.belvirio.terumoapp.ui.syncdevice;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.belvirio.terumoapp.R;
import com.belvirio.terumoapp.datamodel.Patient;

/**
 * A confirmation dialog showing the patient and the meter serial number before they are bound.
 */
public class PatientBindingFragment extends DialogFragment {

    public interface PatientBindingDialogListener {
        public void onDialogPositiveClick(Patient selectedPatient, String deviceId);
    }

    /* Receives the confirmed patient and device ID when the positive button is clicked. */
    private PatientBindingDialogListener mListener;
    private Patient mPatient;
    private String mDeviceId;

    /**
     * Patient, device ID and listener are held only in fields, not in an arguments bundle. Any of
     * them may be null.
     */
    public PatientBindingFragment(Patient p, String deviceId, PatientBindingDialogListener listener){
        mPatient = p;
        mListener = listener;
        mDeviceId = deviceId;
    }

    /**
     * Used by the fragment manager to recreate a shown dialog, e.g. after a rotation.
     */
    public PatientBindingFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Patient, device ID and listener are not kept across recreation, so a recreated dialog
        // is closed.
        if (savedInstanceState != null) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        // Pass null as the parent view because its going in the dialog layout
        View root = inflater.inflate(R.layout.fragment_patient_binding, null);

        // With no patient, the patient views keep their layout defaults.
        if(mPatient != null){
            TextView ageView = root.findViewById(R.id.outpatient_age);
            TextView nameView = root.findViewById(R.id.outpatient_name);
            TextView sexView = root.findViewById(R.id.outpatient_sex);
            ageView.setText(String.valueOf(mPatient.age));
            nameView.setText(mPatient.name);
            if (mPatient.sex == 1) {
                sexView.setText(R.string.male);
            } else if(mPatient.sex == 2){
                sexView.setText(R.string.female);
            }else {
                sexView.setText(R.string.empty);
            }
        }

        // With no device ID, the serial number label keeps its layout text.
        if(mDeviceId != null){
            TextView deviceIdTextView = root.findViewById(R.id.device_id_textView);
            deviceIdTextView.setText("序列号：" + mDeviceId);
        }

        // Set the layout for the dialog
        builder.setView(root)
                .setPositiveButton(R.string.confirm, (dialog, id) -> {
                    // With no listener, confirming only closes the dialog.
                    if(mListener != null){
                        mListener.onDialogPositiveClick(mPatient, mDeviceId);
                    }
                })
                .setNegativeButton(R.string.cancel, (dialog, id) -> {

                });
        // The cancel handler is empty; the dialog closes on either button.
        return builder.create();
    }
}
