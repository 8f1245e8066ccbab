/*
 * Binds a list of Outpatient records to rows that show age, name and sex. A tap on a row opens the
 * glucose dialog through the owning OutPatientFragment. The remove button and the context menu's
 * remove item both ask that fragment to delete the row's patient. The fragment supplies each new
 * list through setOutPatient, which redraws every row.
 */
package com.belvirio.terumoapp.ui.outpatientlist;

import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvirio.terumoapp.R;
import com.belvirio.terumoapp.datamodel.Outpatient;

import java.util.List;

public class MyOutPatientRecyclerViewAdapter extends RecyclerView.Adapter<MyOutPatientRecyclerViewAdapter.ViewHolder> {

    /**
     * Holds the list passed in as is; the shown code does not copy it.
     */
    private List<Outpatient> mValues;
    private OutPatientFragment mFragment;

    public MyOutPatientRecyclerViewAdapter(List<Outpatient> items, OutPatientFragment fragment) {
        mValues = items;
        mFragment = fragment;
    }

    /**
     * Replaces the whole list and rebinds every row. There is no per-item diff, so an empty list
     * simply clears the view.
     */
    public void setOutPatient(List<Outpatient> dataSet) {
        mValues = dataSet;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.outpatient_removable_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        // A null age shows as blank text instead of the string "null".
        String age = holder.mItem.age != null ? String.valueOf(holder.mItem.age) : "";
        holder.mAgeView.setText(age);
        holder.mNameView.setText(holder.mItem.name);

        // The sex code is read as 1 for male and 2 for female. Null becomes 0 and, like any other
        // value such as 3, shows the empty string resource.
        int sex = holder.mItem.sex != null ? holder.mItem.sex : 0;
        if (sex == 1) {
            holder.mSexView.setText(R.string.male);
        }
        else if (sex == 2) {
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

        /**
         * Updated on every bind. The listeners are created once per holder in the constructor, so
         * they read this field when fired and always act on the row currently shown.
         */
        public Outpatient mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            view.setOnClickListener(v -> {
                mFragment.displayGlucoseDialogForOutpatient(mItem);
            });
            // The header names the patient. Item 1 removes the patient; item 2 has no listener and
            // only closes the menu.
            view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    menu.setHeaderTitle("移除门诊病人：" + mItem.name + "?");
                    MenuItem removeMenuItem = menu.add(Menu.NONE, 1, 1, "移除");
                    menu.add(Menu.NONE, 2, 2, "取消");
                    removeMenuItem.setOnMenuItemClickListener(menuItem -> {
                        mFragment.deleteOutPatient(mItem);
                        return true;
                    });
                }
            });

            mAgeView = view.findViewById(R.id.outpatient_age);
            mNameView = view.findViewById(R.id.outpatient_name);
            mSexView = view.findViewById(R.id.outpatient_sex);

            // Does the same as the context menu's remove item, with no confirmation step.
            final Button button = view.findViewById(R.id.outpatient_remove);
            button.setOnClickListener(v -> {
                mFragment.deleteOutPatient(mItem);
            });
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mNameView.getText() + "'";
        }
    }
}
