/*
 * Runs one backend or maintenance job per WorkManager request, chosen from the commandKey input
 * string. Two jobs enqueue the same Retrofit request for traffic-controller attributes, sending
 * the tracker definition version, a device identifier and the time zone, and act on the answer in
 * a callback after doWork has already returned success. The attributes job stores activation
 * parameters, downgrades a freemium or expired-trial device to standard protection and can start a
 * tracker-definition download. The automatic-updates job runs that download check without
 * consulting the user preference. The application's secure preferences are the state these steps
 * share.
 */
package com.quavitec.privacy.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.quavitec.intelligent.privacy.sentinel.abstracts.ActivationPortalInterface;
import com.quavitec.intelligent.privacy.sentinel.enums.DevicePhase;
import com.quavitec.intelligent.privacy.sentinel.enums.TrialStatus;
import com.quavitec.intelligent.privacy.sentinel.models.containers.TrafficControllerAttributes;
import com.quavitec.intelligent.privacy.sentinel.services.SentinelService;
import com.quavitec.intelligent.privacy.sentinel.utils.appsentry.SentinelBootstrapUtils;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.SecuredSharedPreferences;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.enums.FirewallWorkerCommand;
import com.quavitec.privacy.events.ServiceToFragmentEvent;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.models.blocker.Version;
import com.quavitec.privacy.models.containers.TrackerLibrary;
import com.quavitec.privacy.receivers.RMHouseHoldingReceiver;

import java.io.File;
import java.util.Map;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class FirewallWorker extends Worker {

    public FirewallWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Starts RemoteTrackerDefinitionService with the backend's tracker URL when tracker_list.json
     * is absent from the files directory or Version.compareTo ranks the stored version below the
     * backend's; the stored version defaults to 2.0.4.
     */
    private void automaticTrackerDefinitionUpdate(TrafficControllerAttributes attributes,
                                                  Context mContext) {
        SecuredSharedPreferences sp = UltimatePrivacyApplication.getInstance().getSecurePreferences();
        File trackerDefinitionListFile = new File(getApplicationContext().getFilesDir(), "tracker_list.json");
        String currentTrackerVersion = sp.getString("TrackerDefinitionVersion", "2.0.4");
        if (!trackerDefinitionListFile.exists() ||
                (currentTrackerVersion != null && new Version(currentTrackerVersion).compareTo(new Version(attributes.getTrackerVersion())) < 0)
        ) {
            Intent intent = new Intent(mContext, RemoteTrackerDefinitionService.class);
            intent.putExtra("trackerUrl", attributes.getTrackerUrl());
            mContext.startService(intent);
        }
    }

    private void downloadSentinelAppDefinitions() {
        SentinelBootstrapUtils.downloadSentinelAppDefinitions(getApplicationContext());
    }

    /**
     * Builds a Retrofit client with a Gson converter on each run, so the JSON response maps to
     * TrafficControllerAttributes.
     */
    private void getLatestAttributesFromBackend(Context mContext) {
        UltimatePrivacyApplication instance = UltimatePrivacyApplication.getInstance();
        final SecuredSharedPreferences sp = instance.getSecurePreferences();
        TrackerLibrary trackerLibrary = instance.getTrackerLibrary();
        Retrofit retrofit = new Retrofit.Builder().baseUrl("https://accounts.example/prod_api/")
                .addConverterFactory(GsonConverterFactory.create()).build();
        String timeZone = TimeZone.getDefault().getID();

        // A loaded tracker library supplies its subscription's setting version; otherwise the
        // stored version, defaulting to 2.0.4, is sent.
        String currentTrackerVersion = trackerLibrary == null
                ? sp.getString("TrackerDefinitionVersion", "2.0.4")
                : trackerLibrary.subscription.rmSettingVersion;

        ActivationPortalInterface activationPortalInterface = retrofit.create(ActivationPortalInterface.class);
        Call<TrafficControllerAttributes> call = activationPortalInterface.getTrafficControllerAttributeForType(
                "com.quavitec.intelligent.privacy.quantum.flare",
                RMHelper.getUniqueIdentifier(mContext),
                "1.1.2",
                currentTrackerVersion,
                timeZone);
        // Retrofit delivers this callback on the Android main thread by default and after doWork
        // has returned, so the worker result does not reflect whether the request succeeded.
        call.enqueue(new Callback<TrafficControllerAttributes>() {
            @Override
            public void onResponse(@NonNull Call<TrafficControllerAttributes> call, @NonNull Response<TrafficControllerAttributes> response) {
                TrafficControllerAttributes attributes = response.body();
                // Retrofit returns a null body for error responses as well as empty ones, and both
                // leave every preference unchanged.
                if (attributes == null) {
                    return;
                }
                // Activation parameters are saved first, so the checkTrialExpiredShowPopUp event
                // is posted after they are stored.
                RMHelper.setDeviceActivationParameters(mContext, attributes, sp);
                ServiceToFragmentEvent thisEvent = new ServiceToFragmentEvent("checkTrialExpiredShowPopUp");

                EventBus.getDefault().post(thisEvent);
                // Freemium device or expired trial: fall back to standard protection
                DevicePhase devicePhase = attributes.getDevicePhase();
                // Trial status is matched by comparing its string form with EXPIRED while ignoring
                // case.
                if ((devicePhase != null && devicePhase.equals(DevicePhase.FREEMIUM)) ||
                        (attributes.getTrialStatus() != null && TrialStatus.EXPIRED.toString().equalsIgnoreCase(attributes.getTrialStatus().toString()))) {
                    sp.edit().putBoolean("removeCustomURL", true).apply();
                    sp.edit().remove("isTrialPeriodActivated").apply();
                    sp.edit().putBoolean("isTrialPeriodExpired", true).apply();
                    // The backend's last status update time is stored as the expiry time.
                    sp.edit().putLong("trialPeriodExpiredDate", attributes.getStatusLastUpdated()).apply();
                    // turn off global internet blocking
                    turnOffGlobalBlockInternet(mContext, sp);
                    sp.edit().putString("PROTECTION_LEVEL", "STANDARD").apply();
                    sp.edit().putBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", false).apply();
                    if (sp.contains("CUSTOM_URL_AVAILABLE")) {
                        sp.edit().remove("CUSTOM_URL_AVAILABLE").apply();
                    }
                    // The key is removed and then set, so its stored value ends as true.
                    sp.edit().remove("clearCacheIsCompleted").apply();
                    sp.edit().putBoolean("clearCacheIsCompleted", true).apply();
                    // The database writes run on a separate background-priority thread, away from
                    // the main-thread callback.
                    new Thread(() -> {
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                        DatabaseHelper.getInstance(mContext).setStandardProtectionGlobal(true);
                        DatabaseHelper.getInstance(mContext).clearAccess(true);
                    }).start();
                    BlockerService.reload("clear cache", mContext, RMHouseHoldingReceiver.class.getSimpleName() + " 1264");

                    // Stops the sentinel service and records it as disabled in the preferences.
                    SentinelService.forceStopSentinelService(mContext, "RMHouseHoldingReceiver");
                    sp.edit().putBoolean("sentinelEnabled", false).apply();
                }

                // For activations whose source reads PLAYSTORE_INDIA, ignoring case, the
                // auto-renewal flag is stored under the key AtuoRenewal.
                if (attributes.getActivationSource() != null && "PLAYSTORE_INDIA".equalsIgnoreCase(attributes.getActivationSource().toString())) {
                    sp.edit().putBoolean("AtuoRenewal", attributes.isAutoRenewalEnabled()).apply();
                }

                // Tracker definitions are refreshed here only when RemoteTrackerUpdatePreference
                // is true; it defaults to false.
                if (sp.getBoolean("RemoteTrackerUpdatePreference", false)) {
                    automaticTrackerDefinitionUpdate(attributes, mContext);
                }
            }

            @Override
            public void onFailure(@NonNull Call<TrafficControllerAttributes> call, @NonNull Throwable t) {
                // Failures are only logged: the worker has already succeeded and preferences stay
                // unchanged.
                t.printStackTrace();
            }
        });
    }

    /**
     * Sends the same request as getLatestAttributesFromBackend but acts only on responses carrying
     * an APK version code. It then runs the tracker definition check before storing activation
     * parameters, and it changes no trial or protection settings.
     */
    private void triggerAutomaticUpdates(Context mContext) {
        UltimatePrivacyApplication instance = UltimatePrivacyApplication.getInstance();
        final SecuredSharedPreferences sp = instance.getSecurePreferences();
        TrackerLibrary trackerLibrary = instance.getTrackerLibrary();
        Retrofit retrofit = new Retrofit.Builder().baseUrl("https://accounts.example/prod_api/")
                .addConverterFactory(GsonConverterFactory.create()).build();

        String currentTrackerVersion = trackerLibrary == null
                ? sp.getString("TrackerDefinitionVersion", "2.0.4")
                : trackerLibrary.subscription.rmSettingVersion;
        String timeZone = TimeZone.getDefault().getID();

        ActivationPortalInterface activationPortalInterface = retrofit.create(ActivationPortalInterface.class);
        Call<TrafficControllerAttributes> call = activationPortalInterface.getTrafficControllerAttributeForType(
                "com.quavitec.intelligent.privacy.quantum.flare",
                RMHelper.getUniqueIdentifier(mContext),
                "1.1.2",
                currentTrackerVersion,
                timeZone);
        call.enqueue(new Callback<TrafficControllerAttributes>() {
            @Override
            public void onResponse(@NonNull Call<TrafficControllerAttributes> call, @NonNull Response<TrafficControllerAttributes> response) {
                TrafficControllerAttributes attributes = response.body();
                if (attributes == null || attributes.getApkVersionCode() == null) {
                    return;
                }

                automaticTrackerDefinitionUpdate(attributes, mContext);
                RMHelper.setDeviceActivationParameters(mContext, attributes, sp);
            }

            @Override
            public void onFailure(@NonNull Call<TrafficControllerAttributes> call, @NonNull Throwable t) {
                t.printStackTrace();
            }
        });

    }

    /**
     * GLOBAL_BLOCK_INTERNET is cleared at once on the calling thread, while the per-app keys and
     * four named preference files are cleared on a new thread that the caller does not wait for.
     */
    private void turnOffGlobalBlockInternet(Context context, SharedPreferences preferences) {
        preferences.edit().putBoolean("GLOBAL_BLOCK_INTERNET", false).apply();
        new Thread(() -> {
            // Removes every key that contains APP_BLOCK_INTERNET_ anywhere in its name, with one
            // apply per key.
            for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
                if (entry.getKey().contains("APP_BLOCK_INTERNET_")) {
                    preferences.edit().remove(entry.getKey()).apply();
                }
            }
            // The wifi, other, screen_wifi and screen_other preference files are emptied key by
            // key, whatever the key names are.
            SharedPreferences wifiPreferences = context.getSharedPreferences("wifi", Context.MODE_PRIVATE);
            for (Map.Entry<String, ?> entry : wifiPreferences.getAll().entrySet()) {
                wifiPreferences.edit().remove(entry.getKey()).apply();
            }
            SharedPreferences otherPreferences = context.getSharedPreferences("other", Context.MODE_PRIVATE);
            for (Map.Entry<String, ?> entry : otherPreferences.getAll().entrySet()) {
                otherPreferences.edit().remove(entry.getKey()).apply();
            }
            SharedPreferences screenWifiPreferences = context.getSharedPreferences("screen_wifi", Context.MODE_PRIVATE);
            for (Map.Entry<String, ?> entry : screenWifiPreferences.getAll().entrySet()) {
                screenWifiPreferences.edit().remove(entry.getKey()).apply();
            }
            SharedPreferences screenOtherPreferences = context.getSharedPreferences("screen_other", Context.MODE_PRIVATE);
            for (Map.Entry<String, ?> entry : screenOtherPreferences.getAll().entrySet()) {
                screenOtherPreferences.edit().remove(entry.getKey()).apply();
            }
        }).start();
    }

    /**
     * Returns failure only when the command lookup gives null. Any other command returns success
     * as soon as its work is started, because the network jobs complete later in callbacks.
     */
    @Override
    @NonNull
    public ListenableWorker.Result doWork() {
        FirewallWorkerCommand command = FirewallWorkerCommand.findByLabel(getInputData().getString("commandKey"));
        if (command != null) {
            switch (command) {
                case getLatestAttributesFromBackend:
                    getLatestAttributesFromBackend(getApplicationContext());
                    break;
                case downloadSentinelAppDefinitions:
                    downloadSentinelAppDefinitions();
                    break;
                case triggerAutomaticUpdates:
                    triggerAutomaticUpdates(getApplicationContext());
                    break;
                case updatePayloadInfoToDatabase:
                    RMHelper.updatePayloadInfoToDatabase(getApplicationContext());
                    break;
            }
            return Result.success();
        }

        return Result.failure();
    }
}
