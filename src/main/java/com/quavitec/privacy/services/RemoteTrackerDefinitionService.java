/*
 * Downloads a tracker definition list from the URL in the intent's "trackerUrl" extra, using a
 * one-off Volley queue. On success the raw JSON is saved as tracker_list.json in the app files
 * directory. A converted form is parsed with Gson into a TrackerLibrary, which is handed to the
 * application, its version and the download time are stored in secure preferences, and the object
 * is posted on EventBus. onHandleIntent returns as soon as the request is queued; the rest happens
 * in the Volley callbacks.
 */
package com.quavitec.privacy.services;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.SecuredSharedPreferences;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.models.containers.TrackerLibrary;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteTrackerDefinitionService extends IntentService {

    public static final String TAG = "RemoteTracker.Service";

    public RemoteTrackerDefinitionService() {
        super("DownloadTrackerDefinitionService");
    }

    public RemoteTrackerDefinitionService(String name) {
        super(name);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        final String trackerUrl = intent.getStringExtra("trackerUrl");

        final Context context = getApplicationContext();
        final SecuredSharedPreferences prefs = UltimatePrivacyApplication.getInstance().getSecurePreferences();

        // A new queue for each intent; both callbacks stop it once the single request has
        // finished.
        final RequestQueue requestQueue = Volley.newRequestQueue(context);
        // Volley delivers these callbacks on the main thread, not on the IntentService worker
        // thread.
        StringRequest stringRequest = new StringRequest(Request.Method.GET,trackerUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                requestQueue.stop();
                try
                {
                    // Parse trackerList received
                    JSONObject jsonRootObject = new JSONObject(response);
                    // Gson parses this converted string further down, while the file stores the
                    // raw response.
                    String fileInStringFormat = RMHelper.convertTrackerLibJsonToString(jsonRootObject);

                    // Create or Replace File
                    File file = new File(context.getFilesDir(), "tracker_list.json");
                    try {
                        // Deleting first makes the write fully replace the old content.
                        if(file.exists()) { file.delete(); }    // delete file if exits
                        file.createNewFile();                   // create new file to be created

                        FileOutputStream fOut = new FileOutputStream(file);
                        OutputStreamWriter streamWriter = new OutputStreamWriter( fOut );
                        try {
                            streamWriter.write(response);
                        } finally {
                            streamWriter.close();
                        }
                        fOut.flush();
                        fOut.close();

                        Gson gson = new GsonBuilder().create();
                        // Gson returns null for an empty input. That skips the application update,
                        // preferences and event, even though the file has already been replaced.
                        TrackerLibrary trackerLibrary = gson.fromJson(fileInStringFormat, TrackerLibrary.class);

                        // Set trackerLibrary Object
                        if(trackerLibrary != null) {
                            UltimatePrivacyApplication application = (UltimatePrivacyApplication) getApplication();
                            application.setTrackerLibrary(RemoteTrackerDefinitionService.class.getSimpleName(), trackerLibrary);

                            // current time fetch
                            Calendar c = Calendar.getInstance();
                            // The stored timestamp uses a 24-hour clock in the "yyyy-MM-dd
                            // HH:mm:ss" pattern.
                            @SuppressLint("SimpleDateFormat") SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                            String formattedTime = df.format(c.getTime());

                            // store in shared preferences
                            prefs.edit().remove("TrackerDefinitionVersion").apply();
                            prefs.edit().putString("TrackerDefinitionVersion", trackerLibrary.subscription.rmSettingVersion).apply();
                            prefs.edit().putString("RemoteTrackerLastUpdateDate", formattedTime).apply();

                            // post the data object for update view
                            trackerLibrary.message = "RemoteTrackerDownloadIsSuccessful";
                            EventBus.getDefault().post(trackerLibrary);
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or HTTP error only the stack trace is printed; the file, library
                // and preferences stay unchanged.
                requestQueue.stop();
                error.printStackTrace();
            }
        });

        requestQueue.add(stringRequest);
    }
}
