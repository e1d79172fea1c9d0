/*
 * Static helpers for an Android privacy app. They reset protection settings, load icons through
 * Glide, decrypt and reshape a downloaded tracker-library payload, and schedule nightly
 * maintenance alarms. They also roll per-app access records up into history rows and summary
 * counters, score an app's permission risk, and exchange subscription data with a backend over
 * Volley. Most methods stand alone and take a Context, but they share SecuredSharedPreferences
 * keys such as PROTECTION_LEVEL, SubscriptionEndDate, devicePhase, trialStatus and
 * CLEARED_DATA_ONCE, and they share the DatabaseHelper singleton. setDeviceActivationParameters
 * writes the activation keys and then reads two of them back to decide whether to run
 * clearAllData. clearAllData in turn calls onGlobalBlockInternetEnable.
 */
package com.quavitec.privacy.helpers.resource;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import co.ceryle.radiorealbutton.BackgroundHelper;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.BaseTarget;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.quavitec.intelligent.privacy.sentinel.activities.AppSentryTerrainActivity;
import com.quavitec.intelligent.privacy.sentinel.enums.DevicePhase;
import com.quavitec.intelligent.privacy.sentinel.enums.TrialStatus;
import com.quavitec.intelligent.privacy.sentinel.models.containers.AccessModel;
import com.quavitec.intelligent.privacy.sentinel.models.containers.TrafficControllerAttributes;
import com.quavitec.intelligent.privacy.sentinel.receivers.SentinelHouseHoldingReceiver;
import com.quavitec.intelligent.privacy.sentinel.services.SentinelService;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.RedMorphBase64;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.SecuredSharedPreferences;
import com.quavitec.privacy.R;
import com.quavitec.privacy.activities.TrialEndedActivity;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.billing.IAB;
import com.quavitec.privacy.enums.FirewallWorkerCommand;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.models.containers.TrackerLibrary;
import com.quavitec.privacy.receivers.ActivateLeanModeReceiver;
import com.quavitec.privacy.receivers.NotificationCancelReceiver;
import com.quavitec.privacy.receivers.RMHouseHoldingReceiver;
import com.quavitec.privacy.services.BlockerService;
import com.quavitec.privacy.services.FirewallWorker;
import com.quavitec.privacy.utils.blanket.RedmorphUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no static state except the constant cipher material, so every static method can be called
 * from any component without creating an instance.
 */
public class RMHelper {
    /**
     * Per-instance formatter in the device's default locale with a day/abbreviated-month/year
     * pattern. SimpleDateFormat is not thread-safe, so each instance owns its own formatter
     * instead of sharing a static one.
     */
    public DateFormat formatter = new SimpleDateFormat("dd/MMM/yyyy", Locale.getDefault());
    public static final String TAG = "RMHelper";
    /**
     * Combined with the "CBC/NoPadding" transformation below, decrypt needs Base64 input whose
     * decoded length is a multiple of the 16-byte AES block. Any other length raises
     * IllegalBlockSizeException, which decrypt turns into an empty result.
     */
    public static final String ALGORITHM = "AES";
    public static final String AES_CBC_NO_PADDING = "AES/CBC/NoPadding";
    /**
     * Both arrays are 16 bytes long, so the key spec selects AES-128 and the IV matches the AES
     * block size that CBC requires.
     */
    public static final byte[] keyValue = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
    public static final byte[] ivValue = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
    /**
     * The specs are built once when the class loads and are reused by every decrypt call. Both
     * types are immutable, so sharing them across threads needs no locking.
     */
    public static final IvParameterSpec ivspec = new IvParameterSpec(ivValue);
    public static final SecretKeySpec keyspec = new SecretKeySpec(keyValue, ALGORITHM);
    public String SubscriptionTypeMain;
    public String ExpiryDateMain;

    /**
     * Returns the app to standard protection. It marks the one-time clear so
     * setDeviceActivationParameters will not trigger it again, lifts every internet block,
     * restores system-app defaults, resets the database on a worker thread, reloads BlockerService
     * and switches the sentinel off. Each preference write is its own apply(), so the writes are
     * queued in the order shown.
     */
    public static void clearAllData(Context context, SecuredSharedPreferences secureRedMPreference) {
        // Remember that the data has been cleared once
        secureRedMPreference.edit().putBoolean("CLEARED_DATA_ONCE", true).apply();
        secureRedMPreference.edit().putBoolean("removeCustomURL", true).apply();

        /*Set Block Internet On ToOff state and update GlobalBlockInternet to False*/
        onGlobalBlockInternetEnable(context, secureRedMPreference);
        // STANDARD is also the default that sendSupportEmail reports when PROTECTION_LEVEL is
        // absent, so a reset device and a fresh device show the same level.
        secureRedMPreference.edit().putString("PROTECTION_LEVEL", "STANDARD").apply();
        secureRedMPreference.edit().putBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", false).apply();

        if (secureRedMPreference.contains("CUSTOM_URL_AVAILABLE"))
            secureRedMPreference.edit().remove("CUSTOM_URL_AVAILABLE").apply();
        // The net effect of this remove and the put that follows is that clearCacheIsCompleted
        // ends up stored as true.
        secureRedMPreference.edit().remove("clearCacheIsCompleted").apply();
        secureRedMPreference.edit().putBoolean("clearCacheIsCompleted", true).apply();
        SystemAppsHelper.resetToDefault(context);
        // The database reset runs on a new background-priority thread so the caller, possibly the
        // UI thread, is not blocked. The thread is not joined, so the BlockerService reload below
        // can start before the protection flags and access rows are reset.
        new Thread(() -> {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            //Reset protection to standard and clear the access records
            DatabaseHelper.getInstance(context).setStandardProtectionGlobal(true);
            DatabaseHelper.getInstance(context).clearAccess(true);
        }).start();
        // The third argument is a caller tag built from this class's simple name plus a marker
        // string, passed along with the reason text.
        BlockerService.reload("clear cache", context, RMHelper.class.getSimpleName() + " 1264");
        // Stops the running sentinel service and then persists sentinelEnabled=false. This is the
        // counterpart of the true value written by the enable button in
        // showDialogToEnableSentinel.
        SentinelService.forceStopSentinelService(context, "RMHelper");
        secureRedMPreference.edit().putBoolean("sentinelEnabled", false).apply();
    }

    /**
     * With a null drawable, the view gets the default system icon resource as both image and
     * placeholder. Otherwise the drawable itself is the placeholder, so it shows at once while
     * Glide finishes the request.
     */
    public static void setImageDrawableUsingGlide(Context context, final Drawable drawable, final ImageView mImageView) {
        if (drawable == null) {
            Glide.with(context)
                    .load(R.drawable.ic_system_def)
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.ic_system_def)
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                    .into(mImageView);
            return;
        }
        Glide.with(context)
                .load(drawable)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable errorResource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .apply(new RequestOptions()
                        .placeholder(drawable)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                .into(mImageView);
    }

    /**
     * A TextView is not an ImageView target, so a custom BaseTarget receives the drawable and sets
     * it as the left compound drawable at its intrinsic bounds. getSize reports a square of
     * mStatusIconSize, so Glide decodes to that size. For example, 48 gives a 48x48 request.
     */
    public static void setImageDrawableUsingGlide(Context context, int resourceID, final TextView mTextView, int mStatusIconSize) {
        //noinspection deprecation
        BaseTarget<Drawable> target = new BaseTarget<Drawable>() {
            @Override
            public void onResourceReady(@NonNull Drawable errorResource, @Nullable Transition<? super Drawable> transition) {
                mTextView.setCompoundDrawablesWithIntrinsicBounds(errorResource, null, null, null);
            }

            @Override
            public void getSize(@NonNull SizeReadyCallback cb) {
                cb.onSizeReady(mStatusIconSize, mStatusIconSize);
            }

            // Left empty because getSize answers synchronously, so no callback is ever stored and
            // there is nothing to remove.
            @Override
            public void removeCallback(@NonNull SizeReadyCallback cb) {
            }
        };
        // The target is a local anonymous object. Glide tracks the request through the context's
        // lifecycle, so it is cleared when that lifecycle ends rather than when the TextView is
        // reused.
        Glide.with(context)
                .load(resourceID)
                .apply(new RequestOptions()
                        .placeholder(resourceID)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                .into(target);
    }

    /**
     * The URI or path is loaded as a Drawable with no placeholder, so the view keeps its previous
     * content until the load completes. The pass-through listener leaves failures to Glide's
     * default handling.
     */
    public static void setImageDrawableUsingGlide(Context context, String uri, final ImageView mImageView) {
        Glide.with(context)
                .asDrawable().load(uri)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable errorResource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .apply(new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                .into(mImageView);
    }

    /**
     * Turns a server response into the JSON text of a tracker library. It reads the encrypted
     * "data" string, decrypts it, renames whatever the first key is to analyticsLinks, and
     * rebuilds an object holding ten named keys in a fixed order. Any other keys in the decrypted
     * payload are dropped.
     */
    public static String convertTrackerLibJsonToString(JSONObject response) {
        JSONObject jsonObject;
        String encryptedJsonData = null;
        try {
            String data = response.getString("data");
            // The variable keeps its name but holds plaintext from here on. decrypt has already
            // collapsed every whitespace run to a single space, so the text is one line.
            encryptedJsonData = decrypt(data);
            // The first key of the decrypted payload is renamed to "analyticsLinks"
            String replace = encryptedJsonData.split(":")[0] + ":";
            // Example: if the plaintext starts with {"abc": [ then split(":")[0] is {"abc" and the
            // replaced prefix is {"abc": so the object now starts with {"analyticsLinks": [.
            // String.replace swaps every occurrence of that prefix, not only the first.
            encryptedJsonData = encryptedJsonData.replace(replace, "{\"" + "analyticsLinks" + "\":");
            jsonObject = new JSONObject(encryptedJsonData);
            JSONObject replaceObject = jsonObject;
            // toString on a nested JSONObject or JSONArray yields compact JSON text, so the values
            // are copied without re-escaping. A key missing from the payload makes get() throw
            // JSONException.
            encryptedJsonData = "{" + "\"analyticsLinks\":" + replaceObject.get("analyticsLinks").toString() + ", ";
            encryptedJsonData = encryptedJsonData + "\"lowProtection\":" + replaceObject.get("lowProtection").toString() + ", ";
            encryptedJsonData = encryptedJsonData + "\"custAnalytics\":" + replaceObject.get("custAnalytics").toString() + ", ";
            encryptedJsonData = encryptedJsonData + "\"custBasicAnalytics\":" + replaceObject.get("custBasicAnalytics").toString() + ", ";
            encryptedJsonData = encryptedJsonData + "\"basicSmartFix\":" + replaceObject.get("basicSmartFix").toString() + ", ";
            encryptedJsonData = encryptedJsonData + "\"category\":" + replaceObject.get("category").toString() + ", ";
            encryptedJsonData = encryptedJsonData + "\"blockInternetPackages\":" + replaceObject.get("blockInternetPackages").toString() + ", ";
            encryptedJsonData = encryptedJsonData + "\"customBlockInternetPackeges\":" + replaceObject.get("customBlockInternetPackeges").toString() + ", ";
            encryptedJsonData = encryptedJsonData + "\"malwarePhishingLinks\":" + replaceObject.get("malwarePhishingLinks").toString() + ", ";
            encryptedJsonData = encryptedJsonData + "\"subscription\":" + replaceObject.get("subscription").toString() + "}";
        } catch (JSONException e) {
            // After a JSONException the method returns whatever encryptedJsonData held at that
            // moment. That is null when "data" is absent, otherwise the decrypted or partly
            // rebuilt text.
            e.printStackTrace();
        }
        return encryptedJsonData;
    }

    /**
     * Arms an exact alarm that broadcasts the house-holding action to RMHouseHoldingReceiver just
     * after midnight. Both branches build the same explicit intent.
     */
    public static void scheduleHouseHoldingService(Context context) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent();
            intent.setClass(context, RMHouseHoldingReceiver.class);
            intent.setAction("com.quavitec.privacy.HOUSE_HOLDING");
        } else {
            intent = new Intent(context, RMHouseHoldingReceiver.class);
            intent.setAction("com.quavitec.privacy.HOUSE_HOLDING");
        }

        // The request code comes from a string resource parsed with Integer.valueOf, so that
        // resource must hold a plain integer. Reusing the same code, intent and
        // FLAG_UPDATE_CURRENT yields the same PendingIntent, so AlarmManager replaces any earlier
        // alarm and calling this again never stacks alarms.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(
                context,
                Integer.valueOf(context.getString(R.string.householding_request_code)),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Next day at 00:00:10
        Calendar calendar = Calendar.getInstance();
        // Calendar is lenient, so adding one to DAY_OF_YEAR on the year's last day rolls into the
        // next year. MILLISECOND is not reset and keeps the current value. For example, a call at
        // 15:20:07.345 fires the next day at 00:00:10.345 local time.
        calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) + 1);
        calendar.set(Calendar.HOUR_OF_DAY, 00);
        calendar.set(Calendar.MINUTE, 00);
        calendar.set(Calendar.SECOND, 10);

        // RTC does not wake a sleeping device. On Android 6 and later, setExactAndAllowWhileIdle
        // still lets the alarm fire during Doze, while older versions use setExact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC, calendar.getTimeInMillis(), alarmIntent);
        } else alarmMgr.setExact(AlarmManager.RTC, calendar.getTimeInMillis(), alarmIntent);
    }

    /**
     * Same pattern as scheduleHouseHoldingService, but it targets SentinelHouseHoldingReceiver
     * with its own request code. Because the component differs, the two PendingIntents never
     * match, even though the action string is the same.
     */
    public static void scheduleSentinelHouseHolding(Context context) {
        Intent intent = new Intent(context, SentinelHouseHoldingReceiver.class);
        intent.setAction("com.quavitec.privacy.HOUSE_HOLDING");

        PendingIntent alarmIntent = PendingIntent.getBroadcast(
                context,
                Integer.valueOf(context.getString(R.string.sentinel_house_holding_request_code)),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Today at 23:59:59
        Calendar calendar = Calendar.getInstance();
        // Fires at 23:59:59 today. If the call comes after that moment the trigger time is already
        // past, and AlarmManager delivers a past exact alarm almost immediately.
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC, calendar.getTimeInMillis(), alarmIntent);
        } else alarmMgr.setExact(AlarmManager.RTC, calendar.getTimeInMillis(), alarmIntent);
    }

    /**
     * Appends one summary row to the access history and fills any missing days with zero rows.
     * When PreviousRecordsUpdate is true the row is dated dateForSummaryAccess; otherwise it is
     * dated yesterday at 23:59:59. Both cursors are closed in the finally block whatever happens.
     */
    public static void InitiateUpdateAccessTableHistoryRecords(Context context,
                                                               boolean PreviousRecordsUpdate,
                                                               long dateForSummaryAccess) {

        int totalInternetUsedApps = 0;
        int totalAttacks = 0;
        Cursor accessTableHistoryCursor = null;
        Cursor cursor = null;
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
        databaseHelper.clearAccessTableHistory(5);
        try {
            cursor = databaseHelper.getAccessCompleteRecordsWithReceivedCount();
            // Only rows with a positive block_count count. totalInternetUsedApps counts those rows
            // and totalAttacks sums their block counts. For example, rows with counts 0, 3 and 2
            // give 2 apps and 5 attacks.
            int blockCountIndex = cursor.getColumnIndex("block_count");

            while (cursor.moveToNext()) {
                if (cursor.getInt(blockCountIndex) > 0) {
                    totalInternetUsedApps++;
                    totalAttacks += cursor.getInt(blockCountIndex);
                }
            }

            if (PreviousRecordsUpdate) {
                databaseHelper.updateAccessTableHistory(totalInternetUsedApps, totalAttacks,
                        dateForSummaryAccess);
            } else {
                /*when summary date for history was not today we will put it previous day*/
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) - 1);
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 59);
                databaseHelper.updateAccessTableHistory(totalInternetUsedApps, totalAttacks,
                        calendar.getTimeInMillis());
            }

            accessTableHistoryCursor = databaseHelper.getCompleteAccessTableHistory();
            long accessTableCount = databaseHelper.getCompleteAccessTableHistoryCount();
            if (accessTableHistoryCursor != null && accessTableCount > 0) {

                // Both calendars start at the current time. If neither branch below changes them,
                // the day numbers are equal and no gap filling happens. That covers a history of
                // two rows or fewer in the non-previous path.
                Calendar fromCalendar = Calendar.getInstance();
                Calendar toCalendar = Calendar.getInstance();
                int dateFrom, dateTo;

                int startPosition;
                if (PreviousRecordsUpdate) {
                    // In the previous-records path, the gap runs from the date of the cursor's
                    // last row up to now, because toCalendar keeps the current time.
                    if (accessTableHistoryCursor.moveToLast()) {
                        long dateForSummary = accessTableHistoryCursor.getLong(accessTableHistoryCursor.getColumnIndex("summary_for_date"));
                        Date fromDate = new Date(dateForSummary);
                        fromCalendar.setTime(fromDate);
                    }
                } else {
                    // The gap runs from the second-to-last row to the last row, so it only needs
                    // at least three rows. Math.toIntExact throws ArithmeticException if the count
                    // exceeds int range. The pre-Android-7 cast would wrap instead, but both give
                    // the same position for any realistic count.
                    if (accessTableCount - 2 > 0) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            startPosition = Math.toIntExact(accessTableCount) - 2;
                            accessTableHistoryCursor.moveToPosition(startPosition);
                        } else {
                            startPosition = (int) accessTableCount - 2;
                            accessTableHistoryCursor.moveToPosition(startPosition);
                        }
                        /*following code will give date from previous day from current summary date*/
                        Date fromDate = new Date(accessTableHistoryCursor.getLong(accessTableHistoryCursor.getColumnIndex("summary_for_date")));
                        fromCalendar.setTime(fromDate);
                        /*we need to get last date of day to check current day for gap*/
                        if (accessTableHistoryCursor.moveToLast()) {
                            Date toDate = new Date(accessTableHistoryCursor.getLong(accessTableHistoryCursor.getColumnIndex("summary_for_date")));
                            toCalendar.setTime(toDate);
                        }
                    }
                }

                /*local day numbers, so that a gap over a month end counts right*/
                dateFrom = (int) ((fromCalendar.getTimeInMillis() + fromCalendar.get(Calendar.ZONE_OFFSET) + fromCalendar.get(Calendar.DST_OFFSET)) / (24 * 60 * 60 * 1000));
                dateTo = (int) ((toCalendar.getTimeInMillis() + toCalendar.get(Calendar.ZONE_OFFSET) + toCalendar.get(Calendar.DST_OFFSET)) / (24 * 60 * 60 * 1000));

                /*so here we will check for date gap and fill the missing days with empty records*/
                if (dateFrom + 1 < dateTo) {
                    int dateDifference = dateTo - dateFrom;
                    if (dateDifference > 1) {
                        databaseHelper = DatabaseHelper.getInstance(context);
                        databaseHelper.removePreviousDayTableData();
                    }
                    for (int i = 0; i < dateDifference - 1; i++) {
                        fromCalendar.add(Calendar.DAY_OF_MONTH, 1);
                        databaseHelper.updateAccessTableHistory(0, 0, fromCalendar.getTimeInMillis());
                    }
                    // The history is trimmed again after the extra rows, this time with argument 6
                    // instead of the 5 used at the start.
                    databaseHelper.clearAccessTableHistory(6);
                }
            }
        } finally {
            if (accessTableHistoryCursor != null)
                accessTableHistoryCursor.close();
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Base64-decodes the text with the imported decoder and decrypts it as AES-128-CBC using the
     * shared key and IV. Because there is no padding, any filler bytes at the end of the plaintext
     * stay in the result. Only the listed crypto and encoding exceptions are caught, and they
     * yield an empty string. An exception thrown by the Base64 decoder itself propagates to the
     * caller.
     */
    public static String decrypt(String cipherText) {
        String decryptedString = "";
        try {
            Cipher cipher = Cipher.getInstance(AES_CBC_NO_PADDING);
            cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
            byte[] decordecryptedDatad = cipher.doFinal(RedMorphBase64.decode(cipherText));

            decryptedString = new String(decordecryptedDatad, "UTF-8");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException
                | InvalidKeyException | IllegalBlockSizeException | UnsupportedEncodingException | BadPaddingException e) {
            e.printStackTrace();
        }
        // Every run of whitespace, including newlines and tabs, becomes one space. The JSON
        // handling in convertTrackerLibJsonToString therefore always sees single-line text.
        return decryptedString.replaceAll("\\s+", " ");
    }

    /**
     * Returns 3, 2 or 1. The passed PackageInfo supplies only the package name; the requested
     * permissions are reloaded with GET_PERMISSIONS, since the caller's info may lack them. A null
     * argument becomes an empty name, which fails the lookup and scores 1.
     */
    public static int calculateRiskLevelForApp(Context context, PackageInfo packageInfo) {
        String mPackageName = packageInfo == null ? "" : packageInfo.packageName;
        boolean isDangerous = false;
        boolean hasPermissions = false;
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo1;
        try {
            packageInfo1 = packageManager.getPackageInfo(mPackageName, PackageManager.GET_PERMISSIONS);

            String permissionNames[] = packageInfo1.requestedPermissions;
            if (permissionNames != null) {
                for (String str : permissionNames) {
                    try {
                        PermissionInfo permissionInfo = packageManager.getPermissionInfo(str, PackageManager.GET_META_DATA);
                        if (permissionInfo == null) {
                            continue;
                        }
                        // protectionLevel packs extra flags into its upper bits, so only the base
                        // level under PROTECTION_MASK_BASE is compared. The first dangerous
                        // permission stops the scan with a score of 3. Example: INTERNET (normal)
                        // plus CAMERA (dangerous) scores 3.
                        int level = permissionInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE;
                        if (level == PermissionInfo.PROTECTION_DANGEROUS) {
                            isDangerous = true;
                            break;
                        }

                        // A signature-level or other non-normal permission, or one the system
                        // cannot resolve (the catch below), raises the score to 2 unless a
                        // dangerous one appears later. A list of only normal permissions scores 1,
                        // and so does an app with no requested permissions.
                        if (level != PermissionInfo.PROTECTION_NORMAL) {
                            hasPermissions = true;
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        hasPermissions = true;
                    }
                }
                if (isDangerous) return 3; // High
                if (hasPermissions) return 2; // Medium
                return 1; // Low
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 1; // Low
    }

    /**
     * Fills the caller's map with string counters derived from the access table. The first pass
     * sums the whole cursor and collects distinct package names in cursor order. The second pass
     * builds one AccessModel per non-system app. Every value is written as its number when
     * positive, otherwise as "0", so a negative allowed count also reads "0".
     */
    public static void fetchStats(Map<String, String> map, Context context) {
        int is_blockable = 0, blocked = 0, used = 0, total = 0, trackersCount = 0, attacks = 0;
        List<AccessModel> installedAppsDisplayList = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = DatabaseHelper.getInstance(context).getAccessCompleteRecordsWithReceivedCount();
            if (cursor != null && cursor.moveToFirst()) {
                int pkgNameIndex = cursor.getColumnIndex("pkgname");
                int block_countIndex = cursor.getColumnIndex("block_count");
                int receivedCountIndex = cursor.getColumnIndex("received_count");
                int is_blockableIndex = cursor.getColumnIndex("is_blockable");
                Set<String> installedApps = new LinkedHashSet<>();
                do {
                    installedApps.add(cursor.getString(pkgNameIndex));
                    total += cursor.getInt(receivedCountIndex);
                    blocked += cursor.getInt(block_countIndex);
                    is_blockable += cursor.getInt(is_blockableIndex);
                    // trackersCount and attacks follow the same rule as
                    // InitiateUpdateAccessTableHistoryRecords: only rows with a positive
                    // block_count count toward them.
                    if (cursor.getInt(block_countIndex) > 0) {
                        trackersCount++;
                        attacks += cursor.getInt(block_countIndex);
                    }
                } while (cursor.moveToNext());
                // used is a plain difference. Example: 120 received and 45 blocked gives 75.
                used = total - blocked;
                String[] names = installedApps.toArray(new String[0]);
                for (String pkgname : names) {
                    String appName = RedmorphUtils.getAppName(pkgname, context);
                    // Packages whose display name comes back as "(System)" get no AccessModel, but
                    // their counts are still included in the totals above.
                    if ("(System)".equals(appName))
                        continue;
                    // Moving to position -1 makes the next moveToNext land on the first row, so
                    // each package rescans the whole cursor. That costs packages times rows steps,
                    // and duplicate rows for one package are summed together.
                    cursor.moveToPosition(-1);
                    int totalBlock = 0, totalUsed = 0;
                    while (cursor.moveToNext()) {
                        if (pkgname.equals(cursor.getString(pkgNameIndex))) {
                            totalBlock += cursor.getInt(block_countIndex);
                            totalUsed += cursor.getInt(receivedCountIndex);
                        }
                    }
                    AccessModel item = new AccessModel(appName, null);
                    item.blocked = totalBlock;
                    item.allowed = totalUsed - totalBlock;
                    installedAppsDisplayList.add(item);
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        // The list goes through the utility's settify step before its size is read, so
        // application_size counts the list as that call leaves it.
        RedmorphUtils.settifyAccessModelList(installedAppsDisplayList);
        if (installedAppsDisplayList.size() > 0)
            map.put("application_size", String.valueOf(installedAppsDisplayList.size()));
        else
            map.put("application_size", "0");
        if (blocked > 0)
            map.put("blocked_count", String.valueOf(blocked));
        else map.put("blocked_count", "0");
        if (used > 0)
            map.put("allowed_count", String.valueOf(used));
        else map.put("allowed_count", "0");
        if (total > 0)
            map.put("total_count", String.valueOf(total));
        else map.put("total_count", "0");
        if (is_blockable > 0)
            map.put("is_blockable", String.valueOf(is_blockable));
        else map.put("is_blockable", "0");
        if (trackersCount > 0)
            map.put("trackersCount", String.valueOf(trackersCount));
        else map.put("trackersCount", "0");
        if (attacks > 0)
            map.put("attacksCount", String.valueOf(attacks));
        else map.put("attacksCount", "0");
    }

    /**
     * AdvertisingIdClient.getAdvertisingIdInfo blocks and must not run on the main thread, which
     * is why the callers below invoke it from doInBackground. Any of the three caught failures
     * yields an empty string. Other runtime exceptions are not caught.
     */
    public static String getAdvertisingId(Context context) {
        AdvertisingIdClient.Info info = null;
        try {
            info = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        }
        return info != null ? info.getId() : "";
    }

    /**
     * Produces text in the form MANUFACTURER - MODEL - RELEASE. Both backend requests send it as
     * deviceDetails.
     */
    public static String getDeviceDetails() {
        return Build.MANUFACTURER + " - " +
                Build.MODEL + " - " + Build.VERSION.RELEASE;
    }

    /**
     * Opens the user's mail app with a subject and a diagnostic footer. The identifier is fetched
     * in doInBackground because that lookup blocks, and the footer is built in onPostExecute on
     * the main thread. A null context returns before any work starts.
     */
    public static void sendSupportEmail(Context mContext, String _emailSubject) {
        if (mContext == null) {
            return;
        }
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                return getUniqueIdentifier(mContext);
            }

            @Override
            protected void onPostExecute(@NonNull String serialNumber) {
                // Both counters must be present for either to be used, and a null value counts as
                // 0. A map with only trackers therefore reports 0 and 0.
                Map<String, Integer> map = DatabaseHelper.getInstance(mContext).getDashboardCounter();
                int trackerCount = 0;
                int attemptsCount = 0;
                if (map.containsKey("trackers") && map.containsKey("attacks")) {
                    Integer trackerCountValue = map.get("trackers");
                    Integer attemptsCountValue = map.get("attacks");
                    trackerCount = trackerCountValue == null ? 0 : trackerCountValue;
                    attemptsCount = attemptsCountValue == null ? 0 : attemptsCountValue;
                }
                SecuredSharedPreferences securePreferences = UltimatePrivacyApplication.getInstance().getSecurePreferences();
                PackageInfo packageInfo = null;
                try {
                    packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),
                            0);
                } catch (PackageManager.NameNotFoundException mE) {
                    mE.printStackTrace();
                }
                // ACTION_SENDTO with a mailto URI limits the handlers to email apps.
                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO,
                        Uri.fromParts("mailto", "support@company.example",
                                null));
                final StringBuffer extraMessage = new StringBuffer();
                // The leading blank lines leave room above the separator for the user's own
                // message.
                extraMessage.append(("\n\n\n\n\n\n\n"));
                extraMessage.append("********\n");
                extraMessage.append("System generated data to help solve problems quickly!\n");
                extraMessage.append("\n");
                if (packageInfo != null) {
                    extraMessage.append("Example app : " + packageInfo.packageName + "\n");
                    extraMessage.append("Example app version : " + packageInfo.versionName + "\n");
                }
                extraMessage.append("App Protection Level : " + securePreferences.getString("PROTECTION_LEVEL", "STANDARD") + "\n");
                extraMessage.append("Trackers Count : " + trackerCount + "\n");
                extraMessage.append("Attempts Count : " + attemptsCount + "\n");
                extraMessage.append("Current Time Stamp : " + new Date() + "\n");
                extraMessage.append("Device Manufacture : " + Build.MANUFACTURER + "\n");
                extraMessage.append("Device Model : " + Build.MODEL + "\n");
                extraMessage.append("Device OS : " + Build.VERSION.RELEASE + "\n");
                // The value labelled as serial number is what getUniqueIdentifier returned, which
                // is the advertising ID or an empty string.
                extraMessage.append("Device Serial Number : " + serialNumber + "\n");
                extraMessage.append("********\n");
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, _emailSubject);
                emailIntent.putExtra(Intent.EXTRA_TEXT, extraMessage.toString());
                // NEW_TASK is needed because the context may not be an Activity.
                emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (emailIntent.resolveActivity(mContext.getPackageManager()) != null) {
                    mContext.startActivity(emailIntent);
                } else {
                    // If no app resolves the intent, the system chooser is started instead. The
                    // chooser itself always resolves, so startActivity does not fail with
                    // ActivityNotFoundException.
                    emailIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    mContext.startActivity(Intent.createChooser(emailIntent, "Send Email Using: "));
                }
            }
        }.execute();
    }

    /**
     * Delegates to getAdvertisingId, so it blocks and has the same threading rule and the same
     * empty-string fallback.
     */
    public static String getUniqueIdentifier(Context context) {
        return RMHelper.getAdvertisingId(context);
    }

    /**
     * Parses text in the yyyy-MM-dd HH:mm:ss pattern in the device's default time zone. It returns
     * null when parsing fails. DateFormat.parse(String) ignores any trailing text after a
     * successful match.
     */
    public static Date getFormattedDateFromTimestamp(String date) {
        SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date formattedDate = null;
        try {
            formattedDate = mSimpleDateFormat.parse(date);
        } catch (ParseException mE) {
            mE.printStackTrace();
        }
        return formattedDate;
    }

    /**
     * Formats epoch millis as a two-digit day, a month abbreviation in the default locale and a
     * four-digit year, using the device's time zone. The month text therefore depends on the
     * device language.
     */
    public static String getFormattedDateFromTimestamp(long timestamp) {
        SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
        return mSimpleDateFormat.format(new Date(timestamp));

    }

    /**
     * Expired only when the expiry instant is strictly before now. An expiry equal to the current
     * millisecond is not expired yet, and 0 (the epoch) always counts as expired.
     */
    public static boolean isSubscriptionExpired(long subscriptionExpiryDate) {
        Date subscriptionExpiry = new Date(subscriptionExpiryDate);
        Date now = new Date();
        return subscriptionExpiry.before(now);
    }

    /**
     * Writes blockInternetOnToOffState=true and GLOBAL_BLOCK_INTERNET=false at once. A background
     * thread then deletes every per-app blocking entry. The thread is not joined, so callers must
     * not expect the entries to be gone when this method returns.
     */
    public static void onGlobalBlockInternetEnable(Context context, SecuredSharedPreferences securedPreferences) {
        securedPreferences.edit().putBoolean("blockInternetOnToOffState", true).apply();
        securedPreferences.edit().putBoolean("GLOBAL_BLOCK_INTERNET", false).apply();
        new Thread(() -> {
            // The raw Map cast is unchecked. Only the keys are read, so values of other types
            // never cause a ClassCastException. Any key containing APP_BLOCK_INTERNET_, not only
            // those starting with it, is removed.
            Map<String, String> allApps = (Map) securedPreferences.getAll();
            for (Map.Entry<String, String> app : allApps.entrySet()) {
                if (app.getKey().contains("APP_BLOCK_INTERNET_"))
                    securedPreferences.edit().remove(app.getKey()).apply();
            }
            // The four plain preference files wifi, other, screen_wifi and screen_other are
            // emptied key by key, with one apply() per key.
            SharedPreferences wifiAppsPreferences = context.getSharedPreferences("wifi", Context.MODE_PRIVATE);
            for (Map.Entry<String, ?> app : wifiAppsPreferences.getAll().entrySet()) {
                wifiAppsPreferences.edit().remove(app.getKey()).apply();
            }
            SharedPreferences mobileDataApps = context.getSharedPreferences("other", Context.MODE_PRIVATE);
            for (Map.Entry<String, ?> app : mobileDataApps.getAll().entrySet()) {
                mobileDataApps.edit().remove(app.getKey()).apply();
            }
            SharedPreferences wifiScreenOff = context.getSharedPreferences("screen_wifi", Context.MODE_PRIVATE);
            for (Map.Entry<String, ?> app : wifiScreenOff.getAll().entrySet()) {
                wifiScreenOff.edit().remove(app.getKey()).apply();
            }
            SharedPreferences dataScreenOff = context.getSharedPreferences("screen_other", Context.MODE_PRIVATE);
            for (Map.Entry<String, ?> app : dataScreenOff.getAll().entrySet()) {
                dataScreenOff.edit().remove(app.getKey()).apply();
            }
        }).start();
    }

    /**
     * Whole amounts lose their decimals: 4.0 gives "4" while 4.99 gives "4.99". Values outside the
     * long range fail the equality test and fall through to Double's text form. The lint
     * suppression covers String.format using the default locale.
     */
    @SuppressLint("DefaultLocale")
    public static String subscriptionAmountFmt(double price) {
        // Whole amounts are shown without decimals
        long l = (long) price;
        if (price == l)
            return String.format("%d", l);
        else
            return String.format("%s", price);
    }

    /**
     * Returns false when the connectivity service is missing or there is no active network. It
     * reads the active network twice, so a change between the two calls is not covered.
     */
    public static boolean isInternetConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    /**
     * queryUsageStats returns an empty list when the app lacks usage access, so a non-empty list
     * over the range from the epoch to now is used as the sign that access is granted. A device
     * with no recorded usage also returns false, as does any version before Android 5.0.
     */
    public static boolean isCheckForegroundUsingUsageStatsEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            if (usageStatsManager == null) {
                return false;
            }
            List<UsageStats> usageStatsList = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, 0, System.currentTimeMillis());
            return (usageStatsList != null && !usageStatsList.isEmpty());
        }
        return false;
    }

    /**
     * Enqueues a separate one-time FirewallWorker run carrying the command's toString() under
     * commandKey. It is not unique work and has no constraints, so repeated calls queue repeated
     * runs that start as soon as WorkManager allows.
     */
    public static void runJobOnWorker(FirewallWorkerCommand command, Context context) {
        OneTimeWorkRequest.Builder oneTimeWorkRequest = new OneTimeWorkRequest.Builder(FirewallWorker.class);
        Data.Builder data = new Data.Builder();
        data.putString("commandKey", command.toString());
        oneTimeWorkRequest.setInputData(data.build());
        OneTimeWorkRequest worker = oneTimeWorkRequest.build();
        WorkManager.getInstance(context).enqueue(worker);
    }

    /**
     * Fetches the identifier off the main thread, then binds an IAB instance whose callback
     * reports the first active subscription to the backend with an HTTP PUT. The isPurchased and
     * isAvailable results are discarded. With no active subscription, nothing is sent.
     */
    public static void updatePayloadInfoToDatabase(Context mContext) {
        if (mContext == null) {
            return;
        }
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                return getUniqueIdentifier(mContext);
            }

            @Override
            protected void onPostExecute(@NonNull String serialNumber) {
                TrackerLibrary trackerLibrary = UltimatePrivacyApplication.getInstance().getTrackerLibrary();
                SecuredSharedPreferences securePreferences = UltimatePrivacyApplication.getInstance().getSecurePreferences();
                IAB iab = new IAB(iab1 -> {
                    try {
                        iab1.isPurchased("com.in.ultimate.security.subscription");
                        iab1.isAvailable("com.in.ultimate.security.subscription");
                        ArrayList<String> activeSubscriptionList = iab1.getActiveSubscriptionDetails();
                        if (activeSubscriptionList.size() > 0) {
                            // Activate Freemium Device Request
                            RequestQueue requestQueue = BackgroundHelper.newRequestQueue(mContext);
                            Map<String, Object> requestParams = new HashMap<>();
                            requestParams.put("serialNumber", serialNumber);
                            requestParams.put("purchasePayload", activeSubscriptionList.get(0));
                            requestParams.put("deviceDetails", getDeviceDetails());
                            requestParams.put("appVersionName", "1.1.2");
                            requestParams.put("forPackageName", "com.quavitec.intelligent.privacy.quantum.flare");
                            requestParams.put("trackerDefinitionVersion", trackerLibrary.subscription.rmSettingVersion);
                            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.PUT,
                                    "https://accounts.company.example/prod_api/activateFreemiumDevice/update/payload",
                                    new JSONObject(requestParams),
                                    response -> {
                                        try {
                                            // JSONObject.get throws JSONException when meta is
                                            // absent rather than returning null, so in that case
                                            // the catch runs and Playstore_Payload stays unset. A
                                            // zero or missing end date leaves the stored
                                            // SubscriptionEndDate as it was.
                                            if (response != null && response.get("meta") != null) {
                                                JSONObject meta = (JSONObject) response.get("meta");
                                                if (meta.has("psSubscriptionEndDate") && meta.getLong("psSubscriptionEndDate") != 0)
                                                    securePreferences.edit().putLong("SubscriptionEndDate", meta.getLong("psSubscriptionEndDate")).apply();
                                            }
                                            securePreferences.edit().putBoolean("Playstore_Payload", true).apply();
                                        } catch (JSONException mJE) {
                                            mJE.printStackTrace();
                                        }
                                    }, error -> {
                                    });
                            requestQueue.add(jsonObjectRequest);
                        }
                    } catch (IllegalArgumentException | JSONException | RemoteException mE) {
                        // Billing details unavailable, the payload is not sent
                    }
                }, mContext);
                iab.bind();
            }
        }.execute();
    }

    // Sends a Play purchase to the backend. The listener gets "Success", "UPDATE_ERROR" when the
    // backend refuses it (its reason is stored in updateResponse), or a parse or network error text.
    public static void updateDeviceDetails(Context mContext, ArrayList subscriptionDetails, String serialNumber, com.android.volley.Response.Listener<String> listener) {
        // The request body always carries the GPSB activation code, today's local date in
        // dd/MM/yyyy form, the device details and the tracker definition version. purchasePayload
        // is added only when the list has an entry, and then only the first entry's toString() is
        // sent.
        TrackerLibrary trackerLibrary = UltimatePrivacyApplication.getInstance().getTrackerLibrary();
        SecuredSharedPreferences securePreferences = UltimatePrivacyApplication.getInstance().getSecurePreferences();
        RequestQueue requestQueue = BackgroundHelper.newRequestQueue(mContext);
        Map<String, Object> requestParams = new HashMap<>();
        requestParams.put("activationCode", "GPSB");
        requestParams.put("today", new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date()));
        requestParams.put("deviceDetails", getDeviceDetails());
        requestParams.put("serialNumber", serialNumber);
        if (subscriptionDetails != null && subscriptionDetails.size() > 0) {
            requestParams.put("purchasePayload", subscriptionDetails.get(0).toString());
        }
        requestParams.put("trackerDefinitionVersion", trackerLibrary.subscription.rmSettingVersion);
        requestParams.put("appVersionName", "1.1.2");
        requestParams.put("forPackageName", "com.quavitec.intelligent.privacy.quantum.flare");
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                "https://accounts.company.example/prod_api/activateFreemiumDevice/activate/playstore",
                new JSONObject(requestParams),
                response -> {
                    try {
                        JSONObject meta = (JSONObject) response.get("meta");
                        // The result is compared case-insensitively. On success, a non-zero end
                        // date and a non-empty auto-renewal value are stored before the listener
                        // hears "Success". If getBoolean cannot read psAutoRenewal as a boolean,
                        // the listener gets PARSE_ERROR even though the end date was already
                        // saved.
                        if ("SUCCESS".equalsIgnoreCase(meta.get("result").toString())) {
                            if (meta.has("psSubscriptionEndDate") && meta.getLong("psSubscriptionEndDate") != 0)
                                securePreferences.edit().putLong("SubscriptionEndDate", meta.getLong("psSubscriptionEndDate")).apply();
                            if (meta.has("psAutoRenewal") && !TextUtils.isEmpty(meta.get("psAutoRenewal").toString()))
                                securePreferences.edit().putBoolean("AtuoRenewal", meta.getBoolean("psAutoRenewal")).apply();
                            listener.onResponse("Success");
                        } else {
                            // The backend's failed-reason text is stored when present; otherwise
                            // the result value itself is stored.
                            securePreferences.edit().putString("updateResponse", meta.optString("failed-reason", meta.get("result").toString())).apply();
                            listener.onResponse("UPDATE_ERROR");
                        }
                    } catch (JSONException mJE) {
                        listener.onResponse("PARSE_ERROR " + mJE.getMessage());
                    }
                }, error -> listener.onResponse("NETWORK_ERROR " + error)) {
            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Copies the backend's activation attributes into preferences. devicePhase, ValidatedSource
     * and SubscriptionType change only when the attribute is non-null; otherwise the stored value
     * is kept. The trial-day values, end dates and trial status are removed first, so a missing
     * attribute clears the stored value.
     */
    public static void setDeviceActivationParameters(Context context, TrafficControllerAttributes trafficControllerAttributes, SecuredSharedPreferences securedPreferences) {
        DevicePhase devicePhase = trafficControllerAttributes.getDevicePhase();
        if (trafficControllerAttributes.getDevicePhase() != null) {
            securedPreferences.edit().remove("devicePhase").apply();
            securedPreferences.edit().putString("devicePhase", trafficControllerAttributes.getDevicePhase().getKey()).apply();
        }
        if (trafficControllerAttributes.getActivationSource() != null) {
            securedPreferences.edit().remove("ValidatedSource").apply();
            securedPreferences.edit().putString("ValidatedSource", trafficControllerAttributes.getActivationSource().name()).apply();
        }
        if (trafficControllerAttributes.getSubscriptionType() != null) {
            securedPreferences.edit().remove("SubscriptionType").apply();
            securedPreferences.edit().putString("SubscriptionType", trafficControllerAttributes.getSubscriptionType().getSubscriptionTitle()).apply();
        }
        securedPreferences.edit().remove("Device_is_not_valid").apply();
        // The stored flag is the inverse of isValidDevice.
        securedPreferences.edit().putBoolean("Device_is_not_valid", !trafficControllerAttributes.isValidDevice()).apply();
        // TRIAL sets isTrialPeriodActivated, and FREEMIUM sets isTrialPeriodExpired. Any other
        // non-null phase sets both to false. A null phase leaves both untouched.
        if (devicePhase != null) {
            boolean isTrialDevice = devicePhase.equals(DevicePhase.TRIAL);
            securedPreferences.edit().remove("isTrialPeriodActivated").apply();
            securedPreferences.edit().putBoolean("isTrialPeriodActivated", isTrialDevice).apply();
            boolean isFreeMiumDevice = devicePhase.equals(DevicePhase.FREEMIUM);
            securedPreferences.edit().remove("isTrialPeriodExpired").apply();
            securedPreferences.edit().putBoolean("isTrialPeriodExpired", isFreeMiumDevice).apply();
        }
        if (DevicePhase.FREEMIUM.equals(devicePhase) && securedPreferences.getBoolean("isTrialPeriodActivated", false)
                && TextUtils.equals("Enabled", "Disabled")
        ) {
            Intent intent = new Intent(context, TrialEndedActivity.class);
            intent.putExtra("MandatePaymentMethod", "Required");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        Long mSubscriptionEndDate = trafficControllerAttributes.getSubscriptionEndDate();
        // Zero counts as no end date. Both the formatted text and the raw millis are removed in
        // that case, so isSubscriptionExpired is never fed a stale value from this path.
        if (mSubscriptionEndDate != null && !mSubscriptionEndDate.equals(0l)) {
            String subscriptionEndDate = RMHelper.getFormattedDateFromTimestamp(mSubscriptionEndDate);
            securedPreferences.edit().remove("TextSubscriptionEndDate").apply();
            securedPreferences.edit().putString("TextSubscriptionEndDate", subscriptionEndDate).apply();
            securedPreferences.edit().putLong("SubscriptionEndDate", mSubscriptionEndDate).apply();
        } else {
            securedPreferences.edit().remove("TextSubscriptionEndDate").apply();
            securedPreferences.edit().remove("SubscriptionEndDate").apply();
        }
        securedPreferences.edit().remove("trialDaysUsed").apply();
        if (trafficControllerAttributes.getTrialDaysUsed() != null) {
            securedPreferences.edit().putLong("trialDaysUsed", trafficControllerAttributes.getTrialDaysUsed()).apply();
        }
        securedPreferences.edit().remove("trialDays").apply();
        if (trafficControllerAttributes.getTotalTrialDays() != null) {
            securedPreferences.edit().putLong("trialDays", trafficControllerAttributes.getTotalTrialDays()).apply();
        }

        if(TextUtils.isEmpty(trafficControllerAttributes.getTrialEndDate())){
            securedPreferences.edit().remove("trialEndDate").apply();
        }else{
            // The backend's yyyy-MM-dd HH:mm:ss text is stored again in the shorter day,
            // month-abbreviation and year form produced by the long overload.
            Date trialEndDate = RMHelper.getFormattedDateFromTimestamp(trafficControllerAttributes.getTrialEndDate());
            securedPreferences.edit().remove("trialEndDate").apply();
            securedPreferences.edit().putString("trialEndDate", RMHelper.getFormattedDateFromTimestamp(trialEndDate.getTime())).apply();
        }
        if (trafficControllerAttributes.getTrialStatus() == null) {
            securedPreferences.edit().remove("trialStatus").apply();
        } else {
            securedPreferences.edit().remove("trialStatus").apply();
            securedPreferences.edit().putString("trialStatus", trafficControllerAttributes.getTrialStatus().name()).apply();
        }


        // Both values are read back from preferences, not from the attributes. The phase can
        // therefore come from an earlier call when this one carried none.
        String trialStatus = securedPreferences.getString("trialStatus", "");
        String devicePhaseValue = securedPreferences.getString("devicePhase", "");
        // A FREEMIUM device whose trial status is EXPIRED triggers clearAllData once. That method
        // sets CLEARED_DATA_ONCE, so later calls skip it while the flag stays true.
        if (DevicePhase.FREEMIUM.getKey().equalsIgnoreCase(devicePhaseValue)
                && TrialStatus.EXPIRED.name().equalsIgnoreCase(trialStatus)
                && !securedPreferences.getBoolean("CLEARED_DATA_ONCE", false)) {
            RMHelper.clearAllData(context, securedPreferences);
        }
    }

    /**
     * Shows the custom sentinel dialog. mContext supplies the font and starts activities, while
     * the Activity hosts the dialog and plays the transition. Both buttons lead to
     * AppSentryTerrainActivity, but only the enable button first stores sentinelEnabled=true and
     * starts SentinelService.
     */
    public static void showDialogToEnableSentinel(Context mContext, Activity activity) {
        SecuredSharedPreferences securePreferences = UltimatePrivacyApplication.getInstance().getSecurePreferences();
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
        builder.customView(R.layout.partial_enable_sentinel_dialog, true);
        MaterialDialog sentinelDialog = builder.show();
        // The custom view is set on the builder, so it already exists when show() returns and the
        // lookups below can run right away.
        View customView = sentinelDialog.getCustomView();
        TextView dialogTitle = (TextView) customView.findViewById(R.id.text_dialogTitle);
        TextView dialogDesc = (TextView) customView.findViewById(R.id.text_dialogDesc);
        Button enableSentinelButton = (Button) customView.findViewById(R.id.button_enableSentinel);
        Button continueButton = (Button) customView.findViewById(R.id.button_continue);
        // getFont can return null. setTypeface(null) then falls back to the default typeface
        // rather than failing.
        Typeface font = ResourcesCompat.getFont(mContext, R.font.rubik_regular);
        dialogTitle.setTypeface(font);
        dialogDesc.setTypeface(font);
        enableSentinelButton.setTypeface(font);
        continueButton.setTypeface(font);
        enableSentinelButton.setOnClickListener(v -> {
            securePreferences.edit().putBoolean("sentinelEnabled", true).apply();
            SentinelService.initSentinelService(mContext);
            sentinelDialog.dismiss();
            Intent intent = new Intent(mContext, AppSentryTerrainActivity.class);
            // NEW_TASK allows starting the activity from a context that is not an Activity. The
            // slide animation is applied to the passed Activity right after the start.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
        });
        continueButton.setOnClickListener(v -> {
            Intent intent = new Intent(mContext, AppSentryTerrainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
            sentinelDialog.dismiss();
        });
    }

    /**
     * Posts a high-priority low-battery notification with a Dismiss action. The action broadcasts
     * to NotificationCancelReceiver with the notification id as an extra. Posting again with the
     * same id replaces the existing notification rather than adding a second one.
     */
    public static void showLowBatteryNotification(Context context) {
        new Intent(context, ActivateLeanModeReceiver.class);
        // The id comes from a string resource and must parse as an integer. The same number is
        // used for notify() and for the cancel extra, which keeps the two in step.
        int notificationId = Integer.valueOf(context.getString(R.string.lean_mode_notification_id));
        Intent cancelIntent = new Intent(context, NotificationCancelReceiver.class);
        cancelIntent.putExtra("notificationId", notificationId);
        // The request code is fixed, and FLAG_UPDATE_CURRENT rewrites the extras of any earlier
        // PendingIntent with that code instead of creating another one.
        PendingIntent dismissIntent = PendingIntent.getBroadcast(context, 65482, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        TypedValue typedValue = new TypedValue();
        // The TypedValue only holds the resolved color that setColor uses below.
        typedValue.data = ResourcesCompat.getColor(context.getResources(), R.color.colorRedMorphWhite, context.getTheme());
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle("Low Battery");
        bigTextStyle.bigText(context.getString(R.string.lean_mode_notification_text));
        // On Android 8 and later a notification channel with id "notify" must already exist, or
        // the system drops the notification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), "notify")
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.redmorph_logo))
                .setSmallIcon(R.drawable.redmorph_logo)
                .setContentTitle("Low Battery")
                .setContentText(context.getString(R.string.lean_mode_notification_text))
                .setColor(typedValue.data)
                .setStyle(bigTextStyle)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(R.drawable.ic_close_black, "Dismiss", dismissIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setPriority(4);
        } else {
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
        }
        // The notification is not auto-cancelled on tap, so it stays visible until it is dismissed
        // or replaced.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, builder.build());
    }

}
