/*
 * Static utilities for the app. They decrypt Base64 text with a fixed AES key and IV, load icons
 * into image views with Glide, and schedule a nightly alarm broadcast. They also enqueue one-off
 * WorkManager jobs named by a command and read usage statistics to find the foreground or recently
 * used apps. The usage methods chain together: getForegroundAppFromUsageStats tries getRecentAppsQ
 * first on Android 10 and later. getRecentAppsQ uses isCheckForegroundUsingUsageStatsEnabled as
 * its gate and getAppName to drop packages reported as "System". The only shared state is the
 * constant key and IV specs.
 */
package com.quavitec.intelligent.privacy.sentinel.helpers.resource;

import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.quavitec.intelligent.privacy.sentinel.R;
import com.quavitec.intelligent.privacy.sentinel.enums.SentinelWorkerCommand;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.RecentApp;
import com.quavitec.intelligent.privacy.sentinel.receivers.SentinelHouseHoldingReceiver;
import com.quavitec.intelligent.privacy.sentinel.services.SentinelWorker;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.RedMorphBase64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SentinelHelper {
    public static final String TAG = "RMHelper";

    public static final String ALGORITHM = "AES";
    public static final String AES_CBC_NO_PADDING = "AES/CBC/NoPadding";
    public static final byte[] keyValue =
            new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};

    public static final byte[] ivValue =
            new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};

    /**
     * Both specs are built once when the class loads and reused by every decrypt call.
     */
    public static final IvParameterSpec ivspec = new IvParameterSpec(ivValue);
    public static final SecretKeySpec keyspec = new SecretKeySpec(keyValue, ALGORITHM);

    /**
     * Decodes the input with RedMorphBase64, decrypts it with AES in CBC mode without padding, and
     * reads the bytes as UTF-8. Without padding, the decoded length must be a multiple of 16
     * bytes, otherwise doFinal throws IllegalBlockSizeException. Any caught failure leaves the
     * result empty.
     */
    public static String decrypt(String inpureReturn) {
        String decrypt = "";
        try {
            // A new Cipher for each call keeps concurrent callers from sharing one stateful Cipher
            // object.
            Cipher cipher = Cipher.getInstance(AES_CBC_NO_PADDING);
            cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
            byte[] decrypted = cipher.doFinal(RedMorphBase64.decode(inpureReturn));
            decrypt = new String(decrypted, "UTF-8");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException |
                InvalidKeyException | IllegalBlockSizeException | UnsupportedEncodingException | BadPaddingException e) {
            e.printStackTrace();
        }
        // Collapses each run of whitespace to one space without trimming, so "ab\n\n  c   "
        // becomes "ab c "; an empty result after a failure stays empty.
        decrypt = decrypt.replaceAll("\\s+", " ");
        return decrypt;
    }

    /**
     * A null drawable loads the default system icon resource and also shows it as the placeholder.
     * Any other drawable is loaded and also shown as its own placeholder while the request
     * completes.
     */
    public static void setImageDrawableUsingGlide(Context context, Drawable drawable,
                                                  ImageView requestedImage) {
        if (drawable == null) {
            RequestOptions requestOptions = new RequestOptions()
                    .placeholder(R.drawable.ic_system_def)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE);

            Glide.with(context)
                    .load(R.drawable.ic_system_def)
                    .apply(requestOptions)
                    .into(requestedImage);
        } else {
            RequestBuilder<Drawable> requestBuilder =
                    Glide.with(context)
                            .load(drawable);

            // Both callbacks return false, meaning not handled, so Glide goes on to set the result
            // or the error on the target as usual.
            RequestListener<Drawable> requestListener = new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                            Target<Drawable> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                               DataSource dataSource, boolean isFirstResource) {
                    return false;
                }
            };

            requestBuilder.listener(requestListener);

            // DiskCacheStrategy.RESOURCE caches the decoded, transformed image rather than the
            // source data.
            RequestOptions requestOptions = new RequestOptions()
                    .placeholder(drawable)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE);
            requestBuilder.apply(requestOptions).into(requestedImage);
        }
    }

    /**
     * Sets a one-shot exact wake-up alarm that broadcasts to SentinelHouseHoldingReceiver at
     * 23:59:59 on the current day, in the device time zone, keeping the current milliseconds. A
     * call made after that moment sets a time already past, so the alarm fires at once. Because
     * the request code and intent stay the same and FLAG_UPDATE_CURRENT is used, repeated calls
     * reuse one PendingIntent, and each call replaces the earlier alarm.
     */
    public static void scheduleSentinelHouseHolding(Context context) {
        Intent sentinelHouseHoldingIntent = new Intent(context, SentinelHouseHoldingReceiver.class);
        sentinelHouseHoldingIntent.setAction("com.quavitec.privacy.HOUSE_HOLDING");
        // The request code is parsed from a string resource; a value that is not numeric makes
        // Integer.valueOf throw NumberFormatException.
        PendingIntent sentinelHouseHoldingPendingIntent =
                PendingIntent.getBroadcast(context, Integer.valueOf(context.getString(R.string.sentinel_house_holding_request_code)),
                        sentinelHouseHoldingIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final Calendar atNightMidnight = Calendar.getInstance();
        atNightMidnight.set(Calendar.HOUR_OF_DAY, 23);
        atNightMidnight.set(Calendar.MINUTE, 59);
        atNightMidnight.set(Calendar.SECOND, 59);

        // will be triggered even in DOZE mode with setExactAndAllowWhileIdle()
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atNightMidnight.getTimeInMillis(),
                sentinelHouseHoldingPendingIntent);
    }

    /**
     * Stores the command's toString under "commandKey" in the input data of a one-time
     * SentinelWorker request and enqueues it. Each call adds a separate request, and repeated
     * commands are not merged.
     */
    public static void runJobOnWorker(SentinelWorkerCommand command, Context context) {
        WorkRequest.Builder<OneTimeWorkRequest.Builder, OneTimeWorkRequest> workRequestBuilder
                = new OneTimeWorkRequest.Builder(SentinelWorker.class);
        Data.Builder data = new Data.Builder();
        WorkRequest workRequest;

        data.putString("commandKey", command.toString());
        workRequestBuilder.setInputData(data.build());
        workRequest = workRequestBuilder.build();
        WorkManager.getInstance(context).enqueue((OneTimeWorkRequest) workRequest);
    }

    /**
     * Checks the usage-stats op for this app's own uid and package, and only MODE_ALLOWED counts
     * as granted. MODE_DEFAULT or a failed lookup of the app's own package both give false.
     */
    public static boolean isUsageStatsPermissionEnabled(Context context) {
        boolean granted = false;
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService
                    (Context.APP_OPS_SERVICE);
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    applicationInfo.uid, applicationInfo.packageName);
            granted = (mode == AppOpsManager.MODE_ALLOWED);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return granted;
    }

    /**
     * Tests access by querying stats with interval 0 (INTERVAL_DAILY) from time 0 to now: a
     * non-empty list means usage data is readable. A missing service gives false.
     */
    public static boolean isCheckForegroundUsingUsageStatsEnabled(Context context) {
        boolean stats;
        UsageStatsManager usageStatsManager =
                (UsageStatsManager) context.getSystemService("usagestats");
        if (usageStatsManager == null)
            return false;
        List<UsageStats> queryUsageStats = usageStatsManager.queryUsageStats(0, 0,
                System.currentTimeMillis());
        stats = queryUsageStats != null && !queryUsageStats.isEmpty();
        return stats;
    }

    /**
     * On Android 10 and later, returns the first package from getRecentAppsQ. If that list is
     * empty, or on older versions, it falls back to daily stats from the last 1,000,000 ms (about
     * 16.7 minutes) and picks the entry with the greatest last-used time. It returns null when
     * access is denied or no stats come back.
     */
    public static String getForegroundAppFromUsageStats(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            List<RecentApp> recentAppList = getRecentAppsQ(context);
            if (recentAppList != null && recentAppList.size() > 0) {
                return recentAppList.get(0).getPackageName();
            }
        }

        if (isCheckForegroundUsingUsageStatsEnabled(context)) {
            UsageStatsManager usage =
                    (UsageStatsManager) context.getSystemService("usagestats");

            if (usage == null)
                return null;

            long timeNow = System.currentTimeMillis();
            List<UsageStats> stats = usage.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,
                    timeNow - (1000 * 1000), timeNow);
            if (stats != null && stats.size() > 0) {
                SortedMap<Long, UsageStats> runningTask = new TreeMap<>();
                for (UsageStats usageStats : stats) {
                    // Keyed by last-used time, so when two entries share a timestamp the later one
                    // in the list overwrites the earlier; lastKey then gives the most recent
                    // timestamp.
                    runningTask.put(usageStats.getLastTimeUsed(), usageStats);
                }
                if (!runningTask.isEmpty()) {
                    UsageStats recentUsageStat =
                            runningTask.get(runningTask.lastKey());
                    return recentUsageStat != null ? recentUsageStat.getPackageName() : null;
                }
            }
        } else {
            return null;
        }
        return null;
    }

    /**
     * Returns the advertising ID from getAdvertisingId rather than any hardware serial, or an
     * empty string when it cannot be fetched.
     */
    public static String getDeviceSerialNumber(Context context) {

            return getAdvertisingId(context);

    }

    /**
     * getAdvertisingIdInfo blocks on a Play services call and must not run on the main thread. Any
     * of the three caught failures leaves adInfo null and yields an empty string.
     */
    public static String getAdvertisingId(Context context) {
        AdvertisingIdClient.Info adInfo = null;
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        }
        return adInfo != null ? adInfo.getId() : "";
    }

    /**
     * Gathers packages from daily stats covering the last 60,000 ms. It skips this app and
     * anything getAppName reports as "System", then sorts the rest and keeps at most ten. It
     * returns null when the service is missing, but an empty list when usage access is denied.
     */
    public static List<RecentApp> getRecentAppsQ(Context context) {

        String appName;
        List<RecentApp> recentAppList = new ArrayList<>();
        if (isCheckForegroundUsingUsageStatsEnabled(context)) {
            UsageStatsManager usage =
                    (UsageStatsManager) context.getSystemService("usagestats");

            if (usage == null)
                return null;

            long timeNow = System.currentTimeMillis();
            List<UsageStats> stats = usage.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,
                    timeNow - (1000 * 60), timeNow);
            if (stats != null && stats.size() > 0) {
                for (UsageStats usageStats : stats) {
                    appName = getAppName(usageStats.getPackageName(), context);
                    // skip system apps and this app itself
                    if (TextUtils.equals(appName, "System") ||
                            usageStats.getPackageName().equals(context.getPackageName())) {
                        continue;
                    }

                    recentAppList.add(new RecentApp(usageStats.getPackageName(),
                            usageStats.getLastTimeUsed()));
                }
            }
        }
        // Sorts in the reverse of RecentApp's own compareTo order; getForegroundAppFromUsageStats
        // takes element 0 of the result.
        Collections.sort(recentAppList, Collections.reverseOrder());

        final int max = 10;
        final int count = recentAppList.size();
        // Clearing the tail sublist trims the list in place; for example, 14 entries keep indices
        // 0 through 9 and drop the last 4.
        if (count > max) recentAppList.subList(max, count).clear();
        return recentAppList;
    }

    /**
     * Returns "System" for a null context, for a package the package manager cannot find, and for
     * an app whose label is literally "System", so callers cannot tell these cases apart.
     */
    public static String getAppName(String packageName, Context context) {
        if (context == null)
            return "System";

        ApplicationInfo applicationInformation = null;
        try {
            applicationInformation =
                    context.getPackageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return applicationInformation != null
                ? (String) context.getPackageManager().getApplicationLabel(applicationInformation)
                : "System";
    }

}
