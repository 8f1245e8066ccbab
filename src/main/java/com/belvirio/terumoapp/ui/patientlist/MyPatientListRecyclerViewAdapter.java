/*
 * Shows each Patient of a list as one row with bed, name and sex, and passes a tapped row's
 * patient to PatientListFragment.displayGlucoseDialogForPatient. The list starts as whatever the
 * constructor receives and is swapped wholesale by setPatients, after which every row is rebound.
 */
package com.belvirio.terumoapp.ui.patientlist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvirio.terumoapp.R;
import com.belvirio.terumoapp.datamodel.Patient;

import java.util.List;

public class MyPatientListRecyclerViewAdapter extends RecyclerView.Adapter<MyPatientListRecyclerViewAdapter.ViewHolder> {

    private List<Patient> mValues;
    private PatientListFragment mFragment;

    public MyPatientListRecyclerViewAdapter(List<Patient> items, PatientListFragment fragment) {
        mValues = items;
        mFragment = fragment;
    }

    /**
     * Replaces the list reference rather than copying it, and notifyDataSetChanged makes
     * RecyclerView rebind all rows. A null list would make getItemCount throw.
     */
    public void setPatients(List<Patient> patients) {
        mValues = patients;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.patient_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        holder.mBedView.setText(mValues.get(position).bed);
        holder.mNameView.setText(mValues.get(position).name);
        // Sex code 1 shows the male string and 2 the female string. Any other value, such as 0,
        // shows the empty string resource.
        int sex = mValues.get(position).sex;
        if(sex == 1) {
            holder.mSexView.setText(R.string.male);
        } else if(sex == 2) {
            holder.mSexView.setText(R.string.female);
        } else {
            holder.mSexView.setText(R.string.empty);
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mBedView;
        public final TextView mNameView;
        public final TextView mSexView;
        public Patient mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            // The listener reads mItem when the row is clicked, not when the holder is built, so a
            // recycled holder reports the patient bound to it most recently.
            view.setOnClickListener((v) -> mFragment.displayGlucoseDialogForPatient(mItem));
            mBedView = view.findViewById(R.id.patient_bed);
            mNameView = view.findViewById(R.id.patient_name);
            mSexView = view.findViewById(R.id.patient_sex);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mNameView.getText() + "'";
        }
    }
}
