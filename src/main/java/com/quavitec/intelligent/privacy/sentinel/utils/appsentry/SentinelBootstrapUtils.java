/*
 * Scans installed apps, flags those on a downloaded malicious list or that pair the
 * draw-over-other-apps permission with task or usage-stats access, and records them as
 * suspicious-app rows plus control-center rules through ORMLite DAOs. A JSON settings blob in
 * secured preferences carries a timestamp that limits the scan to one successful run.
 * downloadSentinelAppDefinitions asks a remote portal for the current definitions version, then
 * either starts a download service for a newer set or queues the worker command named
 * bootStrapSuspiciousApps. Two deletion helpers remove all rules or suspicious rows for one
 * package. EventBus posts tell other components that rule lists or stats changed.
 */
package com.quavitec.intelligent.privacy.sentinel.utils.appsentry;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.quavitec.intelligent.privacy.sentinel.abstracts.ActivationPortalInterface;
import com.quavitec.intelligent.privacy.sentinel.enums.AppCategory;
import com.quavitec.intelligent.privacy.sentinel.enums.AppSentryDetectionEngines;
import com.quavitec.intelligent.privacy.sentinel.enums.Outcome;
import com.quavitec.intelligent.privacy.sentinel.enums.SentinelWorkerCommand;
import com.quavitec.intelligent.privacy.sentinel.enums.SuspiciousBehavior;
import com.quavitec.intelligent.privacy.sentinel.events.AdapterToFragmentEvent;
import com.quavitec.intelligent.privacy.sentinel.events.AdapterToServiceEvent;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppSentryDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.AppSentrySettings;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OverlayControlCenter;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.SuspiciousApp;
import com.quavitec.intelligent.privacy.sentinel.models.containers.SentinelAppDefinitions;
import com.quavitec.intelligent.privacy.sentinel.models.containers.TrafficControllerAttributes;
import com.quavitec.intelligent.privacy.sentinel.services.DownloadSentinelAppsDefinitionService;
import com.quavitec.intelligent.privacy.sentinel.utils.SentinelDefinitions;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.SecuredSharedPreferences;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class SentinelBootstrapUtils {

    public static final String TAG = "Sentry.DBUtils";

    /**
     * Returns at once when the stored settings already hold a positive suspected-app timestamp;
     * otherwise it clears the suspicious-app table and walks every installed package. A null
     * definitions argument turns off the malicious-list and blacklist checks, so only permission
     * pairs are flagged and new rules default to QUARANTINED.
     */
    public static void bootStrapSuspiciousApps(Context context, SentinelAppDefinitions sentinelAppDefinitions) {
        PackageManager packageManager = context.getPackageManager();
        // Only @Expose-annotated fields of AppSentrySettings are read from the stored JSON, and
        // the same Gson writes them back at the end, so both directions follow the same rules.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        SecuredSharedPreferences securedSharedPreferences = SentinelDefinitions.getInstance().getSecurePreferences(context);
        String strAppSentrySettings = securedSharedPreferences.getString("settings", "");

        AppSentrySettings appSentrySettings = new AppSentrySettings();
        // An empty or whitespace-only stored value keeps the newly constructed AppSentrySettings
        // instead of parsing.
        if (!TextUtils.isEmpty(strAppSentrySettings) && TextUtils.getTrimmedLength(strAppSentrySettings) > 0) {
            appSentrySettings = gson.fromJson(strAppSentrySettings, AppSentrySettings.class);
        }

        // Gson returns null for a JSON null value; this check lets that case scan instead of
        // failing, though the timestamp is then not saved at the end.
        if (appSentrySettings != null) {
            if (appSentrySettings.getSuspectedAppUpdateTimestamp() > 0) {
                return;
            }
        }

        // GET_PERMISSIONS is what fills requestedPermissions; packages that request none have it
        // null and are skipped below.
        List<PackageInfo> list = packageManager.getInstalledPackages(PackageManager.GET_PROVIDERS | PackageManager.GET_PERMISSIONS);
        try {

            Dao<SuspiciousApp, Integer> suspiciousAppDao = AppSentryDatabaseHelper.getHelper(context).getSuspiciousAppDao();
            Dao<OverlayControlCenter, Integer> overlayControlCenterDao = AppSentryDatabaseHelper.getHelper(context).getOverlayControlCenterDao();

            // Suspicious apps are rebuilt from scratch, so clear any previous entries
            DeleteBuilder<SuspiciousApp, Integer> deleteBuilder = suspiciousAppDao.deleteBuilder();
            // Matches every row whose id is greater than zero.
            deleteBuilder.where().gt("id", 0);
            int status = deleteBuilder.delete();


            for (PackageInfo packageInfo : list) {

                // Skips entries without requested permissions and this app itself; a null package
                // name passes the self check and goes on.
                if (packageInfo != null && packageInfo.requestedPermissions != null
                        && (packageInfo.packageName == null || !packageInfo.packageName.equals(context.getPackageName()))) {

                    boolean isMaliciousApp = sentinelAppDefinitions != null && sentinelAppDefinitions.getMaliciousApps() != null
                            && sentinelAppDefinitions.getMaliciousApps().contains(packageInfo.packageName);

                    boolean hasSystemAlertPermission;
                    boolean hasGetTaskPermission;
                    boolean hasUsageStatPermission;

                    List<String> permissions = Arrays.asList(packageInfo.requestedPermissions);
                    hasSystemAlertPermission = permissions.contains(Manifest.permission.SYSTEM_ALERT_WINDOW);
                    hasGetTaskPermission = permissions.contains(Manifest.permission.GET_TASKS);
                    hasUsageStatPermission = permissions.contains(Manifest.permission.PACKAGE_USAGE_STATS);

                    // A task or usage-stats permission only counts when SYSTEM_ALERT_WINDOW is
                    // also requested: an app asking for PACKAGE_USAGE_STATS alone ends with both
                    // flags false and is not recorded unless it is on the malicious list.
                    hasGetTaskPermission = hasSystemAlertPermission && hasGetTaskPermission;
                    hasUsageStatPermission = hasSystemAlertPermission && hasUsageStatPermission;

                    SuspiciousApp suspiciousApp = new SuspiciousApp();
                    suspiciousApp.setPackageName(packageInfo.packageName);
                    String appName = packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();
                    suspiciousApp.setAppName(appName);

                    // Any existing control-center rule for the package, under any outcome, marks
                    // it as handled before, so the branches below never create a second rule for
                    // it.
                    List<OverlayControlCenter> createdBehaviors = overlayControlCenterDao.queryBuilder()
                            .where().eq("packageName", packageInfo.packageName).and()
                            .in("outcome", Outcome.allOutcomes()).query();
                    long existingBehaviorCount = createdBehaviors.size();

                    boolean isSystemApp = SentinelUtils.isSystem(packageInfo.packageName, context);
                    Calendar calendar = Calendar.getInstance();

                    // Malicious-list matches take precedence over the permission checks; for a
                    // package that already has rules only system apps are revisited, and a
                    // non-system app keeps its rules unchanged.
                    if (isMaliciousApp) {
                        if (existingBehaviorCount > 0) {
                            if (isSystemApp) {
                                // Only a rule still ALLOWED, in the SYSTEM category, of a known
                                // engine type and not last updated by the user qualifies, so user
                                // decisions are not overridden; just the first match is escalated.
                                List<OverlayControlCenter> controlCenterList = overlayControlCenterDao.queryBuilder().
                                        where().eq("packageName", packageInfo.packageName).and().
                                        in("overlayType", AppSentryDetectionEngines.getAllEngines()).
                                        and().ne("updatedBy", "user").and().eq("appCategory", AppCategory.SYSTEM).and().in("outcome", Outcome.ALLOWED).query();
                                if (controlCenterList.size() > 0) {
                                    OverlayControlCenter controlCenter = controlCenterList.get(0);
                                    controlCenter.setUpdatedBy("system");
                                    controlCenter.setUpdatedDate(calendar.getTime());
                                    controlCenter.setOverlayType(AppSentryDetectionEngines.MARKED_MALICIOUS);
                                    controlCenter.setOutcome(Outcome.BLOCKED);
                                    overlayControlCenterDao.update(controlCenter);
                                }
                            }
                        } else {
                            // A package with no prior rules gets both a suspicious-app row and a
                            // BLOCKED MARKED_MALICIOUS rule created by the system.
                            suspiciousApp.setSuspiciousBehavior(SuspiciousBehavior.FOUND_IN_MALICIOUS_LIST);
                            suspiciousAppDao.createIfNotExists(suspiciousApp);

                            OverlayControlCenter controlCenter = new OverlayControlCenter();
                            controlCenter.setApplicationName(appName);
                            controlCenter.setPackageName(packageInfo.packageName);
                            controlCenter.setOverlayType(AppSentryDetectionEngines.MARKED_MALICIOUS);
                            controlCenter.setOutcome(Outcome.BLOCKED);
                            controlCenter.setCreatedBy("system");
                            controlCenter.setCreatedDate(calendar.getTime());
                            AppCategory category = AppCategory.NON_SYSTEM;
                            if (isSystemApp) {
                                category = AppCategory.SYSTEM;
                            }
                            controlCenter.setAppCategory(category);
                            overlayControlCenterDao.create(controlCenter);
                            AdapterToFragmentEvent adapterToFragmentEvent = new AdapterToFragmentEvent("csAppPackageAddedOrRemovedEvent");
                            // Posted once per new rule, so a scan that adds several apps sends
                            // several events.
                            EventBus.getDefault().post(adapterToFragmentEvent);

                        }
                    } else if (hasUsageStatPermission || hasGetTaskPermission) {
                        // When both pairs are present, usage stats wins: an app requesting
                        // SYSTEM_ALERT_WINDOW, PACKAGE_USAGE_STATS and GET_TASKS is recorded as
                        // DRAW_OVER_OTHER_APPS_WITH_USAGE_STATS.
                        if (hasUsageStatPermission) {
                            suspiciousApp.setSuspiciousBehavior(SuspiciousBehavior.DRAW_OVER_OTHER_APPS_WITH_USAGE_STATS);
                        } else if (hasGetTaskPermission) {
                            suspiciousApp.setSuspiciousBehavior(SuspiciousBehavior.DRAW_OVER_OTHER_APPS_WITH_GET_TASKS);
                        }

                        // For a package that already has rules, only a system app on the blacklist
                        // is escalated, with the same ALLOWED-system-rule filter as the malicious
                        // branch; the suspicious-app row built above is not stored in this case.
                        if (existingBehaviorCount > 0) {
                            if (isSystemApp) {
                                boolean isBlackListApp = sentinelAppDefinitions != null && sentinelAppDefinitions.getBlacklistApps().contains(packageInfo.packageName);
                                if (isBlackListApp) {
                                    List<OverlayControlCenter> controlCenterList = overlayControlCenterDao.queryBuilder().
                                            where().eq("packageName", packageInfo.packageName).and().
                                            in("overlayType", AppSentryDetectionEngines.getAllEngines()).
                                            and().ne("updatedBy", "user").and().eq("appCategory", AppCategory.SYSTEM).and().in("outcome", Outcome.ALLOWED).query();
                                    if (controlCenterList.size() > 0) {
                                        OverlayControlCenter controlCenter = controlCenterList.get(0);
                                        controlCenter.setUpdatedBy("system");
                                        controlCenter.setUpdatedDate(calendar.getTime());
                                        controlCenter.setOverlayType(AppSentryDetectionEngines.MARKED_MALICIOUS);
                                        controlCenter.setOutcome(Outcome.BLOCKED);
                                        overlayControlCenterDao.update(controlCenter);
                                    }
                                }
                            }
                        } else {
                            suspiciousAppDao.createIfNotExists(suspiciousApp);

                            OverlayControlCenter controlCenter = new OverlayControlCenter();
                            controlCenter.setApplicationName(appName);
                            controlCenter.setPackageName(packageInfo.packageName);
                            controlCenter.setOverlayType(AppSentryDetectionEngines.SYSTEM_ALERT_WINDOW);

                            // Blacklisted apps are BLOCKED whatever their category; otherwise
                            // system apps are ALLOWED and non-system apps QUARANTINED, as are all
                            // apps when no definitions were supplied.
                            if (sentinelAppDefinitions != null) {
                                if (isSystemApp) {
                                    if (sentinelAppDefinitions.getBlacklistApps().contains(packageInfo.packageName)) {
                                        controlCenter.setOutcome(Outcome.BLOCKED);
                                    } else {
                                        controlCenter.setOutcome(Outcome.ALLOWED);
                                    }
                                } else {
                                    if (sentinelAppDefinitions.getBlacklistApps().contains(packageInfo.packageName)) {
                                        controlCenter.setOutcome(Outcome.BLOCKED);
                                    } else {
                                        controlCenter.setOutcome(Outcome.QUARANTINED);
                                    }
                                }
                            } else {
                                controlCenter.setOutcome(Outcome.QUARANTINED);
                            }
                            controlCenter.setCreatedBy("system");
                            controlCenter.setCreatedDate(calendar.getTime());
                            AppCategory category = AppCategory.NON_SYSTEM;
                            if (isSystemApp) {
                                category = AppCategory.SYSTEM;
                            }
                            controlCenter.setAppCategory(category);
                            overlayControlCenterDao.create(controlCenter);
                            AdapterToFragmentEvent adapterToFragmentEvent = new AdapterToFragmentEvent("csAppPackageAddedOrRemovedEvent");
                            EventBus.getDefault().post(adapterToFragmentEvent);
                        }
                    }
                }
            }

            // Reached only when the loop finished without an SQLException, so a failed scan leaves
            // the timestamp unset and the next call scans again; once saved, the early return
            // above blocks later scans.
            if (appSentrySettings != null) {
                appSentrySettings.setSuspectedAppUpdateTimestamp(System.currentTimeMillis());
                securedSharedPreferences.edit().putString("settings", gson.toJson(appSentrySettings)).apply();
            }


        } catch (SQLException ex) {
        }
        // Posted after every scan attempt, including one that threw SQLException, but not after
        // the early return.
        AdapterToServiceEvent adapterToServiceEvent = new AdapterToServiceEvent("updateSentinelStats", "");
        EventBus.getDefault().post(adapterToServiceEvent);
    }


    /**
     * Removes every control-center rule for the package regardless of outcome or author, then
     * notifies fragment subscribers; a failing delete throws before the event is posted.
     */
    public static void deleteSentryRuleFromControlCenter(Dao<OverlayControlCenter, Integer> overlayControlCenterDao, String packageName) throws SQLException {
        DeleteBuilder<OverlayControlCenter, Integer> deleteBuilder = overlayControlCenterDao.deleteBuilder();
        deleteBuilder.where().eq("packageName", packageName);
        overlayControlCenterDao.delete(deleteBuilder.prepare());
        AdapterToFragmentEvent adapterToFragmentEvent = new AdapterToFragmentEvent("csAppPackageAddedOrRemovedEvent");
        EventBus.getDefault().post(adapterToFragmentEvent);
    }


    /**
     * Removes all suspicious-app rows for the package; unlike rule deletion, it posts no event.
     */
    public static void deleteSuspiciousBehavior(Dao<SuspiciousApp, Integer> suspiciousAppDao, String packageName) throws SQLException {
        DeleteBuilder<SuspiciousApp, Integer> deleteBuilder = suspiciousAppDao.deleteBuilder();
        deleteBuilder.where().eq("packageName", packageName);
        suspiciousAppDao.delete(deleteBuilder.prepare());
        String msg = "Suspicious App " + packageName + " has been removed";
    }

    /**
     * The anonymous AsyncTask and its Retrofit callback hold mContext until the request finishes.
     */
    @SuppressLint("StaticFieldLeak")
    public static void downloadSentinelAppDefinitions(final Context mContext) {

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            public String doInBackground(Void... params) {
                // The serial lookup runs off the main thread; its result becomes the device id
                // sent with the request.
                return SentinelHelper.getDeviceSerialNumber(mContext);
            }

            @Override
            public void onPostExecute(String uniqueDeviceId) {
                // onPostExecute runs on the main thread; enqueue makes the HTTP call asynchronous,
                // and Retrofit on Android delivers the callback on the main thread.
                TimeZone tz = TimeZone.getDefault();
                String timeZoneId = tz.getID(); // e.g: Asia/Kolkata
                Retrofit.Builder builder = new Retrofit.Builder().baseUrl("https://accounts.sentinel-portal.example/prod_api/").addConverterFactory(GsonConverterFactory.create());
                Retrofit trafficApiBuilder = builder.build();
                ActivationPortalInterface activationPortalInterface = trafficApiBuilder.create(ActivationPortalInterface.class);
                // The request carries a definitions identifier, the device id, a fixed version
                // string, a null argument and the device time zone ID.
                Call<TrafficControllerAttributes> trafficControllerAttributesCall = activationPortalInterface.getTrafficControllerAttributeForType("com.sentinel.apps.definition.identifier", uniqueDeviceId, "1.1.2", null, timeZoneId);
                trafficControllerAttributesCall.enqueue(new Callback<TrafficControllerAttributes>() {
                    @Override
                    public void onResponse(@NonNull Call<TrafficControllerAttributes> call, @NonNull Response<TrafficControllerAttributes> response) {

                        TrafficControllerAttributes trafficControllerAttributes = response.body();
                        // A null body, as Retrofit gives for a non-2xx response, or a body lacking
                        // tracker URL or version leads to no action.
                        if (trafficControllerAttributes != null && trafficControllerAttributes.getTrackerUrl() != null
                                && trafficControllerAttributes.getTrackerVersion() != null) {
                            SentinelAppDefinitions sentinelAppDefinitions = SentinelDefinitions.getInstance().getSentinelAppDefinitions(mContext);

                            // A download starts only when stored definitions exist and their
                            // attribute version differs from the server's tracker version; missing
                            // definitions or a matching version queue the bootstrap command
                            // instead. For example stored A against server B starts
                            // DownloadSentinelAppsDefinitionService with the tracker URL.
                            if (sentinelAppDefinitions != null && sentinelAppDefinitions.getVersionInfo() != null
                                    && !sentinelAppDefinitions.getVersionInfo().getAttributeVersion().equals(trafficControllerAttributes.getTrackerVersion())) {
                                Intent mServiceIntent = new Intent(mContext, DownloadSentinelAppsDefinitionService.class);
                                mServiceIntent.putExtra("sentinelDefinitionUrl", trafficControllerAttributes.getTrackerUrl());
                                mContext.startService(mServiceIntent);
                            } else {
                                SentinelHelper.runJobOnWorker(SentinelWorkerCommand.bootStrapSuspiciousApps, mContext);
                            }

                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<TrafficControllerAttributes> call, @NonNull Throwable t) {
                    }
                });
            }
        };

        // AsyncTask.execute must be called from the main thread and runs tasks on AsyncTask's
        // serial executor.
        task.execute();
    }

}
