/*
 * Builds, once per process, the Retrofit client for the backend API. The client serializes request
 * bodies with a Gson that drops local id fields and fixes the date format. It logs each call
 * through OkHttp at basic level and targets a base URL read from a system property. Callers such
 * as SyncWorker share the one instance returned by the getter.
 */
package com.belvirio.terumoapp.service;

import android.util.Log;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServiceBuilder {

    private static String TAG = "Service";

    /**
     * volatile makes the fully built client visible to other threads after the unlocked null
     * check.
     */
    private static volatile TerumoService terumoService;

    /**
     * Read once when the class loads, so setting the property later does not move an existing
     * client.
     */
    public static final String BASE_URL = getBaseUrl();

    public static TerumoService getTerumoService() {
        if (terumoService == null) {

            synchronized (ServiceBuilder.class) {

                // The second check inside the lock stops two threads that both saw null from
                // building two clients.
                if (terumoService == null) {

                    ExclusionStrategy strategy = new NetworkExclusionStrategy();

                    // In the date pattern, Z writes the zone offset without a colon, such as
                    // +0000.
                    Gson gson = new GsonBuilder()
                            .addSerializationExclusionStrategy(strategy)
                            .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                            .create();


                    HttpLoggingInterceptor logging = new HttpLoggingInterceptor(
                            message -> Log.i("TerumoNetwork", message)
                    );
                    // BASIC logs only the request line and the response code, size and time, not
                    // headers or bodies.
                    logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
                    OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
                    httpClient.addInterceptor(logging);

                    terumoService = new Retrofit.Builder()
                            .baseUrl(BASE_URL)
                            .addConverterFactory(GsonConverterFactory.create(gson))
                            .client(httpClient.build())
                            .build()
                            .create(TerumoService.class);
                }
            }
        }

        return terumoService;
    }

    // The setting terumo.base_url points the app at another server; the hospital's is the default.
    private static String getBaseUrl() {
        return System.getProperty("terumo.base_url", "https://glucose-api.example/");
    }

    // Local database ids are not sent to the server
    private static class NetworkExclusionStrategy implements ExclusionStrategy {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            // The match is by field name alone, in any serialized class, and the strategy applies
            // only to serialization, so responses carrying these fields still parse.
            return f.getName().equals("qualityId") || f.getName().equals("glucoseId");
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }

}
