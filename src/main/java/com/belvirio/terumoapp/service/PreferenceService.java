/*
 * Keeps the app's session and settings in one private SharedPreferences file. The login response,
 * the organization and the quality configuration are stored as Gson JSON strings, and the org
 * token and user id as plain strings. Every save uses apply(), which updates the in-memory values
 * at once and writes to disk in the background, so a load straight after a save already sees the
 * new value. Loaders turn a missing or empty entry into null, which SyncWorker checks before it
 * makes any request.
 */
package com.belvirio.terumoapp.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.belvirio.terumoapp.datamodel.LoginResponse;
import com.belvirio.terumoapp.datamodel.Organization;
import com.belvirio.terumoapp.ui.quality.QualityConfiguration;

public class PreferenceService {

    /**
     * Renaming this file id would leave all values saved under the old file unreadable.
     */
    private static final String PREFERENCE_FILE_ID = "com.belvirio.terumoapp.preference";

    /**
     * Each key names one stored entry; changing a key makes the value saved under the old key
     * invisible to the loaders.
     */
    private static final String LOGIN_INFO_KEY = "login_info_key";
    private static final String ORG_TOKEN_KEY = "org_token_key";
    private static final String ORGANIZATION_KEY = "organization_key";
    private static final String QUALITY_KEY = "quality_config";
    private static final String USER_ID_KEY = "user_id";
    private static final String PASSWORD_KEY = "password";

    /**
     * Gson writes a null argument as the text "null", and reading that back yields null, so saving
     * null behaves like clearing.
     */
    public static void saveLoginInfo(Context context, LoginResponse loginInfo) {
        Gson gson = new Gson();
        String json = gson.toJson(loginInfo);

        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_FILE_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(LOGIN_INFO_KEY, json);
        editor.apply();
    }

    public static LoginResponse loadLoginInfo(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_FILE_ID, Context.MODE_PRIVATE);
        String loginInfoJson = preferences.getString(LOGIN_INFO_KEY, "");

        // Both the missing-key default "" and an explicitly stored empty string end up as null
        // here.
        if (TextUtils.isEmpty(loginInfoJson)) {
            return null;
        }

        Gson gson = new Gson();
        return gson.fromJson(loginInfoJson, LoginResponse.class);
    }

    public static void clearLoginInfo(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_FILE_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(LOGIN_INFO_KEY);
        // The org token goes together with the login, so sync stays stopped until a new login and
        // a new org token are both saved.
        editor.remove(ORG_TOKEN_KEY);
        editor.apply();
    }

    public static void saveOrgToken(Context context, String orgToken) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_FILE_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(ORG_TOKEN_KEY, orgToken);
        editor.apply();
    }

    public static String loadOrgToken(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_FILE_ID, Context.MODE_PRIVATE);
        String orgToken = preferences.getString(ORG_TOKEN_KEY, "");
        // An empty token is reported as null, so callers only need a null check.
        return TextUtils.isEmpty(orgToken) ? null : orgToken;
    }

    public static void saveOrganizationInfo(Context context, Organization org) {
        Gson gson = new Gson();
        String json = gson.toJson(org);

        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_FILE_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(ORGANIZATION_KEY, json);
        editor.apply();
    }

    public static Organization loadOrganization(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_FILE_ID, Context.MODE_PRIVATE);
        String orgInfoJson = preferences.getString(ORGANIZATION_KEY, "");

        // Without a stored organization this returns null rather than an empty Organization.
        if (TextUtils.isEmpty(orgInfoJson)) {
            return null;
        }

        Gson gson = new Gson();
        return gson.fromJson(orgInfoJson, Organization.class);
    }

    public static void saveQuality(Context context, QualityConfiguration qualityConfig) {
        Gson gson = new Gson();
        String json = gson.toJson(qualityConfig);

        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_FILE_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(QUALITY_KEY, json);
        editor.apply();
    }

    public static QualityConfiguration loadQuality(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_FILE_ID, Context.MODE_PRIVATE);
        String qualityConfigJson = preferences.getString(QUALITY_KEY, "");

        if (TextUtils.isEmpty(qualityConfigJson)) {
            return null;
        }

        Gson gson = new Gson();
        return gson.fromJson(qualityConfigJson, QualityConfiguration.class);
    }

    /**
     * Only the quality entry is removed; login, token and organization stay.
     */
    public static void clearQuality(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_FILE_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(QUALITY_KEY);
        editor.apply();
    }

    public static void saveUserIdAndPassword(Context context, String userId, String password) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_FILE_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Android treats putString with null as remove, so a null user id later loads as "".
        editor.putString(USER_ID_KEY, userId);
        // The password is not kept on the device; one stored by an earlier version is dropped.
        editor.remove(PASSWORD_KEY);
        editor.apply();
    }

    /**
     * Returns two elements: index 0 is the user id and index 1 is the password, each "" when
     * absent. Because saveUserIdAndPassword removes the password key, index 1 is "" after any save
     * through it.
     */
    public static String[] loadUserIdAndPassword(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_FILE_ID, Context.MODE_PRIVATE);
        String userId = preferences.getString(USER_ID_KEY, "");
        String password = preferences.getString(PASSWORD_KEY, "");
        return new String[] {userId, password};
    }

}
