/*
 * Shows each patient as a group row with bed, name and sex, and that patient's glucose readings as
 * its child rows with value and timestamp. setData rebuilds a map from patient id to readings.
 * Group positions index patientList, while children are looked up through the patient's id. A
 * patient with no readings still gets one child row, which shows a no-data label in place of a
 * value.
 */
package com.belvirio.terumoapp.ui.patientdetail;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.belvirio.terumoapp.R;
import com.belvirio.terumoapp.datamodel.Glucose;
import com.belvirio.terumoapp.datamodel.Patient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Expandable list adapter that shows patients as groups and their glucose readings as children.
 */
public class MyPatientDetailExpandableListAdapter extends BaseExpandableListAdapter {
    private List<Patient> patientList = new ArrayList<>();
    /**
     * Keyed by patient id. After setData, every patient in patientList has an entry, possibly an
     * empty list, and the child methods rely on that.
     */
    private HashMap<Integer, List<Glucose>> glucoseMap = new HashMap<>();

    /**
     * Readings keep the order in which they are given. A reading whose patientId matches no
     * patient is dropped. Patients that share an id map to one entry, so they show the same
     * readings.
     */
    public void setData(List<Patient> patientList, List<Glucose> glucoseList) {
        this.patientList = patientList;

        glucoseMap = new HashMap<>();
        for(Patient patient : patientList) {
            glucoseMap.put(patient.id, new ArrayList<>());
        }

        // A null reading list leaves every patient with an empty list.
        if(glucoseList != null) {
            for (Glucose glucose : glucoseList) {
                if (glucoseMap.containsKey(glucose.patientId)) {
                    glucoseMap.get(glucose.patientId).add(glucose);
                }
            }
        }

        notifyDataSetChanged();
    }

    public MyPatientDetailExpandableListAdapter() {
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.patient_item, parent, false);
        }

        Patient patient = patientList.get(groupPosition);
        TextView tv = convertView.findViewById(R.id.patient_bed);
        tv.setText(patient.bed);

        tv = convertView.findViewById(R.id.patient_name);
        tv.setText(patient.name);

        tv = convertView.findViewById(R.id.patient_sex);
        if(patient.sex == 1) {
            tv.setText(R.string.male);
        }
        else if(patient.sex == 2) {
            tv.setText(R.string.female);
        }
        else {
            tv.setText(R.string.empty);
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.glucose_item, parent, false);
        }

        TextView glucoseTV = convertView.findViewById(R.id.glucose_value_textView);
        TextView dateTV = convertView.findViewById(R.id.glucose_date_textView);

        Patient patient = patientList.get(groupPosition);
        List<Glucose> glucoseList = glucoseMap.get(patient.id);
        // An empty list means this is the single placeholder child that getChildrenCount reports
        // for the group.
        if(glucoseList.size() > 0) {
            Glucose glucose = glucoseList.get(childPosition);
            // The stored value is divided by 18 and shown with one decimal. For example, 108
            // becomes 6.0 and 100 becomes 5.6.
            double glucoseValue = ((double) glucose.value) / 18;

            glucoseTV.setText(String.format(Locale.getDefault(), "%.1f", glucoseValue));
            glucoseTV.setVisibility(View.VISIBLE);
            // The date is formatted as year-month-day followed by hours, minutes and seconds on a
            // 24-hour clock.
            dateTV.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(glucose.date));
        }
        else {
            glucoseTV.setVisibility(View.GONE);
            dateTV.setText(R.string.no_data);
        }

        return convertView;
    }

    /**
     * Ids are plain positions, and hasStableIds returns false, so an item's id can change whenever
     * the data changes.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        Patient patient = patientList.get(groupPosition);
        List<Glucose> glucoseList = glucoseMap.get(patient.id);
        // A patient with zero readings still counts one child, so the group can expand to the
        // no-data row.
        if(glucoseList.size() == 0) {
            return 1;
        }
        else {
            return glucoseList.size();
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        return patientList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        Patient patient = patientList.get(groupPosition);
        List<Glucose> glucoseList = glucoseMap.get(patient.id);
        if(glucoseList.size() > 0) {
            return glucoseList.get(childPosition);
        }
        else {
            // The placeholder child is a fresh Glucose with default field values, matching the
            // no-data row.
            return new Glucose();
        }
    }

    @Override
    public int getGroupCount() {
        return patientList.size();
    }
}
