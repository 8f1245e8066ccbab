/*
 * Shows the list of outpatients for the stored organization. The list is loaded on every resume
 * and on every swipe to refresh, using the login info and organization token saved at login. Each
 * response record is turned into an Outpatient and the list is handed to the adapter. The adapter
 * calls back here to open a patient's glucose dialog or to delete a patient. A successful delete
 * triggers a fresh load instead of editing the list in place, and if login info or the token is
 * missing, a toast asks the user to log out and retry.
 */
package com.belvirio.terumoapp.ui.outpatientlist;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belvirio.terumoapp.MainActivity;
import com.belvirio.terumoapp.R;
import com.belvirio.terumoapp.datamodel.EmptyResponse;
import com.belvirio.terumoapp.datamodel.LoginResponse;
import com.belvirio.terumoapp.datamodel.Outpatient;
import com.belvirio.terumoapp.datamodel.OutpatientResponse;
import com.belvirio.terumoapp.service.PreferenceService;
import com.belvirio.terumoapp.service.ServiceBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A fragment representing a list of Items.
 */
public class OutPatientFragment extends Fragment {

    /**
     * Created in onCreateView, which runs before onResume, so it is set by the time the first
     * refresh uses it.
     */
    private MyOutPatientRecyclerViewAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    public OutPatientFragment() {

    }

    public static OutPatientFragment newInstance() {
        return new OutPatientFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Set the adapter
        View view = inflater.inflate(R.layout.fragment_out_patient_list, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.list);
        Context context = view.getContext();
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The list starts empty until the first response arrives.
        List<Outpatient> dataset = new ArrayList<>();

        adapter = new MyOutPatientRecyclerViewAdapter(dataset, this);
        recyclerView.setAdapter(adapter);

        swipeRefreshLayout = view.findViewById(R.id.swipeContainer);
        // A pull to refresh runs the same load as onResume.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            refreshOutpatientList();
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        requireActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume means that returning from another screen shows current server
        // data.
        refreshOutpatientList();
    }

    private void refreshOutpatientList() {
        // Also shows the spinner for automatic loads, not only for pulls.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(true);
        }
        LoginResponse loginResponse = PreferenceService.loadLoginInfo(requireContext());
        String orgToken = PreferenceService.loadOrgToken(requireContext());
        if (loginResponse != null && orgToken != null) {
            String accessToken = loginResponse.token.accessToken;
            // Each call sends two credentials: the login access token as Bearer, plus the
            // organization token.
            Call<List<OutpatientResponse>> call = ServiceBuilder.getTerumoService().listOutpatient("Bearer " + accessToken, orgToken);
            call.enqueue(new Callback<List<OutpatientResponse>>() {
                @Override
                public void onResponse(Call<List<OutpatientResponse>> call, Response<List<OutpatientResponse>> response) {
                    if (response.isSuccessful()) {
                        List<OutpatientResponse> outpatientResponses = response.body();
                        // A null body leaves the current list unchanged.
                        if (outpatientResponses != null) {
                            List<Outpatient> outPatientList = new ArrayList<>();
                            for (OutpatientResponse outpatientResponse : outpatientResponses) {
                                Outpatient outpatient = new Outpatient();
                                // id takes the patient id, while outpatientId takes the outpatient
                                // record id; deleting uses the latter.
                                outpatient.id = outpatientResponse.patient.id;
                                outpatient.outpatientId = outpatientResponse.id;
                                // bed is set only when the patient has one, otherwise it keeps the
                                // default value.
                                if (outpatientResponse.patient.bed != null) {
                                    outpatient.bed = outpatientResponse.patient.bed.number;
                                }

                                outpatient.sex = outpatientResponse.patient.sex;
                                outpatient.age = outpatientResponse.patient.age;
                                outpatient.name = outpatientResponse.patient.name;
                                // Inserting at index 0 reverses the server order, so [A, B, C] is
                                // shown as C, B, A.
                                outPatientList.add(0, outpatient);
                            }
                            adapter.setOutPatient(outPatientList);
                        }
                    } else {
                        // The raw error body is shown as the toast, or an empty toast if the body
                        // cannot be read.
                        String errStr = "";
                        try {
                            errStr = response.errorBody().string();
                        } catch (IOException ex) {
                        }
                        // getContext returns null once the fragment is detached; the toast is then
                        // skipped.
                        Context context = getContext();
                        if (context != null) {
                            Toast.makeText(context, errStr, Toast.LENGTH_LONG).show();
                        }
                    }
                    // The spinner stops after both the success path and the error path.
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }

                @Override
                public void onFailure(Call<List<OutpatientResponse>> call, Throwable t) {
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    Context context = getContext();
                    if (context != null) {
                        Toast.makeText(context, "获取门诊病人失败，请检查网络重试。", Toast.LENGTH_LONG).show();
                    }
                }
            });

        } else {
            Toast.makeText(requireContext(), "无法获取登录信息，请登出重试。", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Forwards the chosen patient to MainActivity and does nothing when the fragment has no
     * activity.
     */
    public void displayGlucoseDialogForOutpatient(Outpatient p) {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.startGlucoseDialogForOutpatient(p);
        }
    }

    // Remove outpatient
    void deleteOutPatient(Outpatient p) {
        // Needs the same stored login info and organization token as refreshOutpatientList.
        LoginResponse loginResponse = PreferenceService.loadLoginInfo(requireContext());
        String orgToken = PreferenceService.loadOrgToken(requireContext());
        if (loginResponse != null && orgToken != null) {
            String accessToken = loginResponse.token.accessToken;
            // Shown before the request is sent, because the row stays visible until the next
            // reload.
            Toast.makeText(requireContext(), "正在移除病人" + p.name + "，请稍候。", Toast.LENGTH_LONG).show();
            // The outpatient record id, not the patient id, is sent as text.
            Call<EmptyResponse> call = ServiceBuilder.getTerumoService().deleteOutpatient(String.valueOf(p.outpatientId), "Bearer " + accessToken, orgToken);
            call.enqueue(new Callback<EmptyResponse>() {
                @Override
                public void onResponse(Call<EmptyResponse> call, Response<EmptyResponse> response) {
                    if (response.isSuccessful()) {
                        // The list is refreshed only while this page is still attached.
                        if (getContext() != null) {
                            refreshOutpatientList();
                        }
                    } else {

                        Context context = getContext();
                        if (context != null ) {
                            Toast.makeText(context, "移除门诊病人（" + p.name + "）失败，请稍候重试。", Toast.LENGTH_LONG).show();
                        }
                    }
                }

                @Override
                public void onFailure(Call<EmptyResponse> call, Throwable t) {
                    Context context = getContext();
                    if (context != null) {
                        Toast.makeText(context, "网络错误。移除门诊病人（" + p.name + "）失败，请稍候重试。", Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            Toast.makeText(requireContext(), "无法获取登录信息，请登出重试。", Toast.LENGTH_LONG).show();
        }
    }
}
