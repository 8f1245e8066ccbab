/*
 * Binds a list of Patient rows into the outpatient_item layout for a RecyclerView and forwards
 * taps on a row to the owning PatientSearchFragment's patientSelected. The fragment replaces the
 * whole list through setPatient after a search. Each bind stores its patient on the holder, so the
 * click listener, attached once when the holder is created, reports whichever patient the recycled
 * row currently shows.
 */
package com.belvirio.terumoapp.ui.paitentsearch;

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
public class MyPatientSearchRecyclerViewAdapter extends RecyclerView.Adapter<MyPatientSearchRecyclerViewAdapter.ViewHolder> {

    private List<Patient> mValues;
    private PatientSearchFragment mFragment;

    public MyPatientSearchRecyclerViewAdapter(List<Patient> items, PatientSearchFragment fragment) {
        mValues = items;
        mFragment = fragment;
    }

    /**
     * Keeps the given list by reference rather than copying it, and asks for a full rebind because
     * no per-item change is tracked.
     */
    public void setPatient(List<Patient> patients) {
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
        // mItem must be set on every bind because the click listener reads it at tap time; without
        // this a recycled holder would report the patient it showed earlier.
        holder.mItem = mValues.get(position);
        holder.mAgeView.setText(String.valueOf(mValues.get(position).age));
        holder.mNameView.setText(mValues.get(position).name);

        // Sex code 1 maps to the male label and 2 to the female label; any other value, such as 0,
        // shows the empty string resource.
        int sex = mValues.get(position).sex;
        if(sex == 1) {
            holder.mSexView.setText(R.string.male);
        }
        else if(sex == 2) {
            holder.mSexView.setText(R.string.female);
        }
        else {
            holder.mSexView.setText(R.string.empty);
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mAgeView;
        public final TextView mNameView;
        public final TextView mSexView;
        public Patient mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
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
