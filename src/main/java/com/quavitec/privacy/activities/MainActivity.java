/*
 * Runs the splash screen that starts the app. On create it copies legacy and default preference
 * values into the secured preference store, may resend a stored subscription payload to the
 * activation server, and then routes to onboarding or the home screen. goToNextScreen waits 2500
 * ms before checking the FIRST_LAUNCH flag. gotoValidateNextScreen needs a network connection;
 * without one it shows a retry dialog that calls it again with the saved referrerDetails and
 * firstLaunch fields. A view intent with a non-empty uid query parameter skips the delay and goes
 * straight to validation with that referrer. onStart starts or removes the sentinel foreground
 * service according to the stored sentinelEnabled flag.
 */
package com.quavitec.privacy.activities;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import co.ceryle.radiorealbutton.BackgroundHelper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.eyalbira.loadingdots.LoadingDots;
import com.quavitec.intelligent.privacy.sentinel.enums.ActivationSource;
import com.quavitec.intelligent.privacy.sentinel.services.SentinelService;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.SecuredSharedPreferences;
import com.quavitec.privacy.R;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.helpers.resource.SystemAppsHelper;
import com.quavitec.privacy.models.containers.TrackerLibrary;
import com.quavitec.privacy.utils.blanket.StringUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    public static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Lazily built cache used only by the deprecated getSecurePreferences; every other method here
     * reads the application's secured store instead.
     */
    public SecuredSharedPreferences mSecurePreferences;
    public LoadingDots mLoadingDots;
    /**
     * The uid taken from a launching view link, kept so the retry dialog can pass it back to
     * gotoValidateNextScreen.
     */
    public String referrerDetails;
    /**
     * True between onResume and onPause; showErrorDialog returns without showing anything while it
     * is false.
     */
    public boolean isActivityAlive = false;
    /**
     * Set true by goToNextScreen's first-launch path and false for a referrer link; the retry
     * button passes it back so the same branch is retried.
     */
    public boolean firstLaunch;

    /**
     * setDefaultValues writes the defaults declared in R.xml.preferences into a file named
     * SamplePreferences. Each entry is then copied into the secured store, replacing any value
     * under the same key, and the file is deleted. With readAgain false, the library skips writing
     * defaults once it has recorded doing so, so later runs can find the file empty and copy
     * nothing.
     */
    private void enableTrackerBlockerPreferences() {
        final SecuredSharedPreferences secureSharedPreferences = UltimatePrivacyApplication.getInstance().getSecurePreferences();
        PreferenceManager.setDefaultValues(this, "SamplePreferences", Context.MODE_PRIVATE, R.xml.preferences, false);
        Map<String, ?> all = getSharedPreferences("SamplePreferences", Context.MODE_PRIVATE).getAll();
        for (Map.Entry<String, ?> old : all.entrySet()) {

            if (old.getValue() != null) {

                // The type is read from the runtime class name, so values of any other type, such
                // as a Float or a string set, leave mType at -1 and are not copied.
                String type = old.getValue().getClass().getSimpleName();
                final int IS_BOOLEAN = 0;
                final int IS_INTEGER = 1;
                final int IS_STRING = 2;
                final int IS_LONG = 3;
                int mType = -1;
                switch (type) {

                    case "Boolean": {mType = IS_BOOLEAN;}
                    break;
                    case "Integer": {mType = IS_INTEGER;}
                    break;
                    case "String": {mType = IS_STRING;}
                    break;
                    case "Long": {mType = IS_LONG;}
                    break;
                }

                switch (mType) {

                    case IS_BOOLEAN:
                        // Values are re-parsed from their text so each keeps its type in the
                        // secured store; for example Integer 5 becomes "5" and is stored with
                        // putInt as 5. Each put opens its own editor and applies on its own.
                        secureSharedPreferences.edit().putBoolean(old.getKey(), Boolean.parseBoolean(old.getValue().toString())).apply();
                        break;
                    case IS_STRING:
                        secureSharedPreferences.edit().putString(old.getKey(), old.getValue().toString()).apply();
                        break;
                    case IS_INTEGER:
                        secureSharedPreferences.edit().putInt(old.getKey(), Integer.parseInt(old.getValue().toString())).apply();
                        break;
                    case IS_LONG:
                        secureSharedPreferences.edit().putLong(old.getKey(), Long.parseLong(old.getValue().toString())).apply();
                        break;
                }

            }

        }

        // From API 24 the platform removes the file. Older versions delete its XML from the
        // shared_prefs directory by path, and any exception there is only printed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            deleteSharedPreferences("SamplePreferences");
        } else {
            try {
                File file = new File("/data/data/" + getPackageName() + "/shared_prefs/" + "SamplePreferences" + ".xml");
                if (file.exists()) {
                    file.delete();
                }

            } catch (Exception e) {

                e.printStackTrace();
            }
        }
    }

    /**
     * Chooses the next screen only when RMHelper reports a connection; otherwise the retry dialog
     * calls this method again with the stored referrer and firstLaunch values.
     */
    private void gotoValidateNextScreen(Context mContext, String referrer, boolean firstLaunch) {
        SecuredSharedPreferences preferences = UltimatePrivacyApplication.getInstance().getSecurePreferences();

        if (RMHelper.isInternetConnected(mContext)) {

            // On a first launch, FIRST_LAUNCH (default true) chooses onboarding over home.
            // Otherwise a non-empty referrer opens onboarding with it as uniqueReferrerID, and an
            // empty one falls back to goToNextScreen, which waits the splash delay again.
            if (firstLaunch) {

                if (preferences.getBoolean("FIRST_LAUNCH", true)) {
                    Intent intent = new Intent(this, SecureAndProtectOnBoardingActivity.class);
                    startActivity(intent);
                    // finish removes the splash from the back stack, and
                    // overridePendingTransition, called right after, sets the slide animation for
                    // this switch.
                    finish();
                    overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
                } else {
                    Intent intent = new Intent(this, HomeScreenActivity.class);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
                }

            } else {

                if (!TextUtils.isEmpty(referrer)) {

                    Intent intent = new Intent(this, SecureAndProtectOnBoardingActivity.class);
                    intent.putExtra("uniqueReferrerID", referrer);

                    startActivity(intent);
                    finish();
                    overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);

                } else {
                    goToNextScreen();
                }
            }

        } else {
            showErrorDialog(this, getString(R.string.no_internet_title), getString(R.string.no_internet_desc));
        }
    }

    /**
     * Copies every typed value from the default preference file into the secured store with the
     * same type mapping as enableTrackerBlockerPreferences. It then sets
     * UpdateToNewSharePreferences to false so onCreate skips this on later launches. The loading
     * dots are shown and hidden within the same main-thread call, and the old file is left in
     * place.
     */
    private void moveExistingPreferencesToSecured() {
        mLoadingDots.setVisibility(View.VISIBLE);
        final SecuredSharedPreferences secureSharedPreferences = UltimatePrivacyApplication.getInstance().getSecurePreferences();
        final UltimatePrivacyApplication applicationInstance = UltimatePrivacyApplication.getInstance();
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Map<String, ?> all = preferences.getAll();
        for (Map.Entry<String, ?> old : all.entrySet()) {

            if (old.getValue() != null) {

                String type = old.getValue().getClass().getSimpleName();
                final int IS_BOOLEAN = 0;
                final int IS_INTEGER = 1;
                final int IS_STRING = 2;
                final int IS_LONG = 3;
                int mType = -1;
                switch (type) {

                    case "Boolean": {mType = IS_BOOLEAN;}
                    break;
                    case "Integer": {mType = IS_INTEGER;}
                    break;
                    case "String": {mType = IS_STRING;}
                    break;
                    case "Long": {mType = IS_LONG;}
                    break;
                }

                switch (mType) {

                    case IS_BOOLEAN:
                        secureSharedPreferences.edit().putBoolean(old.getKey(), Boolean.parseBoolean(old.getValue().toString())).apply();
                        break;
                    case IS_STRING:
                        secureSharedPreferences.edit().putString(old.getKey(), old.getValue().toString()).apply();
                        break;
                    case IS_INTEGER:
                        secureSharedPreferences.edit().putInt(old.getKey(), Integer.parseInt(old.getValue().toString())).apply();
                        break;
                    case IS_LONG:
                        secureSharedPreferences.edit().putLong(old.getKey(), Long.parseLong(old.getValue().toString())).apply();
                        break;
                }

            }

        }
        secureSharedPreferences.edit().putBoolean("UpdateToNewSharePreferences", false).apply();
        mLoadingDots.setVisibility(View.GONE);
    }

    /**
     * Shows a non-cancelable dialog built from the onboarding-completed layout, so its button is
     * the only way out. The button cancels the dialog and retries validation.
     */
    private void showErrorDialog(Context context, String title, String detail) {

        if (!isActivityAlive) {return;}

        // show() creates the dialog window first; setContentView then replaces its content, so the
        // lookups below find views from that layout.
        AlertDialog dialog = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle)
                .show();

        dialog.setContentView(R.layout.dialog_onboarding_completed);
        dialog.setCancelable(false);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView dialogTitle = dialog.findViewById(R.id.text_onBoardingCompletePageTitle);
        TextView dialogDetail = dialog.findViewById(R.id.text_onBoardingCompleteDesc);
        Button mProceed = dialog.findViewById(R.id.button_proceed);
        ImageView doneIcon = dialog.findViewById(R.id.image_onBoardingDone);

        Typeface rubikBold = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_medium);
        Typeface rubikLight = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_light);

        dialogTitle.setTypeface(rubikBold);
        dialogDetail.setTypeface(rubikLight);
        mProceed.setTypeface(rubikBold);

        Drawable drawable = getResources().getDrawable(R.drawable.ic_info_24px, null);
        // SRC_IN keeps the icon's shape and fills it with the red color, replacing the drawable's
        // own colors.
        drawable.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R.color.colorRedMorphRed, null), PorterDuff.Mode.SRC_IN));
        doneIcon.setImageDrawable(drawable);

        dialogTitle.setText(title);
        dialogDetail.setText(detail);
        mProceed.setText(getResources().getString(R.string.try_again));

        mProceed.setOnClickListener(v -> {
            dialog.cancel();
            gotoValidateNextScreen(context, referrerDetails, firstLaunch);
        });

    }

    /**
     * Reads the device identifier on a background thread, then in onPostExecute, on the main
     * thread, builds a JSON body and queues a POST on a Volley queue. A SUCCESS result clears
     * updateFailed and subscriptionJSON, so the next onCreate does not resend. Any other outcome
     * leaves both keys in place.
     */
    private void updateDeviceDetailsToServer(Context context, String subscriptionJSON) {

        new AsyncTask<Void, Void, String>() {
            @Override
            public String doInBackground(Void... voids) {
                return RMHelper.getUniqueIdentifier(context);
            }

            @Override
            public void onPostExecute(String snValue) {
                final UltimatePrivacyApplication applicationInstance = UltimatePrivacyApplication.getInstance();
                final SecuredSharedPreferences preferences = applicationInstance.getSecurePreferences();
                TrackerLibrary mTrackerLibrary = applicationInstance.getTrackerLibrary();

                RequestQueue queue = BackgroundHelper.newRequestQueue(context);
                Map<String, Object> paramsSend = new HashMap<>();
                String urlString;
                String source = preferences.getString("ValidatedSource", "");
                // The store endpoint with the GPSB code is used only when ValidatedSource counts
                // as a store source and the payload is non-empty. Every other case uses the
                // generic endpoint with an empty activation code.
                if (!ActivationSource.isPlayStore(source) || TextUtils.isEmpty(subscriptionJSON)) {

                    paramsSend.put("activationCode", "");
                    urlString = "https://accounts.vendor.example/prod_api/activateFreemiumDevice/activate";
                } else {

                    paramsSend.put("activationCode", "GPSB");
                    urlString = "https://accounts.vendor.example/prod_api/activateFreemiumDevice/activate/playstore";
                }
                // The date is formatted as day/month/year in the default locale.
                String todayDate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date());
                paramsSend.put("today", todayDate.trim());
                paramsSend.put("deviceDetails", RMHelper.getDeviceDetails());
                paramsSend.put("serialNumber", snValue);
                paramsSend.put("purchasePayload", subscriptionJSON);
                paramsSend.put("trackerDefinitionVersion", mTrackerLibrary.subscription.rmSettingVersion);
                paramsSend.put("appVersionName", "1.1.2");
                paramsSend.put("forPackageName", "com.quavitec.intelligent.privacy.quantum.flare");

                JSONObject jsonObject = new JSONObject(paramsSend);

                Response.Listener<JSONObject> mValidUserSuccess = response -> {
                    String TAG_OBJECT_META = "meta";

                    String TAG_META_RESULT = "result";

                    String TAG_SUBSCRIPTION_END_DATE = "psSubscriptionEndDate";
                    String TAG_AUTO_RENEWAL = "psAutoRenewal";

                    if (response != null) {

                        try {
                            // meta must be a JSON object. A missing key or a non-object value
                            // throws, and the exception is only printed.
                            if (response.get(TAG_OBJECT_META) != null) {

                                JSONObject meta = (JSONObject) response.get(TAG_OBJECT_META);

                                if ("SUCCESS".equalsIgnoreCase(meta.get(TAG_META_RESULT).toString())) {

                                    preferences.edit().remove("updateFailed").apply();
                                    preferences.edit().remove("subscriptionJSON").apply();
                                    if (meta.has(TAG_SUBSCRIPTION_END_DATE)) {
                                        // A zero end date is ignored, so any date stored earlier
                                        // is kept.
                                        if (meta.getLong(TAG_SUBSCRIPTION_END_DATE) != 0) {
                                            preferences.edit().putLong("SubscriptionEndDate", meta.getLong(TAG_SUBSCRIPTION_END_DATE)).apply();
                                        }
                                    }
                                    if (meta.has(TAG_AUTO_RENEWAL)) {
                                        // The renewal flag is stored only when its text is
                                        // non-empty; getBoolean also accepts the strings "true"
                                        // and "false".
                                        if (!TextUtils.isEmpty(meta.get(TAG_AUTO_RENEWAL).toString())) {
                                            preferences.edit().putBoolean("AtuoRenewal", meta.getBoolean(TAG_AUTO_RENEWAL)).apply();
                                        }
                                    }
                                    // The loading dots are hidden only on this success path.
                                    mLoadingDots.setVisibility(View.GONE);
                                }
                            }

                        } catch (JSONException e) {
                            e.getLocalizedMessage();
                            e.printStackTrace();
                        }

                    }
                };

                Response.ErrorListener mValidUserFailure = error -> {
                };

                // Overrides the body content type to plain application/json, without a charset
                // suffix.
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, urlString, jsonObject, mValidUserSuccess, mValidUserFailure) {

                    @Override
                    public String getBodyContentType() {return "application/json";}
                };

                queue.add(jsonObjectRequest);
            }
        }.execute();
    }

    /**
     * Removes the platform action bar's shadow when that bar exists; when getActionBar returns
     * null nothing changes.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void disableToolbarElevation() {
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setElevation(0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        if (StringUtils.equalsIgnoreCase("release", "developer")) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
                StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                        .detectDiskReads()
                        .detectDiskWrites()
                        .detectNetwork()
                        .penaltyLog()
                        .build());
                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                        .detectLeakedSqlLiteObjects()
                        .detectLeakedClosableObjects()
                        .penaltyLog()
                        .penaltyDeath()
                        .build());
            }
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        Typeface font = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular);

        TextView appNameTitle = findViewById(R.id.redmorphTitle);
        TextView appNameTagText1 = findViewById(R.id.redmorphTagText1);
        TextView appNameTagText2 = findViewById(R.id.redmorphTagText2);
        mLoadingDots = findViewById(R.id.loadingDots);

        appNameTitle.setTypeface(font);
        appNameTagText1.setTypeface(font);
        appNameTagText2.setTypeface(font);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            disableToolbarElevation();
        }

        final UltimatePrivacyApplication applicationInstance = UltimatePrivacyApplication.getInstance();
        final SecuredSharedPreferences preferences = applicationInstance.getSecurePreferences();
        // If an earlier upload left updateFailed set and a payload is stored, the upload is
        // retried. The call is posted to the main thread's queue twice over, so it runs after
        // onCreate returns and after whatever was queued in between.
        if (preferences.getBoolean("updateFailed", false)) {

            String json = preferences.getString("subscriptionJSON", null);
            if (json != null) {
                String details = " Subscription details json " + json;
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        Handler handler1 = new Handler();
                        handler1.post(() -> updateDeviceDetailsToServer(getApplicationContext(), json));
                    }
                });
            }

        }

        Configuration config = getResources().getConfiguration();
        int smallestScreenWidthDp = config.smallestScreenWidthDp;
        int screenHeightDp = config.screenHeightDp;

        // The migration flag defaults to true and the migration sets it false, so it runs once.
        // Because enableTrackerBlockerPreferences runs afterwards, any default it copies replaces
        // a migrated value with the same key.
        if (preferences.getBoolean("UpdateToNewSharePreferences", true)) {
            moveExistingPreferencesToSecured();
        }

        enableTrackerBlockerPreferences();

        Intent intent = getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();

        // For a view intent, data is read without a null check. A non-empty uid sets firstLaunch
        // false and validates right away without the splash delay; other launches take the delayed
        // path.
        if (Intent.ACTION_VIEW.equals(action)) {

            referrerDetails = data.getQueryParameter("uid");

            if (!TextUtils.isEmpty(referrerDetails)) {
                firstLaunch = false;
                gotoValidateNextScreen(this, referrerDetails, firstLaunch);
            } else {
                goToNextScreen();
            }
        } else {
            goToNextScreen();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets showErrorDialog display dialogs again once the activity is in the foreground.
        isActivityAlive = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isActivityAlive = false;
    }

    /**
     * After 2500 ms on the main thread, creates user_defined_rules.json in the files directory if
     * it is missing. It then checks FIRST_LAUNCH (default true): a first launch goes to
     * gotoValidateNextScreen with an empty referrer, which needs a connection. A returning user
     * goes straight to home with no network check.
     */
    public void goToNextScreen() {
        final UltimatePrivacyApplication applicationInstance = UltimatePrivacyApplication.getInstance();
        final SecuredSharedPreferences preferences = applicationInstance.getSecurePreferences();

        Context context = this.getApplicationContext();
        int SPLASH_DISPLAY_TIME = 2500;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                File ruleFile = new File(context.getFilesDir(), "user_defined_rules.json");

                if (!ruleFile.exists()) {
                    SystemAppsHelper.createUserDefinedRuleSet(ruleFile, context);
                }

                // firstLaunch is set before the call so that a retry from the error dialog takes
                // the same first-launch branch.
                if (preferences.getBoolean("FIRST_LAUNCH", true)) {

                    firstLaunch = true;
                    gotoValidateNextScreen(context, "", firstLaunch);

                } else {

                    Intent homeIntent = new Intent(MainActivity.this, HomeScreenActivity.class);
                    startActivity(homeIntent);
                    finish();
                    overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
                }


            }
        }, SPLASH_DISPLAY_TIME);
    }

    /**
     * Runs on every start. sentinelEnabled defaults to false, in which case the service's
     * foreground state is removed and the string is passed along as a label.
     */
    @Override
    public void onStart() {
        super.onStart();

        SecuredSharedPreferences secureSharedPreferences = UltimatePrivacyApplication.getInstance().getSecurePreferences();
        boolean sentinelEnabled = secureSharedPreferences.getBoolean("sentinelEnabled", false);

        if (sentinelEnabled) {
            SentinelService.initSentinelService(getApplicationContext());
        } else {
            SentinelService.removeForeground(getApplicationContext(), "MainActivity 114");
        }
    }

    /**
     * Builds a SecuredSharedPreferences on the first call and returns that same instance
     * afterwards.
     */
    @Deprecated
    public SecuredSharedPreferences getSecurePreferences() {
        if (mSecurePreferences == null) {
            mSecurePreferences = new SecuredSharedPreferences(this, "SecureSharedPrefs", "RMSecuredPrefs", true);
        }
        return mSecurePreferences;
    }
}
