/*
 * Holds process-wide state and runs startup work for the app. onCreate starts crash reporting,
 * publishes the instance through sInstance, loads native libraries, registers notification
 * channels on Android O and later, and enlarges the cursor window size. The secure preferences and
 * the tracker library are built on first access and cached in public fields, so later calls reuse
 * them. The tracker library can only be replaced through setTrackerLibrary with the expected
 * caller name.
 */
package com.quavitec.privacy.application;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.database.CursorWindow;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.JSONResourceReader;
import com.quavitec.intelligent.privacy.sentinel.models.containers.SentinelAppDefinitions;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.SecuredSharedPreferences;
import com.quavitec.privacy.R;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.models.containers.TrackerLibrary;
import com.quavitec.privacy.services.RemoteTrackerDefinitionService;
import com.quavitec.privacy.utils.blanket.RedmorphUtils;
import com.quavitec.privacy.utils.blanket.StringUtils;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class UltimatePrivacyApplication extends Application {

    public SecuredSharedPreferences mSecurePreferences;

    public SentinelAppDefinitions mSentinelAppDefinitions;

    public TrackerLibrary mTrackerLibrary;

    public static UltimatePrivacyApplication sInstance;

    /**
     * Returns null until onCreate has run and assigned sInstance.
     */
    public static UltimatePrivacyApplication getInstance() {
        return sInstance;
    }

    public SecuredSharedPreferences getSecurePreferences() {
        // Created on first call and then cached. The check is not synchronized, so two threads
        // making the first call at the same time may each build an instance.
        if (mSecurePreferences == null)
            mSecurePreferences = new SecuredSharedPreferences(this, "SecureSharedPrefs", "RMSecuredPrefs", true);
        return mSecurePreferences;
    }

    public TrackerLibrary getTrackerLibrary() {
        // Loads only once. A copy named tracker_list.json in the app files directory takes
        // priority over the bundled raw resource.
        if (this.mTrackerLibrary == null) {
            File trackerListFile = new File(getApplicationContext().getFilesDir(), "tracker_list.json");
            Gson gson = new GsonBuilder().create();
            if (trackerListFile.exists()) {
                JSONResourceReader jsonResourceReader = new JSONResourceReader(trackerListFile);
                String json = jsonResourceReader.getJson();
                // A JSON parse failure is only logged and leaves the field null, so the bundled
                // resource below is tried next.
                try {
                    this.mTrackerLibrary = gson.fromJson(RMHelper.convertTrackerLibJsonToString(new JSONObject(json)), TrackerLibrary.class);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Reached when the file is absent or failed to parse. If this also fails, the method
            // returns null and the next call retries both sources.
            if (this.mTrackerLibrary == null) {
                JSONResourceReader jsonResourceReader = new JSONResourceReader(getResources(), R.raw.tracker_list);
                String json = jsonResourceReader.getJson();
                try {
                    this.mTrackerLibrary = gson.fromJson(RMHelper.convertTrackerLibJsonToString(new JSONObject(json)), TrackerLibrary.class);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return this.mTrackerLibrary;
    }

    /**
     * Accepts only a caller string equal, ignoring case, to the simple class name of
     * RemoteTrackerDefinitionService. Any other value throws IllegalStateException and leaves the
     * current library unchanged.
     */
    public void setTrackerLibrary(String caller, TrackerLibrary library) {
        // Validate Caller
        if (StringUtils.equalsIgnoreCase(caller, RemoteTrackerDefinitionService.class.getSimpleName()))
            this.mTrackerLibrary = library;
        else
            throw new IllegalStateException("Invalid caller");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        // Assigned after Crashlytics is initialised and before the later startup steps, so code
        // they run can already reach getInstance.
        sInstance = this;
        RedmorphUtils.loadRedMorphNativeLibraries();

        // Create the notification channels for the app
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) createNotificationChannels();

        changeCursorWindowSize();
    }

    private void changeCursorWindowSize() {
        //noinspection TryWithIdenticalCatches
        try {
            // Sets the private static sCursorWindowSize field through reflection; 20 * 1024 * 1024
            // gives 20,971,520 bytes. A missing field or denied access is printed, and startup
            // continues with the default size.
            Field field = CursorWindow.class.getDeclaredField("sCursorWindowSize");
            field.setAccessible(true);
            field.set(null, 20 * 1024 * 1024); //the 20MB is the new size

        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannels() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Without a manager, no channels are created and the method returns silently.
        if(notificationManager == null) return;

        NotificationChannel channelFrgd = new NotificationChannel(
                "foreground", getString(R.string.channel_foreground), NotificationManager.IMPORTANCE_MIN);
        // A null sound makes each channel silent. Notifications posted to these channels reference
        // them by the ids foreground, notify and access.
        channelFrgd.setSound(null, Notification.AUDIO_ATTRIBUTES_DEFAULT);
        notificationManager.createNotificationChannel(channelFrgd);

        NotificationChannel channelAlert = new NotificationChannel(
                "notify", getString(R.string.channel_notify), NotificationManager.IMPORTANCE_DEFAULT);
        channelAlert.setSound(null, Notification.AUDIO_ATTRIBUTES_DEFAULT);
        notificationManager.createNotificationChannel(channelAlert);

        NotificationChannel channelAccess = new NotificationChannel(
                "access", getString(R.string.channel_access), NotificationManager.IMPORTANCE_DEFAULT);
        channelAccess.setSound(null, Notification.AUDIO_ATTRIBUTES_DEFAULT);
        notificationManager.createNotificationChannel(channelAccess);
    }
}
