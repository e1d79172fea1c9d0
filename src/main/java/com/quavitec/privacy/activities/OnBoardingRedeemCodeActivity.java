/*
 * Lets the user enter an activation code and submit it to a remote activation endpoint. The
 * proceed button stays disabled until the text is 9 to 15 characters long. A click hides the
 * keyboard, checks connectivity and calls validateActivationCode, which reads the device
 * identifier on a background thread and then posts a JSON body with Volley. A successful reply
 * opens the next screen through goToNextScreen. Failures go through showError, which re-enables
 * the button and shows the message under the field.
 */
package com.quavitec.privacy.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import co.ceryle.radiorealbutton.BackgroundHelper;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.eyalbira.loadingdots.LoadingDots;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.SecuredSharedPreferences;
import com.quavitec.privacy.R;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.models.containers.TrackerLibrary;
import com.quavitec.privacy.utils.blanket.RedmorphUtils;
import com.quavitec.privacy.utils.blanket.StringUtils;
import com.quavitec.privacy.validators.TextValidator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Onboarding step to redeem an activation code (FreemiumMySettingsActivity's "go back one step"
 * after too many invalid codes). The code, 9 to 15 characters, is posted to the activation
 * backend; on SUCCESS the next onboarding screen opens, otherwise the error is shown under the
 * code field.
 */
public class OnBoardingRedeemCodeActivity extends AppCompatActivity {

    /**
     * Kept as fields because the text validator, the click listener, showError and the request
     * callbacks all change these views after onCreate returns.
     */
    public EditText mActivationCodeText;
    public TextView mErrorMessageView;
    public Button mProceedButton;
    public LoadingDots mLoadingDots;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding_redeem_code);

        TextView titleView = findViewById(R.id.text_redeemCodeTitle);
        TextView descView = findViewById(R.id.text_redeemCodeDesc);
        mActivationCodeText = findViewById(R.id.editText_activationCode);
        mErrorMessageView = findViewById(R.id.textView_errorMsg);
        mProceedButton = findViewById(R.id.button_proceed);
        mLoadingDots = findViewById(R.id.loadingDots_activateCode);

        Typeface regularFont = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular);
        Typeface mediumFont = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_medium);
        titleView.setTypeface(mediumFont);
        descView.setTypeface(regularFont);
        mActivationCodeText.setTypeface(regularFont);
        mProceedButton.setTypeface(mediumFont);

        // Starting state is no error, no progress dots, and a dimmed, disabled button, so nothing
        // can be submitted before the validator has seen a code of valid length.
        mErrorMessageView.setVisibility(View.GONE);
        mLoadingDots.setVisibility(View.GONE);
        mProceedButton.setAlpha(0.5f);
        mProceedButton.setEnabled(false);

        mActivationCodeText.addTextChangedListener(new TextValidator(mActivationCodeText) {
            @Override
            public void validate(TextView textView, String text) {
                // Accepts 9 to 15 characters inclusive: 9 or 15 enable the button, while 8 or 16
                // dim and disable it. The isEmpty test comes first, so a null text is rejected
                // before length is called on it.
                if (!TextUtils.isEmpty(text) && text.length() >= 9 && text.length() <= 15) {
                    mProceedButton.setAlpha(1.0f);
                    mProceedButton.setEnabled(true);
                } else {
                    mProceedButton.setAlpha(0.5f);
                    mProceedButton.setEnabled(false);
                }
            }
        });

        mProceedButton.setOnClickListener(v -> {
            // Clears the error of an earlier attempt, then drops focus and hides the keyboard so
            // the outcome is visible.
            mErrorMessageView.setVisibility(View.GONE);
            mActivationCodeText.clearFocus();
            RedmorphUtils.hideKeyboard(this);
            // While a request runs, the button is disabled so a second tap cannot post the code
            // again. showError is what enables it again.
            if (RMHelper.isInternetConnected(this)) {
                mLoadingDots.setVisibility(View.VISIBLE);
                mProceedButton.setEnabled(false);
                mProceedButton.setAlpha(0.5f);
                validateActivationCode(getApplicationContext(), mActivationCodeText.getText().toString());
            } else {
                // No request is made without a connection. The button was still enabled at this
                // point, and showError leaves it enabled.
                showError(getString(R.string.no_internet_desc));
            }
        });
    }

    /**
     * Ends a failed attempt: it hides the progress dots, re-enables and undims the button, and
     * shows the message below the code field.
     */
    private void showError(String message) {
        mLoadingDots.setVisibility(View.GONE);
        mProceedButton.setEnabled(true);
        mProceedButton.setAlpha(1.0f);
        mErrorMessageView.setText(message);
        mErrorMessageView.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the VPN permission step on a first launch, the home screen otherwise.
     */
    private void goToNextScreen() {
        SecuredSharedPreferences prefs = UltimatePrivacyApplication.getInstance().getSecurePreferences();
        // FIRST_LAUNCH defaults to true, so the VPN permission screen opens when the key was never
        // written.
        Intent intent = new Intent(this, prefs.getBoolean("FIRST_LAUNCH", true) ? RequestVpnPermissionOnBoardingActivity.class : HomeScreenActivity.class);
        // CLEAR_TOP removes activities above an existing instance of the target in the task.
        // finish then drops this screen, so back does not return to code entry.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * The lint suppression covers the anonymous task's implicit reference to this activity, which
     * onPostExecute needs for showError and getString.
     */
    @SuppressLint("StaticFieldLeak")
    private void validateActivationCode(final Context context, final String activationCode) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                // The identifier lookup runs off the main thread. onPostExecute then runs on the
                // main thread, where it touches the views and builds the request.
                return RMHelper.getUniqueIdentifier(context);
            }

            @Override
            protected void onPostExecute(String serialNumber) {
                // An empty identifier, or the literal unknown in any letter case, stops here
                // without contacting the server.
                if (TextUtils.isEmpty(serialNumber) || StringUtils.equalsIgnoreCase(serialNumber, "unknown")) {
                    showError(getString(R.string.error_desc_for_unknown_serial));
                    return;
                }
                TrackerLibrary trackerLibrary = UltimatePrivacyApplication.getInstance().getTrackerLibrary();
                SecuredSharedPreferences prefs = UltimatePrivacyApplication.getInstance().getSecurePreferences();
                // The request body holds the trimmed code, today's date as day/month/year in the
                // device locale, the device details, the identifier, the time zone ID, fixed app
                // version and package names, and the tracker definition version of the loaded
                // tracker library.
                Map<String, Object> params = new HashMap<>();
                params.put("activationCode", activationCode.trim());
                params.put("today", new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date()));
                params.put("deviceDetails", RMHelper.getDeviceDetails());
                params.put("serialNumber", serialNumber);
                params.put("timeZoneId", TimeZone.getDefault().getID());
                params.put("appVersionName", "1.1.2");
                params.put("forPackageName", "com.quavitec.intelligent.privacy.quantum.flare");
                params.put("trackerDefinitionVersion", trackerLibrary.subscription.rmSettingVersion);

                // The params map becomes the JSON body. getBodyContentType below sends plain
                // application/json instead of the charset-suffixed type that Volley's JSON
                // requests use by default.
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                        "https://accounts.privacy-backend.example/prod_api/activateFreemiumDevice/activate", new JSONObject(params),
                        response -> {
                            try {
                                // The fields are read from a meta object. A missing meta or result
                                // makes get throw JSONException, which ends in the catch below.
                                JSONObject meta = (JSONObject) response.get("meta");
                                // These values are written before result is checked, so they are
                                // saved even when activation fails. The end date is stored only
                                // when present and non-zero, so a zero keeps any earlier value.
                                if (meta.has("psSubscriptionEndDate") && meta.getLong("psSubscriptionEndDate") != 0) {
                                    prefs.edit().putLong("SubscriptionEndDate", meta.getLong("psSubscriptionEndDate")).apply();
                                }
                                // Auto-renewal is stored only when the field exists with non-empty
                                // text. getBoolean accepts a boolean or the strings true and
                                // false.
                                if (meta.has("psAutoRenewal") && !TextUtils.isEmpty(meta.get("psAutoRenewal").toString())) {
                                    prefs.edit().putBoolean("AtuoRenewal", meta.getBoolean("psAutoRenewal")).apply();
                                }
                                // result is compared ignoring case, and any value other than
                                // SUCCESS counts as a rejected code.
                                if ("SUCCESS".equalsIgnoreCase(meta.get("result").toString())) {
                                    goToNextScreen();
                                } else {
                                    // Out of 10 attempts: a missing count is taken as 0 and gets
                                    // the generic message. A count of 8 shows the
                                    // remaining-attempts message with 2, and 9 shows it with 1. A
                                    // count of 10 or more shows attempts exceeded, and counts up
                                    // to 7 get the generic message.
                                    int invalidAttemptCount = meta.has("INVALID_ATTEMPT_COUNT") ? Integer.valueOf(meta.get("INVALID_ATTEMPT_COUNT").toString()) : 0;
                                    if (invalidAttemptCount >= 10) {
                                        showError(getString(R.string.activation_attempts_exceeded));
                                    } else if (invalidAttemptCount > 7) {
                                        showError(getString(R.string.onboarding_error_less_attempts, 10 - invalidAttemptCount));
                                    } else {
                                        showError(getString(R.string.onboarding_error_desc));
                                    }
                                }
                            } catch (JSONException e) {
                                // A reply without the expected fields is reported as a server
                                // error, which also brings the button back.
                                e.printStackTrace();
                                showError(getString(R.string.error_desc_server_error));
                            }
                        },
                        error -> {
                            // Nothing is shown once the activity is already finishing.
                            if (isFinishing()) {
                                return;
                            }
                            // Each Volley error type maps to its own message. Any other type, such
                            // as an auth or parse error, gets the generic network message.
                            if (error instanceof TimeoutError) {
                                showError(getString(R.string.error_desc_timeout));
                            } else if (error instanceof NoConnectionError) {
                                showError(getString(R.string.error_desc_no_connection));
                            } else if (error instanceof ServerError) {
                                showError(getString(R.string.error_desc_server_error));
                            } else {
                                showError(getString(R.string.error_desc_network_error));
                            }
                        }) {
                    @Override
                    public String getBodyContentType() {
                        return "application/json";
                    }
                };
                // The timeout is 60 seconds with 2 retries. With a backoff multiplier of 1.0,
                // Volley doubles the timeout on each retry: 60, then 120, then 240 seconds across
                // up to three attempts.
                request.setRetryPolicy(new DefaultRetryPolicy(60000, 2, 1.0f));
                BackgroundHelper.newRequestQueue(context).add(request);
            }
        }.execute();
    }
}
