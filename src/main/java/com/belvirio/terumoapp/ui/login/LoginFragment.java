/*
 * Runs the login screen as two chained requests. A tap on the login button checks that both fields
 * are filled, disables the button and sends the credentials. A successful login saves the returned
 * login info and the credentials, then uses the access token to request organization
 * authorization. That second success saves the organization and its token and tells the hosting
 * activity that login is finished. Each failure path shows a toast and enables the button again,
 * and the callbacks do nothing once the fragment is no longer added.
 */
package com.belvirio.terumoapp.ui.login;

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

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.belvirio.terumoapp.MainActivity;
import com.belvirio.terumoapp.R;
import com.belvirio.terumoapp.datamodel.ErrorData;
import com.belvirio.terumoapp.datamodel.LoginRequest;
import com.belvirio.terumoapp.datamodel.LoginResponse;
import com.belvirio.terumoapp.datamodel.OrgAuthRequest;
import com.belvirio.terumoapp.datamodel.OrgAuthResponse;
import com.belvirio.terumoapp.service.PreferenceService;
import com.belvirio.terumoapp.service.ServiceBuilder;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginFragment extends Fragment {

    /**
     * Log tag used for both request errors and network errors in the callbacks below.
     */
    private static final String TAG = "Login";

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    private Button mLoginButton;

    private EditText mIdEditText;
    private EditText mPasswordEditText;

    /**
     * Checks trimmed values only, so an id or password made only of spaces counts as empty and the
     * tap is ignored without any message.
     */
    private boolean inputsValid() {

        String id = mIdEditText.getText().toString().trim();
        String password = mPasswordEditText.getText().toString().trim();

        return !TextUtils.isEmpty(id) && !TextUtils.isEmpty(password);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_login, container, false);

        // The version label is built from a fixed string, not read from the installed package.
        final TextView versionTextView = root.findViewById(R.id.version_textView);
        String versionName = "2.0";
        versionTextView.setText("版本号：" + versionName);

        mIdEditText = root.findViewById(R.id.id_editText);
        mPasswordEditText = root.findViewById(R.id.password_editText);

        // Only index 0, the saved id, is put back into the form, so the password field always
        // starts empty.
        String[] savedIDAndPassword =
                PreferenceService.loadUserIdAndPassword(requireContext());
        if (!TextUtils.isEmpty(savedIDAndPassword[0])) {
            mIdEditText.setText(savedIDAndPassword[0]);
        }

        mLoginButton = root.findViewById(R.id.login_button);

        mLoginButton.setOnClickListener(v -> {
            if (!inputsValid()) {
                return;
            }

            // Blocks repeat taps while the login and organization requests run. Each error and
            // failure callback enables it again, and so does a successful organization step.
            mLoginButton.setClickable(false);
            String userId = mIdEditText.getText().toString().trim();
            // Unlike the check in inputsValid, the password is not trimmed here, so " abc " is
            // sent and saved with its spaces.
            String password = mPasswordEditText.getText().toString();
            LoginRequest loginRequest = new LoginRequest();
            loginRequest.username = userId;
            loginRequest.password = password;

            Call<LoginResponse> call = ServiceBuilder.getTerumoService().login(loginRequest);
            call.enqueue(new Callback<LoginResponse>() {
                @Override
                public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                    // Nothing is left to update once the page has been left or recreated.
                    if (!isAdded()) {
                        return;
                    }
                    if (response.isSuccessful()) {
                        LoginResponse loginResponse = response.body();
                        // The login info is stored because OutPatientFragment later reads the
                        // access token from preferences, not from this callback.
                        PreferenceService.saveLoginInfo(requireContext(), loginResponse);
                        PreferenceService.saveUserIdAndPassword(requireContext(), userId, password);
                        // Starts the second step and leaves the button disabled until that request
                        // ends.
                        orgAuth(loginResponse.token.accessToken);
                    } else {
                        // An empty string stays if the error body cannot be read, which leads to
                        // the generic fallback message.
                        String error = "";
                        try {
                            error = response.errorBody().string();
                        } catch (IOException ex) {
                        }
                        Log.e(TAG, "Request error :: " + error);
                        String errMsg = "未知错误。";
                        if (!TextUtils.isEmpty(error)) {
                            try {
                                // The error body is parsed as JSON for its message. Malformed JSON
                                // is caught and the generic message is kept.
                                ErrorData errorData = new Gson().fromJson(error, ErrorData.class);
                                errMsg = errorData.message;
                            } catch (JsonSyntaxException e) {
                            }
                        }
                        Toast.makeText(requireContext(), errMsg, Toast.LENGTH_LONG).show();
                        mLoginButton.setClickable(true);
                    }
                }

                @Override
                public void onFailure(Call<LoginResponse> call, Throwable t) {
                    if (!isAdded()) {
                        return;
                    }
                    Log.e(TAG, "Newtwork error :: " + t.getLocalizedMessage());
                    Toast.makeText(requireContext(), R.string.network_issue, Toast.LENGTH_LONG).show();
                    mLoginButton.setClickable(true);
                }
            });
        });
        return root;
    }

    /**
     * Sends an empty OrgAuthRequest, authorized by the login access token as a Bearer header. It
     * is only called from the login success callback.
     */
    private void orgAuth(String token) {

        Call<OrgAuthResponse> call = ServiceBuilder.getTerumoService().orgAuth("Bearer " + token, new OrgAuthRequest());
        call.enqueue(new Callback<OrgAuthResponse>() {
            @Override
            public void onResponse(Call<OrgAuthResponse> call, Response<OrgAuthResponse> response) {
                // Nothing is left to update once the page has been left or recreated.
                if (!isAdded()) {
                    return;
                }

                if (response.isSuccessful()) {
                    OrgAuthResponse orgAuthResponse = response.body();
                    // Saves the member's organization and the separate organization token.
                    // OutPatientFragment sends that token together with the access token on each
                    // request.
                    PreferenceService.saveOrganizationInfo(requireContext(),
                            orgAuthResponse.member.organization);

                    PreferenceService.saveOrgToken(requireContext(), orgAuthResponse.token);

                    mLoginButton.setClickable(true);
                    // The cast assumes the host is MainActivity; any other activity type would
                    // make it throw ClassCastException.
                    MainActivity mainActivity = (MainActivity) getActivity();
                    if (mainActivity!= null){
                        mainActivity.loginFinish();
                    }
                    else {
                        Toast.makeText(requireContext(), "MainActivity is null", Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Error handling mirrors the login step: read the raw body, try to parse an
                    // ErrorData message, otherwise show the generic text.
                    String error = "";
                    try {
                        error = response.errorBody().string();
                    } catch (IOException ex) {
                    }
                    Log.e(TAG, "Request error :: " + error);
                    String errMsg = "未知错误。";
                    if (!TextUtils.isEmpty(error)) {
                        try {
                            ErrorData errorData = new Gson().fromJson(error, ErrorData.class);
                            errMsg = errorData.message;
                        } catch (JsonSyntaxException e) {
                        }
                    }
                    Toast.makeText(requireContext(), errMsg, Toast.LENGTH_LONG).show();
                    mLoginButton.setClickable(true);
                }
            }

            @Override
            public void onFailure(Call<OrgAuthResponse> call, Throwable t) {
                if (!isAdded()) {
                    return;
                }
                Log.e(TAG, "Newtwork error :: " + t.getLocalizedMessage());
                Toast.makeText(requireContext(), R.string.network_issue, Toast.LENGTH_LONG).show();
                mLoginButton.setClickable(true);
            }
        });
    }
}
