package com.belvirio.terumoapp.ui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.belvirio.terumoapp.R;

/**
 * Two-button confirmation dialog whose message is the passed text under a fixed title. Both
 * buttons report to the listener, and with a null listener they only close the dialog.
 */
public class AlertDialogFragment extends DialogFragment {

    private String mMessage;
    private AlertDialogListener mListener;

    public AlertDialogFragment(String message, AlertDialogListener listener) {
        mListener = listener;
        mMessage = message;
    }

    /**
     * Used by the fragment manager to recreate a shown dialog, e.g. after a rotation.
     */
    public AlertDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Message and listener are not kept across recreation, so a recreated dialog is closed.
        if (savedInstanceState != null) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setPositiveButton(R.string.quit, (dialog, which) -> {
            // Send the positive button event back to the listener
            if (mListener != null) {
                mListener.onDialogPositiveClicked();
            }
        })
               .setNegativeButton(R.string.cancel, (dialog, which) -> {
                   if (mListener != null) {
                       mListener.onDialogNegativeClicked();
                   }
        })
               .setMessage(mMessage)
               .setTitle("注意");

        // Create the AlertDialog object and return it
        return builder.create();
    }


    /**
     * Callbacks for the quit (positive) and cancel (negative) buttons.
     */
    public interface AlertDialogListener {
        void onDialogPositiveClicked();
        void onDialogNegativeClicked();
    }
}
