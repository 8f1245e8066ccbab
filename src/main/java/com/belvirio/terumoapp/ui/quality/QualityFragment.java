/*
 * Runs a quality-control check. The user fills in paper and liquid batch numbers and L and H
 * ranges, then picks which reading to capture, and blood glucose readings from the shared
 * MainViewModel fill that slot in one Quality object. Saved settings from PreferenceService
 * prefill the form in onViewCreated, and saveQuality stores them again before sending the Quality
 * to the service. mReadWhichValue links the buttons to the observer. Readings are shown divided by
 * 18, and typed ranges are multiplied by 18 before sending.
 */
package com.belvirio.terumoapp.ui.quality;

import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.belvirio.terumo.BloodGlucoseMeter.BloodGlucose;
import com.belvirio.terumoapp.MainActivity;
import com.belvirio.terumoapp.MainViewModel;
import com.belvirio.terumoapp.R;
import com.belvirio.terumoapp.datamodel.Quality;
import com.belvirio.terumoapp.service.PreferenceService;
import com.belvirio.terumoapp.service.ServiceBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class QualityFragment extends Fragment {
    private final static String TAG = "QualityFragment";
    /**
     * Values for mReadWhichValue. Its starting value 0 means no slot is chosen, and incoming
     * readings are then dropped.
     */
    final static int READ_L_VALUE = 1;
    final static int READ_H_VALUE = 2;

    private MainViewModel mMainViewModel;
    private EditText mPaperBatchNumberEditText;
    private EditText mLiquidBatchNumberEditText;
    private EditText mLRangeLowEditText;
    private EditText mLRangeHighEditText;
    private EditText mHRangeLowEditText;
    private EditText mHRangeHighEditText;
    private TextView mLValueTextView;
    private TextView mHValueTextView;
    private int mReadWhichValue = 0;
    /**
     * Collects the L and H readings, their date and the ranges. It is sent as the single element
     * of the posted list.
     */
    private Quality mQuality;

    public static QualityFragment newInstance() {
        return new QualityFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_quality, container, false);

        mPaperBatchNumberEditText = view.findViewById(R.id.paper_batch_serial_editText);
        mLiquidBatchNumberEditText = view.findViewById(R.id.liquid_batch_serial_editText);
        mLRangeLowEditText = view.findViewById(R.id.l_range_low_editText);
        mLRangeHighEditText = view.findViewById(R.id.l_range_high_editText);
        mHRangeLowEditText = view.findViewById(R.id.h_range_low_editText);
        mHRangeHighEditText = view.findViewById(R.id.h_range_high_editText);
        mLValueTextView = view.findViewById(R.id.l_value_textView);
        mHValueTextView = view.findViewById(R.id.h_value_textView);

        Button readLValueButton = view.findViewById(R.id.read_l_value_button);
        Button readHValueButton = view.findViewById(R.id.read_h_value_button);
        Button confirmButton = view.findViewById(R.id.quality_confirm_button);
        Button cancelButton = view.findViewById(R.id.quality_cancel_button);

        // The chosen slot stays in effect after a reading, so each later reading overwrites the
        // same value until the other button is pressed.
        readLValueButton.setOnClickListener((v) -> {
            highlightLValueTextView();
            mReadWhichValue = READ_L_VALUE;
        });

        readHValueButton.setOnClickListener((v) -> {
            highlightHValueTextView();
            mReadWhichValue = READ_H_VALUE;
        });

        confirmButton.setOnClickListener((v) -> saveQuality());

        // Leaves the page without saving anything.
        cancelButton.setOnClickListener((v) -> {
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                activity.switchToPatientListPage();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A fresh Quality is made each time the view is created, so readings from an earlier view
        // are not carried over.
        mQuality = new Quality();

        QualityConfiguration configuration = PreferenceService.loadQuality(requireContext());
        // When no configuration is returned, the fields keep their layout defaults.
        if(configuration != null) {
            mPaperBatchNumberEditText.setText(configuration.paperBatchNumber);
            mLiquidBatchNumberEditText.setText(configuration.liquidBatchNumber);
            // A point as the decimal separator in every locale, as saveQuality parses it.
            mLRangeLowEditText.setText(String.format(Locale.US,"%.1f",configuration.lRangeLow));
            mLRangeHighEditText.setText(String.format(Locale.US,"%.1f",configuration.lRangeHigh));
            mHRangeLowEditText.setText(String.format(Locale.US,"%.1f",configuration.hRangeLow));
            mHRangeHighEditText.setText(String.format(Locale.US,"%.1f",configuration.hRangeHigh));
        }

        FragmentActivity activity = requireActivity();
        Application application = activity.getApplication();
        ViewModelProvider.AndroidViewModelFactory applicationFactory = ViewModelProvider.AndroidViewModelFactory.getInstance(application);
        mMainViewModel = new ViewModelProvider(activity, applicationFactory).get(MainViewModel.class);

        // LiveData hands its current value to a newly active observer, but while mReadWhichValue
        // is still 0 that value is ignored. L and H share one date field, so the later of the two
        // readings sets it.
        mMainViewModel.getBloodGlucose().observe(getViewLifecycleOwner(), bgInfo -> {
            if(null == bgInfo) {
                return;
            }

            final BloodGlucose bg = bgInfo.bg;
            if(bg == null) {
                return;
            }

            if(mReadWhichValue == READ_L_VALUE) {
                mQuality.lValue = bg.value;
                mQuality.date = bg.date;
                // Example: a reading of 108 shows as 108 / 18.0 = 6.0.
                String text = String.format(Locale.getDefault(), "%.1f", mQuality.lValue / 18.0);
                mLValueTextView.setText("L值: " + text);
            } else if (mReadWhichValue == READ_H_VALUE) {
                mQuality.hValue = bg.value;
                mQuality.date = bg.date;
                String text = String.format(Locale.getDefault(), "%.1f", mQuality.hValue / 18.0);
                mHValueTextView.setText("H值: " + text);
            }
        });
    }

    /**
     * Only one of the two value views is highlighted at a time, marking the slot the next reading
     * will fill.
     */
    private void highlightLValueTextView() {
        mLValueTextView.setBackgroundColor(getResources().getColor(R.color.green_700));
        mHValueTextView.setBackgroundColor(getResources().getColor(R.color.transparent));
    }

    private void highlightHValueTextView() {
        mHValueTextView.setBackgroundColor(getResources().getColor(R.color.green_700));
        mLValueTextView.setBackgroundColor(getResources().getColor(R.color.transparent));
    }

    /**
     * Checks only that all six fields are non-blank after trimming. Whether the four range fields
     * hold numbers is left to the parse in saveQuality.
     */
    private boolean isInputValid() {
        String paperSerialStr = mPaperBatchNumberEditText.getText().toString().trim();
        String liquidSerialStr = mLiquidBatchNumberEditText.getText().toString().trim();
        String lRangeLowStr = mLRangeLowEditText.getText().toString().trim();
        String lRangeHighStr = mLRangeHighEditText.getText().toString().trim();
        String hRangeLowStr = mHRangeLowEditText.getText().toString().trim();
        String hRangeHighStr = mHRangeHighEditText.getText().toString().trim();

        return !TextUtils.isEmpty(paperSerialStr) && !TextUtils.isEmpty(liquidSerialStr) &&
                !TextUtils.isEmpty(lRangeLowStr) && !TextUtils.isEmpty(lRangeHighStr) &&
                !TextUtils.isEmpty(hRangeHighStr) && !TextUtils.isEmpty(hRangeLowStr);
    }

    /**
     * The steps run in order: field check, numeric parse, save settings, range conversion, reading
     * check, then send. Each failing step shows a toast and returns.
     */
    private void saveQuality() {
        if(!isInputValid()) {
            Toast.makeText(getContext(), "未填写完整全部数据，不可保存", Toast.LENGTH_LONG).show();
            return;
        }

        QualityConfiguration configuration = new QualityConfiguration();

        configuration.paperBatchNumber = mPaperBatchNumberEditText.getText().toString().trim();
        configuration.liquidBatchNumber = mLiquidBatchNumberEditText.getText().toString().trim();
        // Text such as "abc" or "." passes isInputValid but fails here, and the same message is
        // shown.
        try {
            configuration.lRangeLow = Double.parseDouble(mLRangeLowEditText.getText().toString().trim());
            configuration.lRangeHigh = Double.parseDouble(mLRangeHighEditText.getText().toString().trim());
            configuration.hRangeLow = Double.parseDouble(mHRangeLowEditText.getText().toString().trim());
            configuration.hRangeHigh = Double.parseDouble(mHRangeHighEditText.getText().toString().trim());
        } catch (NumberFormatException e) {
            Toast.makeText(getContext(), "未填写完整全部数据，不可保存", Toast.LENGTH_LONG).show();
            return;
        }

        // The settings are stored before the readings are checked, so they persist even when the
        // save stops at the missing-reading check below.
        PreferenceService.saveQuality(requireContext(), configuration);

        mQuality.paperBatchNumber = configuration.paperBatchNumber;
        mQuality.liquidBatchNumber = configuration.liquidBatchNumber;
        // The cast truncates: a low bound of 6.1 becomes 6.1 * 18.0 = 109.8, which is sent as 109.
        mQuality.lRangeLow = (int)(configuration.lRangeLow * 18.0);
        mQuality.lRangeHigh = (int)(configuration.lRangeHigh * 18.0);
        mQuality.hRangeLow = (int)(configuration.hRangeLow * 18.0);
        mQuality.hRangeHigh = (int)(configuration.hRangeHigh * 18.0);

        // Both readings are required. 0 is taken as not read, and only the observer above assigns
        // these fields.
        if(mQuality.lValue == 0 || mQuality.hValue == 0) {
            Toast.makeText(getContext(), "L值或H值没有正常读取", Toast.LENGTH_LONG).show();
            return;
        }

        List<Quality> qualityList = new ArrayList<>();
        qualityList.add(mQuality);
        // The access token gets a "Bearer " prefix, and orgToken is passed as loaded.
        String accessToken = "Bearer " + PreferenceService.loadLoginInfo(getContext().getApplicationContext()).token.accessToken;
        String orgToken = PreferenceService.loadOrgToken(requireContext());
        // enqueue runs the request asynchronously, and Retrofit delivers the callbacks on
        // Android's main thread. When the server rejects the request or the call fails, the
        // Quality is stored through mMainViewModel.insertQuality instead.
        ServiceBuilder.getTerumoService().postQuality(accessToken, orgToken, qualityList).enqueue(new Callback<List<Quality>>() {
            @Override
            public void onResponse(Call<List<Quality>> call, Response<List<Quality>> response) {
                if (response.isSuccessful()) {
                    Log.e(TAG, "Successful");
                } else {
                    Log.e(TAG, "Request error :: " + response.errorBody());
                    mMainViewModel.insertQuality(mQuality);
                }
            }

            @Override
            public void onFailure(Call<List<Quality>> call, Throwable t) {
                mMainViewModel.insertQuality(mQuality);
            }
        });

        // Navigation happens right after enqueuing, without waiting for the response.
        MainActivity activity = (MainActivity)getActivity();
        if(activity != null) {
            activity.switchToPatientListPage();
        }
    }
}
