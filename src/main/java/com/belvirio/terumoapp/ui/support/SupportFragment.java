package com.belvirio.terumoapp.ui.support;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.belvirio.terumoapp.R;

/**
 * Static help page telling the user whom to contact when something goes wrong. The text comes
 * from the layout, so nothing is looked up or bound here.
 */
public class SupportFragment extends Fragment {

    public static SupportFragment newInstance() {
        return new SupportFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_support, container, false);
    }
}
