/*
 * Shows a list of patients, with name, age and sex in each row. When a row is tapped, its patient
 * is reported to SyncSearchPatientFragment.patientSelected. setPatient replaces the whole list and
 * redraws every row.
 */
package com.belvirio.terumoapp.ui.syncdevice;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvirio.terumoapp.R;
import com.belvirio.terumoapp.datamodel.Patient;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Patient}.
 */
public class MySyncSearchPatientRecyclerViewAdapter extends RecyclerView.Adapter<MySyncSearchPatientRecyclerViewAdapter.ViewHolder> {

    /**
     * The list is held by reference; it must not be null because getItemCount calls size() on it.
     */
    private List<Patient> mValues;
    private SyncSearchPatientFragment mFragment;

    public MySyncSearchPatientRecyclerViewAdapter(List<Patient> items, SyncSearchPatientFragment fragment) {
        mValues = items;
        mFragment = fragment;
    }

    /**
     * notifyDataSetChanged rebinds every visible row, with no diffing between the old and new
     * lists.
     */
    public void setPatient(List<Patient> patients){
        mValues = patients;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.outpatient_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Holders are reused, so mItem is reset on each bind; the click listener reads it at click
        // time and reports the patient now shown.
        holder.mItem = mValues.get(position);
        holder.mAgeView.setText(String.valueOf(mValues.get(position).age));
        holder.mNameView.setText(mValues.get(position).name);
        // Sex code 1 shows male, 2 shows female, and any other value shows the empty string
        // resource.
        if(mValues.get(position).sex == 1) {
            holder.mSexView.setText(R.string.male);
        } else if(mValues.get(position).sex == 2){
            holder.mSexView.setText(R.string.female);
        }else {
            holder.mSexView.setText(R.string.empty);
        }

    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mNameView;
        public final TextView mSexView;
        public final TextView mAgeView;
        public Patient mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            // Created once per holder; it relies on mItem being kept current by onBindViewHolder.
            view.setOnClickListener(v -> mFragment.patientSelected(mItem));
            mAgeView = view.findViewById(R.id.outpatient_age);
            mNameView = view.findViewById(R.id.outpatient_name);
            mSexView = view.findViewById(R.id.outpatient_sex);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mNameView.getText() + "'";
        }
    }
}
