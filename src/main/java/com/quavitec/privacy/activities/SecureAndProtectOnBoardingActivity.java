/*
 * Runs the onboarding step that decides which screen a newly started app opens next. onCreate
 * handles a referral ID passed in the launching intent, or waits two seconds and checks
 * connectivity and cached trial flags. When those flags do not settle the route, an IAB binding
 * reads the active subscription and validateDevice posts the device identifier and purchase data
 * to the activation backend. The backend's meta object then goes through callOnFailureResult, the
 * referral dialogs or deviceValidated. Each of these ends by starting the VPN-permission, home or
 * trial-ended screen and finishing. The steps share state through the secure preferences and
 * through the running, isActivityAlive and autoRenewing fields.
 */
package com.quavitec.privacy.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import co.ceryle.radiorealbutton.BackgroundHelper;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.eyalbira.loadingdots.LoadingDots;
import com.quavitec.intelligent.privacy.sentinel.abstracts.ActivationPortalInterface;
import com.quavitec.intelligent.privacy.sentinel.enums.TrialStatus;
import com.quavitec.intelligent.privacy.sentinel.models.containers.TrafficControllerAttributes;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.SecuredSharedPreferences;
import com.quavitec.privacy.R;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.billing.IAB;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.models.containers.TrackerLibrary;
import com.quavitec.privacy.utils.blanket.StringUtils;
import com.quavitec.privacy.utils.blocker.Util;
import com.quavitec.privacy.validators.TextValidator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class SecureAndProtectOnBoardingActivity extends AppCompatActivity {

    public static final String TAG = SecureAndProtectOnBoardingActivity.class.getSimpleName();
    public Button mActivationCodeButton;
    public TextView textViewValidatingActivationText;
    /**
     * Referral ID read from the launching intent's extras; it stays null when none was passed. The
     * SUCCESS branch of validateDevice checks it together with the stored UniqueReferralID to tell
     * a plain validation from a referral one.
     */
    public String uniqueReferrerID;
    /**
     * Set in onCreate and cleared in onDestroy. The Volley error listener checks it so that no
     * dialog or navigation is attempted once the activity has been destroyed.
     */
    public boolean running = false;
    /**
     * True only between onResume and onPause. showErrorDialog returns without showing anything
     * while it is false, so an error that arrives while the screen is paused is dropped.
     */
    public boolean isActivityAlive = false;
    /**
     * Set from the first active subscription's psAutoRenewal flag in checkSubscriptionAndValidate
     * before validateDevice is posted. When true, the referral ID is left out of the request body
     * and the subscription dialog shows the already-subscribed message.
     */
    public boolean autoRenewing = false;
    public LoadingDots mLoadingDots;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secure_protect);

        if (StringUtils.equalsIgnoreCase("release", "developer")) {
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
        // Must be set before any request is queued; the error listener does nothing unless this is
        // true.
        running = true;
        UltimatePrivacyApplication app = UltimatePrivacyApplication.getInstance();
        SecuredSharedPreferences prefs = app.getSecurePreferences();
        TextView rmTitle = (TextView) findViewById(R.id.text_rmTitle);
        TextView rmDesc = (TextView) findViewById(R.id.text_rmDesc);
        textViewValidatingActivationText = (TextView) findViewById(R.id.text_validatingActivationText);
        EditText editTextActivationCode = (EditText) findViewById(R.id.edit_activationCode);
        mActivationCodeButton = (Button) findViewById(R.id.button_submitActivation);
        TextView textViewActivationCodeLabel = (TextView) findViewById(R.id.text_activationCode);
        mLoadingDots = (LoadingDots) findViewById(R.id.loadingDots);

        // Enables submission only for input of 9 to 15 characters inclusive. For example, 8
        // characters disable the button and 9 enable it.
        editTextActivationCode.addTextChangedListener(new TextValidator(editTextActivationCode) {
            @Override
            public void validate(TextView textView, String input) {
                if (!TextUtils.isEmpty(input) && input.length() >= 9 && input.length() <= 15) {
                    mActivationCodeButton.setAlpha(1);
                    mActivationCodeButton.setEnabled(true);
                } else {
                    mActivationCodeButton.setAlpha(.5f);
                    mActivationCodeButton.setEnabled(false);
                }
            }
        });
        // Start disabled, because the validator runs only on text changes; otherwise the button
        // would keep its default enabled state until the first edit.
        mActivationCodeButton.setEnabled(false);
        mActivationCodeButton.setAlpha(.5f);

        Typeface regularFont = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular);
        Typeface mediumFont = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_medium);
        rmTitle.setTypeface(mediumFont);
        rmDesc.setTypeface(regularFont);
        textViewActivationCodeLabel.setTypeface(regularFont);
        mActivationCodeButton.setTypeface(regularFont);
        editTextActivationCode.setTypeface(regularFont);
        textViewValidatingActivationText.setTypeface(regularFont);

        // The dots stay visible until validateDevice gets a response with a meta object or an
        // error, and both paths hide them again.
        mLoadingDots.setVisibility(View.VISIBLE);

        Intent startingIntent = getIntent();
        // Referral path: runs only when the launching intent carries a uniqueReferrerID extra.
        // Every other launch takes the delayed goToNextScreen route below.
        if (startingIntent != null && startingIntent.getExtras() != null && startingIntent.getExtras().containsKey("uniqueReferrerID")) {
            uniqueReferrerID = startingIntent.getExtras().getString("uniqueReferrerID");
            Log.d(TAG, "Unique Id is : " + uniqueReferrerID);
            // Persisted so that validateDevice includes it in the request body and the SUCCESS
            // branch treats the reply as a referral. deviceValidated removes it again once routing
            // happens.
            prefs.edit().putString("UniqueReferralID", uniqueReferrerID).apply();
            textViewValidatingActivationText.setVisibility(View.VISIBLE);
            // The source that was validated earlier, as stored in preferences, picks the branch.
            // PLAYSTORE_INDIA and SPECIALS get special handling, and any other value, including a
            // missing one, validates the device.
            if ("PLAYSTORE_INDIA".equalsIgnoreCase(prefs.getString("ValidatedSource", ""))) {
                // With auto-renewal already recorded, the referral is not applied. The dialog's
                // button calls deviceValidated with null, which routes on FIRST_LAUNCH alone
                // without contacting the backend.
                if (prefs.getBoolean("AtuoRenewal", false)) {
                    //Show Dialog and proceed to Onboarding
                    showActivationSuccessDialog(this, getString(R.string.referral_code_not_used), getString(R.string.referral_error_code_not_used), getString(R.string.referrall_gotit_button), null);
                } else {
                    final Context context = this;
                    // This path never runs checkSubscriptionAndValidate, so autoRenewing is still
                    // false here. Passing null details means the request body carries the referral
                    // ID but no purchasePayload.
                    new Handler().postDelayed(() -> {
                        validateDevice(context, null);
                    }, 500);
                }
            } else if ("SPECIALS".equalsIgnoreCase(prefs.getString("ValidatedSource", ""))) {
                // A lifetime purchase already exists, so the referral is skipped and the dialog's
                // button goes straight to deviceValidated with null.
                showActivationSuccessDialog(this, getString(R.string.referral_code_not_used), getString(R.string.referral_error_already_has_lifetime), getString(R.string.proceed_btn), null);
            } else {
                final Context context = this;
                new Handler().postDelayed(() -> {
                    validateDevice(context, null);
                }, 500);
            }

        } else {
            final Context context = this;
            // Without a referral, the screen waits 2000 ms before deciding where to go next.
            new Handler().postDelayed(() -> {
                goToNextScreen(context);
            }, 2000);
        }
    }

    /**
     * Routes by connectivity and cached trial flags. Only when no shortcut applies does it start
     * the subscription and backend check. It is also the retry target of every error dialog's
     * button.
     */
    private void goToNextScreen(Context context) {
        UltimatePrivacyApplication app = UltimatePrivacyApplication.getInstance();
        SecuredSharedPreferences prefs = app.getSecurePreferences();
        if (RMHelper.isInternetConnected(context)) {
            // The default is false here, so a missing flag counts as not a first launch and always
            // falls through to the subscription check.
            boolean isFirstLaunch = prefs.getBoolean("FIRST_LAUNCH", false);
            // Both shortcut branches clear the task, so pressing back from the permission screen
            // cannot return here.
            if (isFirstLaunch && prefs.contains("isTrialPeriodActivated")) {
                //state: Trial period available for the 1st launch itself.
                Intent mainIntent = new Intent(context, RequestVpnPermissionOnBoardingActivity.class);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(mainIntent);
                finish();
            } else if (isFirstLaunch && (prefs.contains("isTrialPeriodExpired") || prefs.contains("Device_is_not_valid"))) {
                //State: App is launched for the 1st time, but trialPeriod has Expired or the backend declared it as invalid.
                Intent mainIntent = new Intent(context, RequestVpnPermissionOnBoardingActivity.class);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(mainIntent);
                finish();
            } else {
                // Online, with no cached trial state deciding the route, the current subscription
                // must be read and sent to the backend.
                checkSubscriptionAndValidate(context);
            }
        } else {
            // The retry button of this dialog calls goToNextScreen again, which repeats the
            // connectivity check.
            showErrorDialog(this, getString(R.string.no_internet_title), getString(R.string.no_internet_desc), null, null);
        }
    }

    /**
     * Binds the billing helper and, in its callback, reads the first active subscription before
     * handing the list to validateDevice. A failure in the callback still validates, using an
     * empty list, so the backend check always runs.
     */
    private void checkSubscriptionAndValidate(Context context) {
        IAB iab = new IAB(iabResult -> {
            try {

                // The purchased and available flags are only logged; routing depends on the
                // subscription details list alone.
                boolean isSubscriptionPurchased = iabResult.isPurchased("com.in.ultimate.security.subscription");
                Log.d(TAG, "Subscription isPurchased -> " + isSubscriptionPurchased);

                boolean isSubscriptionAvailable = iabResult.isAvailable("com.in.ultimate.security.subscription");
                Log.d(TAG, "Subscription isAvailable -> " + isSubscriptionAvailable);

                Log.d(TAG, "Subscription Details  -> " + iabResult.getActiveSubscriptionDetails());

                ArrayList activeSubscriptionDetails = iabResult.getActiveSubscriptionDetails();
                if (activeSubscriptionDetails != null && activeSubscriptionDetails.size() > 0) {
                    try {
                        // Only the first active subscription is inspected; its string form is
                        // parsed as JSON to read psAutoRenewal. A parse failure is logged, and
                        // autoRenewing then keeps its previous value.
                        JSONObject jsonObject = new JSONObject(activeSubscriptionDetails.get(0).toString());
                        autoRenewing = jsonObject.has("psAutoRenewal") && jsonObject.getBoolean("psAutoRenewal");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // autoRenewing is assigned before this post, so validateDevice sees the final
                // value when it decides whether to send the referral ID.
                new Handler().post(() -> {
                    validateDevice(context, activeSubscriptionDetails);
                });

            } catch (IllegalArgumentException | JSONException | RemoteException e) {
                Log.d(TAG, "Exception:  " + e.getLocalizedMessage());
                new Handler().post(() -> {
                    // An empty list, like a null one, sends the request without a purchasePayload
                    // field.
                    validateDevice(context, new ArrayList());
                });
            }
        }, this);
        // The attribute fetch starts right after binding and runs independently of the IAB
        // callback. Nothing orders its completion against validateDevice.
        iab.bind();
        getLatestAttributesFromBackend(context);
    }

    /**
     * Reads the device identifier on a background thread, then on the UI thread either blocks on
     * an unknown-serial dialog or posts the activation request. Its response listener routes on
     * meta.result to deviceValidated, the referral dialogs, the expired-trial shortcut or
     * callOnFailureResult.
     */
    private void validateDevice(Context context, ArrayList activeSubscriptionDetails) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // getUniqueIdentifier runs in doInBackground so that its work stays off the main
                // thread; onPostExecute then runs on the UI thread.
                return RMHelper.getUniqueIdentifier(context);
            }

            @Override
            protected void onPostExecute(String serialNumber) {
                UltimatePrivacyApplication app = UltimatePrivacyApplication.getInstance();
                TrackerLibrary library = app.getTrackerLibrary();
                SecuredSharedPreferences prefs = app.getSecurePreferences();
                // Without a usable identifier the device cannot be validated. The non-cancelable
                // dialog's only button finishes the activity.
                if (TextUtils.isEmpty(serialNumber) || StringUtils.equalsIgnoreCase(serialNumber, "unknown")) {
                    final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SecureAndProtectOnBoardingActivity.this);
                    alertDialogBuilder.setTitle(getString(R.string.error_title_for_unknown_serial));
                    alertDialogBuilder
                            .setMessage(getString(R.string.error_desc_for_unknown_serial));
                    alertDialogBuilder.setPositiveButton("OKAY", (dialog, which) -> {
                        dialog.dismiss();
                        finish();
                    });
                    alertDialogBuilder.setCancelable(false);


                    final AlertDialog dialog = alertDialogBuilder.create();
                    dialog.show();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.rmThemeColor, null));
                    } else {
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.rmThemeColor));
                    }
                } else {
                    Date today = new Date();
                    // The date is formatted as a two-digit day, two-digit month and four-digit
                    // year separated by slashes, using the default locale. It is sent together
                    // with the time zone ID so the backend can interpret it.
                    SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                    String toDayStr = format.format(today);
                    Map<String, Object> jsonObjectMap = new HashMap<>();
                    RequestQueue queue = BackgroundHelper.newRequestQueue(context);

                    // The request always sends an empty activationCode; this path validates the
                    // device itself rather than a typed code.
                    jsonObjectMap.put("activationCode", "");
                    // The referral ID is sent only when one is stored and the first subscription
                    // is not auto-renewing.
                    if (prefs.contains("UniqueReferralID") && !autoRenewing) {
                        jsonObjectMap.put("uniqueReferralId", prefs.getString("UniqueReferralID", ""));
                    }
                    if (activeSubscriptionDetails != null && activeSubscriptionDetails.size() > 0) {
                        // The purchasePayload field carries the first active subscription's string
                        // form exactly as the IAB helper returned it.
                        jsonObjectMap.put("purchasePayload", activeSubscriptionDetails.get(0).toString());
                    }
                    jsonObjectMap.put("today", toDayStr.trim());
                    jsonObjectMap.put("deviceDetails", RMHelper.getDeviceDetails());
                    jsonObjectMap.put("serialNumber", serialNumber);
                    jsonObjectMap.put("trackerDefinitionVersion", library.subscription.rmSettingVersion);
                    jsonObjectMap.put("appVersionName", "1.1.2");
                    jsonObjectMap.put("forPackageName", "com.quavitec.intelligent.privacy.quantum.flare");
                    jsonObjectMap.put("timeZoneId", TimeZone.getDefault().getID());
                    Log.d(TAG, "validate device JSON is " + (new JSONObject(jsonObjectMap)));
                    String url = "https://accounts.privacy-backend.example/prod_api/activateFreemiumDevice/activate";

                    JsonObjectRequest stringRequest = new JsonObjectRequest(
                            Request.Method.POST,
                            url,
                            new JSONObject(jsonObjectMap),
                            response -> {
                                Log.d(TAG, "ValidateDevice -> response is  " + response);
                                if (response != null) {
                                    try {
                                        // With org.json, get throws JSONException for a missing
                                        // key. A response without meta therefore lands in the
                                        // catch below, is only logged, and leaves the progress
                                        // dots showing.
                                        if (response.get("meta") != null) {

                                            textViewValidatingActivationText.setVisibility(View.GONE);
                                            mLoadingDots.setVisibility(View.GONE);

                                            JSONObject meta = (JSONObject) response.get("meta");
                                            String result = meta.get("result").toString();
                                            String failedReason = "";
                                            if (meta.has("failed-reason")) {
                                                failedReason = meta.get("failed-reason").toString();
                                            }
                                            // SUCCESS branches on whether this is a referral. With
                                            // no stored ID and no intent ID, the result is applied
                                            // directly; otherwise the lifetime and already-used
                                            // flags decide which dialog, if any, comes first.
                                            if ("SUCCESS".equalsIgnoreCase(result)) {
                                                if (!prefs.contains("UniqueReferralID") && TextUtils.isEmpty(uniqueReferrerID)) {
                                                    Log.d(TAG, "Unique Id not profided");
                                                    deviceValidated(meta);
                                                } else {
                                                    // An existing lifetime subscription overrides the
                                                    // referral, and the dialog still forwards meta to
                                                    // deviceValidated.
                                                    if (meta.has("deviceHasLifetimeSubs") && meta.getBoolean("deviceHasLifetimeSubs")) {
                                                        String title = getString(R.string.referral_code_not_used);
                                                        String desc = getString(R.string.referral_error_already_has_lifetime);
                                                        String okText = getString(R.string.proceed_btn);
                                                        showActivationSuccessDialog(SecureAndProtectOnBoardingActivity.this, title, desc, okText, meta);
                                                    } else {
                                                        // If the referral ID was already used, the meta is
                                                        // applied directly with no dialog. Otherwise
                                                        // showActivationDialogForSubscriptions picks the
                                                        // message.
                                                        if (meta.has("referralIDAlreadyUsed") && meta.getBoolean("referralIDAlreadyUsed")) {
                                                            deviceValidated(meta);
                                                        } else {
                                                            showActivationDialogForSubscriptions(meta);
                                                        }
                                                    }
                                                }

                                            } else if ("FAILED".equalsIgnoreCase(result)) {

                                                // Only this exact failed-reason (compared ignoring
                                                // case) is treated as an expired trial. It writes
                                                // both the boolean flag and the status name before
                                                // opening the permission screen.
                                                if (!TextUtils.isEmpty(failedReason) && "Invalid status:EXPIRED".equalsIgnoreCase(failedReason)) {
                                                    prefs.edit().putBoolean("isTrialPeriodExpired", true).apply();
                                                    prefs.edit().putString("trialStatus", TrialStatus.EXPIRED.name()).apply();
                                                    Intent mainIntent = new Intent(SecureAndProtectOnBoardingActivity.this, RequestVpnPermissionOnBoardingActivity.class);
                                                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                    startActivity(mainIntent);
                                                    finish();
                                                } else {
                                                    // Any other FAILED reason, and any result other than
                                                    // SUCCESS or FAILED below, goes through
                                                    // callOnFailureResult, which decides from
                                                    // preferences.
                                                    callOnFailureResult(meta);
                                                }
                                            } else {
                                                callOnFailureResult(meta);
                                            }

                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                            }, error -> {
                        // Callbacks can arrive after the user has left. Both checks stop dialogs
                        // or navigation on a finishing or destroyed activity.
                        if (!isFinishing()) {
                            if (running) {

                                String errorMessage;
                                String errorCode;

                                // The progress indicators are hidden for every error type,
                                // including a ParseError, which shows nothing else.
                                textViewValidatingActivationText.setVisibility(View.GONE);
                                mLoadingDots.setVisibility(View.GONE);

                                NetworkResponse response = error.networkResponse;

                                if (response != null) {
                                    Map<String, String> headers = response.headers;
                                    if (headers != null) {
                                        errorMessage = headers.get("errorMessage");
                                        errorCode = headers.get("errorCode");
                                    }
                                }
                                // Timeout, no-connection, auth and network errors each show a
                                // dialog whose retry button re-runs goToNextScreen from the start.
                                if (error instanceof TimeoutError) {
                                    Log.d(TAG, "Time out error " + error);
                                    showErrorDialog(SecureAndProtectOnBoardingActivity.this, getString(R.string.error_title_timeout), getString(R.string.error_desc_timeout), null, null);
                                } else if (error instanceof NoConnectionError) {
                                    // NoConnectionError is a subclass of Volley's NetworkError, so
                                    // it must be tested before the generic NetworkError branch to
                                    // get its own message.
                                    Log.d(TAG, "No Connection error " + error);
                                    showErrorDialog(SecureAndProtectOnBoardingActivity.this, getString(R.string.error_title_no_connection), getString(R.string.error_desc_no_connection), null, null);
                                } else if (error instanceof AuthFailureError) {
                                    Log.d(TAG, "Authentication Failed " + error);
                                    showErrorDialog(SecureAndProtectOnBoardingActivity.this, getString(R.string.error_title_auth_error), getString(R.string.error_desc_auth_error), null, null);
                                } else if (error instanceof ServerError) {
                                    Log.d(TAG, "Server error " + error);
                                    // A server error does not block onboarding; the user continues
                                    // to the permission screen without validation results.
                                    Intent mainIntent = new Intent(getApplicationContext(), RequestVpnPermissionOnBoardingActivity.class);
                                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(mainIntent);
                                    finish();
                                } else if (error instanceof NetworkError) {
                                    Log.d(TAG, "Network error " + error);
                                    showErrorDialog(SecureAndProtectOnBoardingActivity.this, getString(R.string.error_title_network_error), getString(R.string.error_desc_network_error), null, null);
                                } else if (error instanceof ParseError) {
                                    // A ParseError is only logged: the user stays on this screen
                                    // with the progress indicators hidden and no dialog.
                                    Log.d(TAG, "Parser error " + error);
                                }
                            }
                        }
                    }) {
                        @Override
                        public String getBodyContentType() {
                            // Overrides the request body's content type with plain
                            // application/json.
                            return "application/json";
                        }

                    };
                    // Volley adds timeout times multiplier after each retry. With multiplier 1.0,
                    // the three attempts wait 60 s, 120 s and 240 s.
                    stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                            60000, /*socket timeout in millis - 60 seconds*/
                            2,
                            1.0f));
                    // The queue comes from BackgroundHelper.newRequestQueue; the listeners above
                    // run when the request completes.
                    queue.add(stringRequest);
                }
            }
        }.execute();
    }

    /**
     * Handles every non-SUCCESS result except an expired trial. A returning user goes home. On a
     * first launch, the trial numbers from meta are cached, and the trialStatus already in
     * preferences picks the next step. This method never writes trialStatus itself.
     */
    private void callOnFailureResult(JSONObject meta) throws JSONException {
        UltimatePrivacyApplication app = UltimatePrivacyApplication.getInstance();
        SecuredSharedPreferences prefs = app.getSecurePreferences();
        // The default is true here, unlike goToNextScreen, so a missing flag counts as a first
        // launch.
        boolean isFirstLaunch = prefs.getBoolean("FIRST_LAUNCH", true);
        if (!isFirstLaunch) {
            Intent mainIntent = new Intent(SecureAndProtectOnBoardingActivity.this, HomeScreenActivity.class);
            startActivity(mainIntent);
            finish();
        } else {
            // Each trial field is copied only when present, so values cached by an earlier run
            // survive a meta that omits them.
            if (meta.has("totalTrialDays")) {
                prefs.edit().putLong("trialDays", meta.getLong("totalTrialDays")).apply();
            }
            if (meta.has("trialDaysUsed")) {
                prefs.edit().putLong("trialDaysUsed", meta.getLong("trialDaysUsed")).apply();
            }
            if (meta.has("statusLastUpdated")) {
                // statusLastUpdated is converted from its string form. A non-numeric value throws
                // NumberFormatException, which the JSONException handlers in this class do not
                // catch.
                prefs.edit().putLong("trialPeriodExpiredDate", Long.valueOf(meta.get("statusLastUpdated").toString())).apply();
            }
            // Both known statuses lead to the permission screen and differ only in which flag they
            // set. That flag is what goToNextScreen's first-launch shortcuts read on the next
            // start.
            if (TrialStatus.EXPIRED.name().equalsIgnoreCase(prefs.getString("trialStatus", ""))) {
                prefs.edit().putBoolean("isTrialPeriodExpired", true).apply();
                Intent mainIntent = new Intent(SecureAndProtectOnBoardingActivity.this, RequestVpnPermissionOnBoardingActivity.class);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(mainIntent);
                finish();
            } else if (TrialStatus.AVAILABLE.name().equalsIgnoreCase(prefs.getString("trialStatus", ""))) {
                prefs.edit().putBoolean("isTrialPeriodActivated", true).apply();
                Intent mainIntent = new Intent(SecureAndProtectOnBoardingActivity.this, RequestVpnPermissionOnBoardingActivity.class);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(mainIntent);
                finish();
            } else {
                // With no recognised status stored, the trial start is attempted after a
                // connectivity check.
                initiateTrialPeriod(this);
            }
        }
    }

    /**
     * Refreshes the device's traffic-controller attributes from the backend in parallel with
     * validation. It uses the same identifier, package name, app version, setting version and time
     * zone as the activation request.
     */
    private void getLatestAttributesFromBackend(Context context) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                return RMHelper.getUniqueIdentifier(context);
            }

            @Override
            protected void onPostExecute(String s) {
                UltimatePrivacyApplication app = UltimatePrivacyApplication.getInstance();
                TrackerLibrary library = app.getTrackerLibrary();
                SecuredSharedPreferences prefs = app.getSecurePreferences();
                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl("https://accounts.privacy-backend.example/prod_api/")
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();
                String timeZoneId = TimeZone.getDefault().getID();
                final ActivationPortalInterface redMorphService = retrofit.create(ActivationPortalInterface.class);
                // The identifier fetched in doInBackground is passed as the second argument, next
                // to the fixed package name and version string.
                Call<TrafficControllerAttributes> call = redMorphService
                        .getTrafficControllerAttributeForType("com.quavitec.intelligent.privacy.quantum.flare", s, "1.1.2",
                                library.subscription.rmSettingVersion, timeZoneId);
                call.enqueue(new Callback<TrafficControllerAttributes>() {
                    @Override
                    public void onResponse(@NonNull Call<TrafficControllerAttributes> call, @NonNull Response<TrafficControllerAttributes> response) {
                        TrafficControllerAttributes attributes = response.body();
                        // Retrofit gives a null body for unsuccessful HTTP codes and empty
                        // replies. Those are ignored, so the stored attributes stay unchanged.
                        if (attributes == null) {
                            return;
                        }
                        // RMHelper applies the attributes and writes them to the preferences
                        // passed in here.
                        RMHelper.setDeviceActivationParameters(SecureAndProtectOnBoardingActivity.this, attributes, prefs);
                    }

                    @Override
                    public void onFailure(@NonNull Call<TrafficControllerAttributes> call, @NonNull Throwable t) {
                        // A failed request is only logged; onboarding does not wait for this call
                        // or depend on it.
                        t.printStackTrace();
                    }
                });
            }
        }.execute();
    }

    /**
     * Chooses the dialog text for a successful referral validation. A SPECIALS source wins over
     * auto-renewal, which wins over the plain success message. Every choice forwards meta to
     * deviceValidated when its button is pressed.
     */
    private void showActivationDialogForSubscriptions(JSONObject meta) {
        try {
            if (meta.has("source") && "SPECIALS".equalsIgnoreCase(meta.get("source").toString())) {
                String title = getString(R.string.referral_code_not_used);
                String desc = getString(R.string.referral_error_already_has_lifetime);
                String okText = getString(R.string.proceed_btn);
                showActivationSuccessDialog(SecureAndProtectOnBoardingActivity.this, title, desc, okText, meta);
            } else {
                // autoRenewing comes from the first IAB subscription. It stays false when the
                // referral path skipped the billing check.
                if (autoRenewing) {
                    String title = getString(R.string.referral_code_not_used);
                    String desc = getString(R.string.referral_error_subscription);
                    String okText = getString(R.string.proceed_btn);
                    showActivationSuccessDialog(SecureAndProtectOnBoardingActivity.this, title, desc, okText, meta);
                } else {
                    String title = getString(R.string.referral_success_title);
                    String desc = getString(R.string.referral_success_desc_new_install);
                    String okText = getString(R.string.proceed_btn);
                    showActivationSuccessDialog(SecureAndProtectOnBoardingActivity.this, title, desc, okText, meta);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Back simply closes this screen. A later error callback then sees isFinishing and does
        // nothing.
        finish();
    }

    /**
     * Checks connectivity with Util rather than RMHelper, then posts the trial call to the current
     * thread's handler. When offline, the error dialog's retry restarts from goToNextScreen.
     */
    private void initiateTrialPeriod(Context context) {
        if (Util.isConnected(context)) {
            new Handler().post(() -> {
                initiateTrialPeriodAPI(context);
            });
        } else {
            showErrorDialog(context, getString(R.string.no_internet_title), getString(R.string.no_internet_desc), null, null);
        }
    }

    /**
     * Shows a blocking error dialog with a try-again button. ErrorCode is appended to the message
     * only when both errorMessage and errorCode are non-empty; every call in this class passes
     * null for both.
     */
    final void showErrorDialog(Context context, String title, String msg, String errorMessage, String errorCode) {
        // When the activity is paused, the dialog is skipped entirely and no retry is offered.
        if (!isActivityAlive) {
            return;
        }
        // The dialog is shown first and its content is then replaced with the custom layout, so
        // the lookups below search that layout. The transparent window background lets the
        // layout's own shape show.
        final AlertDialog dialog = (new AlertDialog.Builder(context, R.style.MyAlertDialogStyle)).show();
        dialog.setContentView(R.layout.dialog_onboarding_completed);
        dialog.setCancelable(false);
        if (null != dialog.getWindow())
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        TextView popupTitle = dialog.findViewById(R.id.text_onBoardingCompletePageTitle);
        TextView popupMessage = dialog.findViewById(R.id.text_onBoardingCompleteDesc);
        Button popupButton = dialog.findViewById(R.id.button_proceed);
        ImageView popupImage = dialog.findViewById(R.id.image_onBoardingDone);
        Typeface mediumFont = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_medium);
        Typeface lightFont = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_light);
        popupTitle.setTypeface(mediumFont);
        popupMessage.setTypeface(lightFont);
        popupButton.setTypeface(mediumFont);
        Drawable infoIcon = getResources().getDrawable(R.drawable.ic_info_24px, null);
        // The info icon is tinted with SRC_IN so the colour fills only its opaque pixels.
        infoIcon.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R.color.colorRedMorphRed, null), PorterDuff.Mode.SRC_IN));
        popupImage.setImageDrawable(infoIcon);
        popupTitle.setText(title);
        if (TextUtils.isEmpty(errorMessage) || TextUtils.isEmpty(errorCode)) {
            popupMessage.setText(msg);
        } else {
            msg = msg + " ErrorCode = " + errorCode;
            popupMessage.setText(msg);
        }
        popupButton.setText(getResources().getString(R.string.try_again));
        // Retrying cancels this dialog and restarts routing from goToNextScreen, even when the
        // error came from the referral path.
        popupButton.setOnClickListener(v -> {
            dialog.cancel();
            goToNextScreen(context);
        });
    }

    /**
     * Asks the backend to start the trial for this device. A reply with a known trialStatus is
     * stored and routed by callOnFailureResult; any other reply or error shows the retry dialog.
     */
    private void initiateTrialPeriodAPI(Context context) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... voids) {
                return RMHelper.getUniqueIdentifier(context);
            }

            @Override
            protected void onPostExecute(String serialNumber) {
                UltimatePrivacyApplication app = UltimatePrivacyApplication.getInstance();
                TrackerLibrary library = app.getTrackerLibrary();
                SecuredSharedPreferences prefs = app.getSecurePreferences();
                mLoadingDots.setVisibility(View.VISIBLE);
                Map<String, Object> jsonObjectMap = new HashMap<>();
                jsonObjectMap.put("today", new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date()));
                jsonObjectMap.put("deviceDetails", RMHelper.getDeviceDetails());
                jsonObjectMap.put("serialNumber", serialNumber);
                jsonObjectMap.put("trackerDefinitionVersion", library.subscription.rmSettingVersion);
                jsonObjectMap.put("appVersionName", "1.1.2");
                jsonObjectMap.put("forPackageName", "com.quavitec.intelligent.privacy.quantum.flare");
                jsonObjectMap.put("timeZoneId", TimeZone.getDefault().getID());
                String url = "https://accounts.privacy-backend.example/prod_api/activateFreemiumDevice/trial";

                JsonObjectRequest trialRequest = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(jsonObjectMap), response -> {
                    mLoadingDots.setVisibility(View.GONE);
                    try {
                        JSONObject meta = (JSONObject) response.get("meta");
                        String trialStatus = meta.optString("trialStatus", "");
                        if ("SUCCESS".equalsIgnoreCase(meta.get("result").toString())
                                && (TrialStatus.AVAILABLE.name().equalsIgnoreCase(trialStatus) || TrialStatus.EXPIRED.name().equalsIgnoreCase(trialStatus))) {
                            prefs.edit().putString("trialStatus", trialStatus.toUpperCase(Locale.ROOT)).apply();
                            callOnFailureResult(meta);
                        } else {
                            showErrorDialog(SecureAndProtectOnBoardingActivity.this, getString(R.string.error_title_server_error), getString(R.string.error_desc_server_error), null, null);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showErrorDialog(SecureAndProtectOnBoardingActivity.this, getString(R.string.error_title_server_error), getString(R.string.error_desc_server_error), null, null);
                    }
                }, error -> {
                    if (isFinishing() || !running) {
                        return;
                    }
                    mLoadingDots.setVisibility(View.GONE);
                    if (error instanceof TimeoutError) {
                        showErrorDialog(SecureAndProtectOnBoardingActivity.this, getString(R.string.error_title_timeout), getString(R.string.error_desc_timeout), null, null);
                    } else if (error instanceof NoConnectionError) {
                        showErrorDialog(SecureAndProtectOnBoardingActivity.this, getString(R.string.error_title_no_connection), getString(R.string.error_desc_no_connection), null, null);
                    } else {
                        showErrorDialog(SecureAndProtectOnBoardingActivity.this, getString(R.string.error_title_network_error), getString(R.string.error_desc_network_error), null, null);
                    }
                }) {
                    @Override
                    public String getBodyContentType() {
                        return "application/json";
                    }
                };
                trialRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 2, 1.0f));
                BackgroundHelper.newRequestQueue(context).add(trialRequest);
            }
        }.execute();
    }


    /**
     * Builds the same custom dialog as showErrorDialog, without the activity-alive check and
     * without an icon. The title and button use rubik_medium and the message uses rubik_light.
     */
    private void showActivationSuccessDialog(Context context, String title, String desc, String okText, JSONObject jsonObject) {
        final androidx.appcompat.app.AlertDialog dialog = (new androidx.appcompat.app.AlertDialog.Builder(context, R.style.MyAlertDialogStyle)).show();
        dialog.setContentView(R.layout.dialog_onboarding_completed);
        // The dialog cannot be cancelled, so the button is the only way on, and it always ends in
        // navigation.
        dialog.setCancelable(false);
        if (null != dialog.getWindow())
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        TextView popupTitle = dialog.findViewById(R.id.text_onBoardingCompletePageTitle);
        TextView popupMessage = dialog.findViewById(R.id.text_onBoardingCompleteDesc);
        Button popupButton = dialog.findViewById(R.id.button_proceed);
        Typeface regularFont = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_medium);
        Typeface mediumFont = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_light);
        popupTitle.setTypeface(regularFont);
        popupMessage.setTypeface(mediumFont);
        popupButton.setTypeface(regularFont);
        popupButton.setText(okText);
        popupTitle.setText(title);
        popupMessage.setText(desc);
        // jsonObject may be null (from onCreate); deviceValidated then routes on FIRST_LAUNCH
        // alone. The activity finishes without dismissing the dialog.
        popupButton.setOnClickListener(v -> {
            deviceValidated(jsonObject);
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Setting the flag here allows showErrorDialog to show dialogs again once the screen is
        // visible.
        isActivityAlive = true;
    }

    @Override
    public void onPause() {
        // The flag is cleared before super.onPause so that no error dialog is started while the
        // activity is pausing.
        isActivityAlive = false;
        super.onPause();
    }

    /**
     * Applies validated subscription data from meta, then opens the next screen and finishes.
     * PLAYSTORE_INDIA_PAID checks expiry first, RAZORPAY clears cached trial flags, and all paths
     * then choose the permission or home screen by FIRST_LAUNCH (default true).
     */
    private void deviceValidated(JSONObject jsonObject) {
        UltimatePrivacyApplication app = UltimatePrivacyApplication.getInstance();
        SecuredSharedPreferences prefs = app.getSecurePreferences();
        try {
            // Removing the referral ID first means the next validation is no longer treated as a
            // referral, even if parsing below fails.
            prefs.edit().remove("UniqueReferralID").apply();
            if (jsonObject != null) {
                // A zero end date is not stored, so a previously cached value is kept.
                if (jsonObject.has("psSubscriptionEndDate") && jsonObject.getLong("psSubscriptionEndDate") != 0) {
                    prefs.edit().putLong("SubscriptionEndDate", jsonObject.getLong("psSubscriptionEndDate")).apply();
                }
                // org.json's getBoolean accepts a boolean or the strings true and false in any
                // case. Any other value throws, lands in the catch, and leaves the user on this
                // screen.
                if (jsonObject.has("psAutoRenewal") && !TextUtils.isEmpty(jsonObject.get("psAutoRenewal").toString())) {
                    boolean isAutoRenewal = jsonObject.getBoolean("psAutoRenewal");
                    prefs.edit().putBoolean("AtuoRenewal", isAutoRenewal).apply();
                }
                if (jsonObject.has("source") && "PLAYSTORE_INDIA_PAID".equalsIgnoreCase(jsonObject.getString("source"))) {
                    long lEndDate = 0L;
                    if (prefs.contains("SubscriptionEndDate")) {
                        lEndDate = prefs.getLong("SubscriptionEndDate", 0L);
                    }
                    // The expiry check uses the stored end date, which may come from an earlier
                    // run. It uses 0 when none was ever stored.
                    boolean isExpired = RMHelper.isSubscriptionExpired(lEndDate);
                    if (isExpired) {
                        // An expired paid subscription opens the trial-ended screen with an extra
                        // that tells it to continue to activation success.
                        Intent expiredIntent = new Intent(SecureAndProtectOnBoardingActivity.this, TrialEndedActivity.class);
                        expiredIntent.putExtra("GoToActivationSuccess", true);
                        startActivity(expiredIntent);
                        finish();
                    } else {
                        // These intents add no task flags, unlike the trial routes, so this
                        // activity's finish is what removes it from the back stack.
                        if (prefs.getBoolean("FIRST_LAUNCH", true)) {
                            Intent mainIntent = new Intent(SecureAndProtectOnBoardingActivity.this, RequestVpnPermissionOnBoardingActivity.class);
                            startActivity(mainIntent);
                            finish();
                        } else {
                            Intent mainIntent = new Intent(SecureAndProtectOnBoardingActivity.this, HomeScreenActivity.class);
                            startActivity(mainIntent);
                            finish();
                        }
                    }
                } else if (jsonObject.has("source") && "RAZORPAY".equalsIgnoreCase(jsonObject.getString("source"))) {
                    // A RAZORPAY purchase removes the trial flags so that goToNextScreen's
                    // first-launch shortcuts no longer fire.
                    removeTrialPeriodConstants();
                    if (prefs.getBoolean("FIRST_LAUNCH", true)) {
                        Intent mainIntent = new Intent(SecureAndProtectOnBoardingActivity.this, RequestVpnPermissionOnBoardingActivity.class);
                        startActivity(mainIntent);
                        finish();
                    } else {
                        Intent mainIntent = new Intent(SecureAndProtectOnBoardingActivity.this, HomeScreenActivity.class);
                        startActivity(mainIntent);
                        finish();
                    }
                } else {
                    // Every other source, and a null jsonObject below, routes only on
                    // FIRST_LAUNCH.
                    if (prefs.getBoolean("FIRST_LAUNCH", true)) {
                        Intent mainIntent = new Intent(SecureAndProtectOnBoardingActivity.this, RequestVpnPermissionOnBoardingActivity.class);
                        startActivity(mainIntent);
                        finish();
                    } else {
                        Intent mainIntent = new Intent(SecureAndProtectOnBoardingActivity.this, HomeScreenActivity.class);
                        startActivity(mainIntent);
                        finish();
                    }
                }
            } else {
                if (prefs.getBoolean("FIRST_LAUNCH", true)) {
                    Intent mainIntent = new Intent(SecureAndProtectOnBoardingActivity.this, RequestVpnPermissionOnBoardingActivity.class);
                    startActivity(mainIntent);
                    finish();
                } else {
                    Intent mainIntent = new Intent(SecureAndProtectOnBoardingActivity.this, HomeScreenActivity.class);
                    startActivity(mainIntent);
                    finish();
                }
            }
        } catch (JSONException e) {
            // Any JSON failure is only logged; no screen is started and the activity stays open.
            e.printStackTrace();
        }
    }

    /**
     * Removes the four keys that goToNextScreen reads for its first-launch shortcuts. After this,
     * a later launch always goes through the subscription check. FIRST_LAUNCH itself is only
     * logged.
     */
    private void removeTrialPeriodConstants() {
        UltimatePrivacyApplication app = UltimatePrivacyApplication.getInstance();
        SecuredSharedPreferences prefs = app.getSecurePreferences();
        Log.d(TAG, "prefs.getBoolean(Constants.FIRST_LAUNCH, false) is   " + prefs.getBoolean("FIRST_LAUNCH", false));
        prefs.edit().remove("isTrialPeriodActivated").apply();
        prefs.edit().remove("isTrialPeriodExpired").apply();
        prefs.edit().remove("trialPeriodExpiredDate").apply();
        prefs.edit().remove("Device_is_not_valid").apply();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request code 1: success re-runs the subscription check and validation, cancel closes
            // the screen, and other results only reach super.
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    checkSubscriptionAndValidate(this);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    finish();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // Clearing the flag makes a late Volley error callback skip all UI work.
        running = false;
        super.onDestroy();
    }
}
