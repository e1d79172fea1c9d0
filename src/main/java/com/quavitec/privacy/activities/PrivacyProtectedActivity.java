/*
 * Final onboarding screen that decides what to offer the user next and then sends them on.
 * onCreate binds the views, keeps the bonus panel and redeem link hidden, and fetches activation
 * attributes with Retrofit; onResume sets up the proceed button and reads active subscriptions
 * through the IAB helper. Both results arrive asynchronously and each sets the visibility of the
 * bonus panel and redeem link, so whichever finishes last wins. The redeem link opens a code
 * dialog that posts the code with Volley. Success goes to the home screen; failures show
 * attempt-count messages or a retry dialog that calls validation again. State is shared through
 * the secure preferences and through the view and subscription fields below.
 */
package com.quavitec.privacy.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.os.RemoteException;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import co.ceryle.radiorealbutton.BackgroundHelper;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.eyalbira.loadingdots.LoadingDots;
import com.quavitec.intelligent.privacy.sentinel.abstracts.ActivationPortalInterface;
import com.quavitec.intelligent.privacy.sentinel.enums.DevicePhase;
import com.quavitec.intelligent.privacy.sentinel.models.containers.TrafficControllerAttributes;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.SecuredSharedPreferences;
import com.quavitec.privacy.R;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.billing.IAB;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.models.containers.TrackerLibrary;
import com.quavitec.privacy.utils.blanket.RedmorphUtils;
import com.quavitec.privacy.utils.blanket.StringUtils;
import com.quavitec.privacy.validators.TextValidator;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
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

/**
 * Every field is public and assigned either in onCreate or in showActivationCodeDialog. The
 * lambdas and anonymous callbacks in this class read those fields directly rather than taking them
 * as arguments.
 */
public class PrivacyProtectedActivity extends AppCompatActivity {

    public static final String TAG = PrivacyProtectedActivity.class.getSimpleName();

    /**
     * Bound in onCreate and then toggled by both getLatestAttributesFromBackend and
     * fetchPayloadInfoAndUpdateServer, which run independently, so the final visibility depends on
     * which callback returns last.
     */
    public TextView textEnjoyBonus;
    public LoadingDots mloadingDots;
    public TextView txtRedeemCode;
    public LinearLayout linearBonus;

    /**
     * Shared by the billing callback to turn a purchase time in epoch milliseconds into
     * day/month/year text. For example, 0 formats as 01/01/1970 when the device zone is UTC.
     */
    public Calendar calendar = Calendar.getInstance();
    public DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

    /**
     * Reassigned every time showActivationCodeDialog builds a dialog, so these always point at the
     * most recent dialog's views and stay null until the first one is opened.
     */
    public EditText mActivationCodeText;
    public LoadingDots mActivationCodeLoadingDots;
    public TextView mErrorMessageView;

    /**
     * txtAwesome is shown only when an auto-renewing subscription is found. btnProceed is disabled
     * while the attributes request is in flight.
     */
    public TextView txtAwesome;
    public Button btnProceed;

    /**
     * Raw list returned by the IAB helper. It is replaced on every billing callback, and only
     * element 0 is ever parsed, from its toString() as JSON text. The retry path in
     * showErrorDialog also passes this field on.
     */
    public ArrayList subscriptionDetails = new ArrayList();

    /**
     * Binds a new IAB helper and, in its callback, decides visibility from subscriptions. With at
     * least one subscription, the first entry's psAutoRenewal chooses between the auto-renew
     * message and the redeem link. With none, the stored ValidatedSource chooses instead. Parse or
     * billing exceptions are printed and leave the views unchanged.
     */
    private void fetchPayloadInfoAndUpdateServer() {

        // Read once here and captured by the callback, which may run later.
        final SecuredSharedPreferences securePreferences = UltimatePrivacyApplication.getInstance().getSecurePreferences();
        // The lambda receives the helper once it reports back. bind() is invoked on the new helper
        // immediately, and results are only read inside the callback.
        new IAB(iab -> {
            try {
                // Overwrites the field so a later retry through showErrorDialog sends the latest
                // list.
                subscriptionDetails = iab.getActiveSubscriptionDetails();
                if (subscriptionDetails != null && subscriptionDetails.size() > 0) {
                    // A missing key in this JSON throws JSONException, which is caught below, and
                    // the views are then left as they were.
                    JSONObject subscriptionPayload = new JSONObject(subscriptionDetails.get(0).toString());
                    // org.json getBoolean also accepts the strings "true" and "false", so either
                    // form works; the value is turned back into text only for the comparison
                    // below.
                    String psAutoRenewal = Boolean.toString(subscriptionPayload.getBoolean("psAutoRenewal"));
                    long subscribedTime = subscriptionPayload.getLong("purchaseTime"); //date and time in milliseconds
                    String subscribedSku = subscriptionPayload.getString("productId");
                    // Mutates the shared calendar field; it is only touched from this callback.
                    calendar.setTimeInMillis(subscribedTime);

                    String subscribedTill = formatter.format(calendar.getTime()); //format: dd/MM/yyyy

                    // Auto-renewing subscription: hide both the bonus panel and the redeem link,
                    // and show the confirmation text instead.
                    if (psAutoRenewal.equalsIgnoreCase("true")) {
                        linearBonus.setVisibility(View.INVISIBLE);
                        txtAwesome.setVisibility(View.VISIBLE);
                        txtRedeemCode.setVisibility(View.INVISIBLE);
                    } else {
                        // Not auto-renewing: the redeem link is offered so a code can extend
                        // access. txtAwesome keeps whatever visibility it already had.
                        linearBonus.setVisibility(View.INVISIBLE);
                        txtRedeemCode.setVisibility(View.VISIBLE);
                    }
                } else {
                    // The empty default sends a missing key to the default branch below.
                    String mValidatedSource = securePreferences.getString("ValidatedSource", "");
                    // A string switch is case-sensitive, unlike the equalsIgnoreCase checks in the
                    // attributes callback. A lowercase source name therefore lands in default here
                    // and shows the redeem link.
                    switch (mValidatedSource) {
                        case "ACTIVATION_PORTAL":
                            linearBonus.setVisibility(View.INVISIBLE);
                            txtRedeemCode.setVisibility(View.INVISIBLE);
                            break;
                        case "SPECIALS":
                            linearBonus.setVisibility(View.INVISIBLE);
                            txtRedeemCode.setVisibility(View.INVISIBLE);
                            break;
                        case "PAYU_MONEY":
                            linearBonus.setVisibility(View.INVISIBLE);
                            txtRedeemCode.setVisibility(View.INVISIBLE);
                            break;
                        case "PLAYSTORE_INDIA":
                            linearBonus.setVisibility(View.INVISIBLE);
                            txtRedeemCode.setVisibility(View.INVISIBLE);
                            break;
                        case "RAZORPAY":
                            linearBonus.setVisibility(View.INVISIBLE);
                            txtRedeemCode.setVisibility(View.INVISIBLE);
                            break;
                        case "STRIPE":
                            linearBonus.setVisibility(View.INVISIBLE);
                            txtRedeemCode.setVisibility(View.INVISIBLE);
                            break;
                        case "ORDER_MANAGEMENT":
                            linearBonus.setVisibility(View.INVISIBLE);
                            txtRedeemCode.setVisibility(View.INVISIBLE);
                            break;
                        case "PLAYSTORE_USA":
                            linearBonus.setVisibility(View.INVISIBLE);
                            txtRedeemCode.setVisibility(View.INVISIBLE);
                            break;
                        // Any unrecognised or empty source leaves the user without a known paid
                        // origin, so the redeem link is shown.
                        default:
                            linearBonus.setVisibility(View.INVISIBLE);
                            txtRedeemCode.setVisibility(View.VISIBLE);
                            break;
                    }
                }

            } catch (IllegalArgumentException | JSONException | RemoteException e) {
                // The view state from onCreate or the other callback is kept when parsing or
                // billing fails.
                e.printStackTrace();
                String EXCEPTION_MESSAGE = "Exception:  " + e.getLocalizedMessage();
            }

        }, PrivacyProtectedActivity.this).bind();
    }


    /**
     * Loads activation attributes for this device. The identifier is computed on an AsyncTask
     * worker. The main thread then locks the proceed button, calls the attributes endpoint through
     * Retrofit with Gson, stores the result via RMHelper, and picks the visibility of the bonus
     * panel and redeem link from the trial preferences and ValidatedSource.
     */
    @SuppressLint("StaticFieldLeak")
    private void getLatestAttributesFromBackend(final Context mContext) {

        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                // AsyncTask runs this on a background thread and hands its return value to
                // onPostExecute on the main thread.
                return RMHelper.getUniqueIdentifier(mContext);
            }

            @Override
            protected void onPostExecute(String uniqueIdentifier) {

                // Proceed stays disabled until one of the Retrofit callbacks re-enables it, so the
                // user cannot leave before activation parameters are stored.
                mloadingDots.setVisibility(View.VISIBLE);
                btnProceed.setClickable(false);
                btnProceed.setEnabled(false);

                final UltimatePrivacyApplication mApplication = UltimatePrivacyApplication.getInstance();
                final SecuredSharedPreferences prefs = mApplication.getSecurePreferences();
                TrackerLibrary trackerLibrary = mApplication.getTrackerLibrary();

                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl("https://accounts.activation-service.example/prod_api/")
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();
                // The device's default zone ID, e.g. "Europe/Paris", is sent as the last query
                // argument.
                String timeZoneId = TimeZone.getDefault().getID();

                ActivationPortalInterface service = retrofit.create(ActivationPortalInterface.class);
                // The arguments are, in order: the target package name, the device identifier, the
                // app version text, the tracker setting version and the time zone ID.
                Call<TrafficControllerAttributes> call = service.getTrafficControllerAttributeForType("com.quavitec.intelligent.privacy.quantum.flare",
                        uniqueIdentifier, "1.1.2", trackerLibrary.subscription.rmSettingVersion, timeZoneId);
                // enqueue sends the request asynchronously, and Retrofit on Android delivers both
                // callbacks on the main thread, so views can be changed directly inside them.
                call.enqueue(new Callback<TrafficControllerAttributes>() {
                    @Override
                    public void onResponse(@NonNull Call<TrafficControllerAttributes> call, @NonNull Response<TrafficControllerAttributes> response) {

                        // Re-enabled before the null check so that an empty body never leaves the
                        // button locked.
                        mloadingDots.setVisibility(View.GONE); //dots gone
                        btnProceed.setClickable(true);
                        btnProceed.setEnabled(true); //Button activated

                        // Retrofit gives a null body for unsuccessful HTTP codes or an empty
                        // payload. In that case nothing is stored and the views keep their current
                        // state.
                        TrafficControllerAttributes attributes = response.body();
                        if (attributes == null) {
                            return;
                        }

                        // Called before the preference reads below, so those reads see anything
                        // this call writes.
                        RMHelper.setDeviceActivationParameters(PrivacyProtectedActivity.this, attributes, prefs);

                        long trialDaysUnused;
                        // Only a stored value of exactly 3 gives a 3-day bonus. A stored 14 or 7,
                        // or a missing key, gives 14. getLong returns a primitive that is boxed to
                        // Long before the equals check.
                        long bonusTrialPeriod = prefs.contains("trialDays") && Long.valueOf(3).equals(prefs.getLong("trialDays", 14)) ? 3 : 14;
                        // A missing key counts as zero days used.
                        long trialDaysUsed = prefs.contains("trialDaysUsed") ? prefs.getLong("trialDaysUsed", 0) : 0;
                        // Branch priority: an active trial wins, then an expired trial, then the
                        // validated source names. If nothing matches, the views keep their
                        // previous state.
                        if (prefs.contains("isTrialPeriodActivated") && prefs.getBoolean("isTrialPeriodActivated", false)) {
                            // The bonus period is passed as text into the string resource's format
                            // placeholder.
                            textEnjoyBonus.setText(String.format(getResources().getString(R.string.enjoy_bonus_days), bonusTrialPeriod + ""));
                            trialDaysUnused = bonusTrialPeriod - trialDaysUsed;
                            // Example: with a 14-day bonus and 0 used, unused is 14, so the panel
                            // is GONE and takes no space. With 5 used, unused is 9, so the panel
                            // is INVISIBLE and keeps its space. It is hidden in both cases.
                            if (trialDaysUnused == bonusTrialPeriod) { //if trialDaysUnused == bonusTrialPeriod then user hasn't used bonus days
                                linearBonus.setVisibility(View.GONE);
                            } else {
                                linearBonus.setVisibility(View.INVISIBLE);
                            }
                            // During an active trial the redeem link is always offered.
                            txtRedeemCode.setVisibility(View.VISIBLE);
                        } else if (prefs.contains("isTrialPeriodExpired") && prefs.getBoolean("isTrialPeriodExpired", false)) {
                            linearBonus.setVisibility(View.INVISIBLE);
                            txtRedeemCode.setVisibility(View.VISIBLE);
                        } else if ("ACTIVATION_PORTAL".equalsIgnoreCase(prefs.getString("ValidatedSource", ""))) {
                            linearBonus.setVisibility(View.INVISIBLE);
                            txtRedeemCode.setVisibility(View.INVISIBLE);
                        } else if ("SPECIALS".equalsIgnoreCase(prefs.getString("ValidatedSource", ""))) {
                            linearBonus.setVisibility(View.INVISIBLE);
                            txtRedeemCode.setVisibility(View.INVISIBLE);
                        } else if ("PAYU_MONEY".equalsIgnoreCase(prefs.getString("ValidatedSource", ""))) {
                            linearBonus.setVisibility(View.INVISIBLE);
                            txtRedeemCode.setVisibility(View.INVISIBLE);
                        } else if ("RAZORPAY".equalsIgnoreCase(prefs.getString("ValidatedSource", ""))) {
                            linearBonus.setVisibility(View.INVISIBLE);
                            txtRedeemCode.setVisibility(View.INVISIBLE);
                        }
                    }

                    // Only the button is restored here. The bonus panel and redeem link keep their
                    // previous state, and the error is just printed.
                    @Override
                    public void onFailure(@NonNull Call<TrafficControllerAttributes> call, @NonNull Throwable t) {
                        btnProceed.setClickable(true);
                        btnProceed.setEnabled(true); //Button activated
                        t.printStackTrace();
                    }
                });
            }

        }.execute();

    }

    /**
     * Finishes this activity before the default back handling runs, so going back always ends this
     * screen.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Binds views and fonts, and starts both the bonus panel and the redeem link invisible so
     * nothing is offered until a callback decides. It then wires the redeem link to the code
     * dialog and starts the attributes fetch. The application context is passed so the async task
     * does not hold this activity for the identifier lookup.
     */
    @SuppressLint("ResourceType")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_privacy_protected);
        /* Font */
        txtAwesome = findViewById(R.id.text_awesome);

        TextView txtPrivacyProtected = findViewById(R.id.text_privacyProtected);
        TextView txtBonus = findViewById(R.id.text_bonus);

        textEnjoyBonus = findViewById(R.id.text_enjoyBonus);

        mloadingDots = findViewById(R.id.privacyloadingDots);
        txtRedeemCode = findViewById(R.id.text_Redeem);

        linearBonus = findViewById(R.id.LinearLayoutBonus);

        btnProceed = findViewById(R.id.button_privacyProtected_continue);

        // Loaded once and applied to all four text views.
        Typeface rubikRegular = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular);
        txtAwesome.setTypeface(rubikRegular);
        txtPrivacyProtected.setTypeface(rubikRegular);

        textEnjoyBonus.setTypeface(rubikRegular);
        txtBonus.setTypeface(rubikRegular);

        /* End Font */

        linearBonus.setVisibility(View.INVISIBLE);
        // The initial hidden state that both async callbacks later override.
        txtRedeemCode.setVisibility(View.INVISIBLE);


        txtRedeemCode.setOnClickListener(view -> showActivationCodeDialog());
        // Runs on every creation, so a recreated activity, for example after rotation, fetches the
        // attributes again.
        getLatestAttributesFromBackend(getApplicationContext());

    }

    /**
     * Runs on every resume. It chooses the proceed button's label and click action from the same
     * condition so the two always agree, then refreshes the subscription-based visibility through
     * the billing helper.
     */
    @Override
    protected void onResume() {
        super.onResume();

        final SecuredSharedPreferences securePreferences = UltimatePrivacyApplication.getInstance().getSecurePreferences();
        final Context mContext = getApplicationContext();

        // An empty default means a missing phase never counts as freemium.
        String devicePhase = securePreferences.getString("devicePhase", "");

        // Plain equals, so the stored phase must match the FREEMIUM key exactly, including case.
        String mDevicePhase = DevicePhase.FREEMIUM.getKey();
        boolean isFreemium = mDevicePhase.equals(devicePhase);

        final boolean isPaymentEnabled = TextUtils.equals("Enabled", "Disabled");

        if (isPaymentEnabled &&
                (securePreferences.getBoolean("isTrialPeriodActivated", false) || isFreemium)) {
            btnProceed.setText(mContext.getResources().getText(R.string.continue_to_payment));
        } else {
            btnProceed.setText(mContext.getResources().getText(R.string.continue_text));
        }

        // Replaced on every resume. The trial flag is re-read at click time, while isFreemium
        // keeps the value captured at this resume.
        btnProceed.setOnClickListener(v -> {
            if (isPaymentEnabled &&
                    (securePreferences.getBoolean("isTrialPeriodActivated", false) || isFreemium)) {
                // The payment path opens TrialEndedActivity with MandatePaymentMethod set to
                // Required.
                Intent mTrialProtectedIntent = new Intent(mContext, TrialEndedActivity.class);
                mTrialProtectedIntent.putExtra("MandatePaymentMethod", "Required");
                startActivity(mTrialProtectedIntent);
            } else {
                // Same preference writes as goToHomeScreen, but this path neither finishes the
                // activity nor applies the slide transition.
                securePreferences.edit().putBoolean("FIRST_LAUNCH", false).apply();

                final Calendar cal = Calendar.getInstance();
                // Formatted as yyyy-MM-dd HH:mm:ss on a 24-hour clock, in the device's locale and
                // default time zone.
                String currentDateTimeString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(cal.getTime());
                securePreferences.edit().putString("RemoteTrackerLastUpdateDate", currentDateTimeString).apply();

                Intent mHomeScreenIntent = new Intent(mContext, HomeScreenActivity.class);
                // CLEAR_TOP removes any activities above an existing HomeScreenActivity in the
                // task instead of stacking a second copy on top.
                mHomeScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mHomeScreenIntent);
            }
        });

        fetchPayloadInfoAndUpdateServer();
    }

    /**
     * Marks first launch as done, stamps RemoteTrackerLastUpdateDate, opens the home screen and
     * closes this activity with a slide animation. Both successful activation and the
     * subscription-save path end here.
     */
    final void goToHomeScreen() {

        final SecuredSharedPreferences securePreferences = UltimatePrivacyApplication.getInstance().getSecurePreferences();
        securePreferences.edit().putBoolean("FIRST_LAUNCH", false).apply();

        final Calendar cal = Calendar.getInstance();
        String currentDateTimeString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(cal.getTime());
        securePreferences.edit().putString("RemoteTrackerLastUpdateDate", currentDateTimeString).apply();

        Intent mHomeScreenIntent = new Intent(PrivacyProtectedActivity.this, HomeScreenActivity.class);
        mHomeScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mHomeScreenIntent);

        finish();
        // Called right after finish so the slide animation applies to this screen's exit.
        overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
    }

    /**
     * Records that the subscription update must be resent. updateFailed is always set true, and
     * the first entry is stored as subscriptionJSON when it exists. AtuoRenewal is then set from
     * its psAutoRenewal flag, and the method always ends at the home screen.
     */
    final void saveSubscriptionDetailsToResend(ArrayList subscriptionDetails) {
        boolean isAutoRenemal;
        // An empty list gives "", which fails JSON parsing below, so AtuoRenewal is left untouched
        // in that case.
        String subscriptionChargeDetails = subscriptionDetails.size() > 0 ? subscriptionDetails.get(0).toString() : "";
        final UltimatePrivacyApplication mApplication = UltimatePrivacyApplication.getInstance();
        final SecuredSharedPreferences securePreferences = mApplication.getSecurePreferences();
        securePreferences.edit().putBoolean("updateFailed", true).apply();
        if (!TextUtils.isEmpty(subscriptionChargeDetails)) {
            securePreferences.edit().putString("subscriptionJSON", subscriptionChargeDetails).apply();
        }

        try {
            JSONObject jsonObject = new JSONObject(subscriptionChargeDetails);
            // equals(true) holds only for a Boolean true value. The string "true" yields false
            // here, and a missing key makes get throw JSONException.
            isAutoRenemal = jsonObject.get("psAutoRenewal").equals(true);
            if (isAutoRenemal) {
                // Removal and put are separate edits, but the end result is simply the key holding
                // the new value.
                securePreferences.edit().remove("AtuoRenewal").apply();
                securePreferences.edit().putBoolean("AtuoRenewal", true).apply();
            } else {
                securePreferences.edit().remove("AtuoRenewal").apply();
                securePreferences.edit().putBoolean("AtuoRenewal", false).apply();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            String EXCEPTION_MESSAGE = "Could not parse malformed JSON: \"" + subscriptionChargeDetails + "\"";
        }
        // Reached whether or not parsing succeeded.
        goToHomeScreen();
    }


    /**
     * Builds the activation-code dialog and stores its views in the fields. Proceed stays disabled
     * until the code is 9 to 15 characters long. Clicking it locks the button, hides the keyboard,
     * checks connectivity, and either queues validateActivationCode or shows a no-internet dialog
     * whose retry revalidates the same field.
     */
    private void showActivationCodeDialog() {
        final Context mContext = getApplicationContext();
        // The dialog is shown first and its content then replaced, so the custom layout takes the
        // place of the builder's default content.
        final AlertDialog alertDialog = new AlertDialog.Builder(PrivacyProtectedActivity.this, R.style.MyAlertDialogStyle).show();
        alertDialog.setContentView(R.layout.dialog_activate_activation_code);
        alertDialog.setCancelable(true);
        if (alertDialog.getWindow() != null) {
            // Transparent window background so only the layout's own shape is visible.
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Clearing these window flags lets the EditText inside the dialog take focus and bring up
        // the soft keyboard.
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        TextView txtActivationCode = alertDialog.findViewById(R.id.text_enterActivationCodeText);
        mActivationCodeText = alertDialog.findViewById(R.id.editText_activationCode);
        final Button mProceedButton = alertDialog.findViewById(R.id.button_proceed);

        mActivationCodeLoadingDots = alertDialog.findViewById(R.id.loadingDots_activateCode);
        mErrorMessageView = alertDialog.findViewById(R.id.textView_errorMsg);
        // Hidden until a failed validation reveals it.
        mErrorMessageView.setVisibility(View.GONE);

        Typeface rubikMedium = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_medium);
        txtActivationCode.setTypeface(rubikMedium);
        mProceedButton.setTypeface(rubikMedium);
        // Dimmed and disabled until the text watcher sees a valid length.
        mProceedButton.setAlpha(0.5f);
        mProceedButton.setEnabled(false);

        mActivationCodeText.addTextChangedListener(new TextValidator(mActivationCodeText) {
            @Override
            public void validate(TextView textView, String text) {
                // Typing anything clears a previously shown error message.
                if (!TextUtils.isEmpty(text)) {
                    if (mErrorMessageView.getVisibility() == View.VISIBLE) {
                        mErrorMessageView.setVisibility(View.GONE);
                    }
                }
                // Length counts the untrimmed text. For example, 8 characters keeps proceed
                // disabled, 9 and 15 enable it, and 16 disables it again. Spaces count here, but
                // are trimmed only when the request is built.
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
            mActivationCodeLoadingDots.setVisibility(View.VISIBLE);
            // Locked to block double submits. The response handlers never re-enable it; the text
            // watcher does so on the next edit that has a valid length.
            mProceedButton.setEnabled(false);
            mProceedButton.setAlpha(0.5f);

            mActivationCodeText.clearFocus();
            // Focus is cleared first so that hiding the keyboard is not undone by the field.
            RedmorphUtils.hideKeyboard(PrivacyProtectedActivity.this);

            /* Check if internet is connected or not */
            boolean isNetworkAvailable = RMHelper.isInternetConnected(mContext);
            // Without a connection no request is built, and the error dialog offers a retry of the
            // same code.
            if (isNetworkAvailable) {
                // Created on the main thread, so it posts to the main looper. Validation then
                // starts after this click handler returns.
                Handler mHandler = new Handler();
                mHandler.post(() -> validateActivationCode(mContext, mActivationCodeText.getText().toString()));
            } else {
                // The true flag makes this dialog's Try again button revalidate the code instead
                // of resending subscription details.
                showErrorDialog(PrivacyProtectedActivity.this, getString(R.string.no_internet_title),
                        getString(R.string.no_internet_desc), true, null, null);
            }
        });
    }

    /**
     * Shows a non-cancelable error dialog with a red info icon, a title, and a description that
     * has an error code appended when both message and code are present. Try again closes it and
     * re-runs either code validation or the subscription update, depending on
     * isActivationCodeVisible.
     */
    final void showErrorDialog(Context otpActivationContext, String errorTitle, String errorDescription,
                               boolean isActivationCodeVisible, String errorMessage, String errorCode) {
        AlertDialog alertDialog = new AlertDialog.Builder(otpActivationContext, R.style.MyAlertDialogStyle).show();
        alertDialog.setContentView(R.layout.dialog_onboarding_completed);
        // Not cancelable, so Try again is the only way out and always triggers a retry.
        alertDialog.setCancelable(false);
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView txtOnBoardingDone = alertDialog.findViewById(R.id.text_onBoardingCompletePageTitle);
        TextView txtOnBoardingDesc = alertDialog.findViewById(R.id.text_onBoardingCompleteDesc);
        final Button mTryAgainButton = alertDialog.findViewById(R.id.button_proceed);
        ImageView informationImage = alertDialog.findViewById(R.id.image_onBoardingDone);

        Typeface rubikMedium = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_medium);
        Typeface rubikLight = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_light);
        txtOnBoardingDone.setTypeface(rubikMedium);
        txtOnBoardingDesc.setTypeface(rubikLight);
        mTryAgainButton.setTypeface(rubikMedium);

        Drawable drawable = getResources().getDrawable(R.drawable.ic_info_24px, null);
        // SRC_IN replaces the icon's colour with the theme red while keeping its shape.
        drawable.setColorFilter(new PorterDuffColorFilter(otpActivationContext.getResources().getColor(R.color.colorRedMorphRed, null), PorterDuff.Mode.SRC_IN));
        informationImage.setImageDrawable(drawable);

        txtOnBoardingDone.setText(errorTitle);
        // Both values must be present. For example, message "x" with code "E12" shows the
        // description followed by " ErrorCode = E12", while a code without a message shows the
        // plain description. The message text itself is never displayed.
        boolean isErrorAvailable = !TextUtils.isEmpty(errorMessage) && !TextUtils.isEmpty(errorCode);
        String mErrorDescription = isErrorAvailable ? errorDescription + " ErrorCode = " + errorCode : errorDescription;
        txtOnBoardingDesc.setText(mErrorDescription);
        mTryAgainButton.setText(getResources().getString(R.string.try_again));
        mTryAgainButton.setOnClickListener(v -> {
            alertDialog.cancel();
            if (isActivationCodeVisible) {
                Handler mHandler = new Handler();
                // Reads the field's current text at click time, not the text that failed.
                mHandler.post(() -> validateActivationCode(otpActivationContext, mActivationCodeText.getText().toString()));
            } else {
                Handler mHandler = new Handler();
                // Sends the subscriptionDetails field as it stands when the button is pressed.
                mHandler.post(() -> updateDeviceDetailsToServer(otpActivationContext, subscriptionDetails));
            }
        });
    }


    /**
     * Computes the device identifier on a worker thread, then on the main thread hands the
     * subscription list to saveSubscriptionDetailsToResend, which flags the update for resending
     * and moves to the home screen.
     */
    @SuppressLint("StaticFieldLeak")
    private void updateDeviceDetailsToServer(final Context mContext, final ArrayList subscriptionDetails) {
        AsyncTask<Void, Void, String> updateSubscriptionDetailsTask = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                return RMHelper.getUniqueIdentifier(mContext);
            }

            @Override
            protected void onPostExecute(String uniqueIdentifier) {
                // Keeps the details so that they can be sent again later
                saveSubscriptionDetailsToResend(subscriptionDetails);
            }
        };
        // Started immediately. AsyncTask delivers onPostExecute on the main thread, where the
        // activity methods are called.
        updateSubscriptionDetailsTask.execute();

    }

    /**
     * Validates an activation code against the backend. The identifier is computed on a worker
     * thread. On the main thread, a missing identifier shows a blocking dialog that closes the
     * activity; otherwise a JSON POST is sent through Volley. The response stores the subscription
     * end date and auto-renew flag, then either goes home or shows an attempt-based error.
     */
    @SuppressLint("StaticFieldLeak")
    private void validateActivationCode(final Context mContext, final String mActivationCode) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                return RMHelper.getUniqueIdentifier(mContext);
            }

            @Override
            protected void onPostExecute(String uniqueIdentifier) {

                // These are the main screen's dots, not the dialog's. The success and FAILED paths
                // hide them again.
                mloadingDots.setVisibility(View.VISIBLE);

                final UltimatePrivacyApplication mApplication = UltimatePrivacyApplication.getInstance();
                TrackerLibrary trackerLibrary = mApplication.getTrackerLibrary();
                final SecuredSharedPreferences securePreferences = mApplication.getSecurePreferences();

                // An empty identifier, or one matched against "unknown" by
                // StringUtils.equalsIgnoreCase, stops validation here.
                if (TextUtils.isEmpty(uniqueIdentifier) || StringUtils.equalsIgnoreCase(uniqueIdentifier, "unknown")) {

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(PrivacyProtectedActivity.this);
                    alertDialog.setTitle(getString(R.string.error_title_for_unknown_serial));
                    alertDialog.setMessage(getString(R.string.error_desc_for_unknown_serial));
                    alertDialog.setPositiveButton("OKAY", (dialog, which) -> {
                        dialog.dismiss();
                        // Acknowledging the dialog closes this activity, because activation cannot
                        // proceed without an identifier.
                        finish();
                    });

                    // Not cancelable, so the user must press the button and the activity will
                    // finish.
                    alertDialog.setCancelable(false);
                    AlertDialog mAlertDialog = alertDialog.create();
                    mAlertDialog.show();
                    Button buttonOkay = mAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        buttonOkay.setTextColor(getResources().getColor(R.color.rmThemeColor));
                    } else {
                        buttonOkay.setTextColor(mContext.getResources().getColor(R.color.rmThemeColor, null));
                    }
                    // Returning here means no request is sent.
                    return;
                }

                // Today's date in dd/MM/yyyy, taken from the device clock and default time zone.
                String todayDate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date());
                // A new request queue is created on every validation call.
                RequestQueue requestQueue = BackgroundHelper.newRequestQueue(mContext);
                String timeZoneId = TimeZone.getDefault().getID();
                // org.json turns this map into the request body, one JSON field per entry.
                Map<String, Object> params = new HashMap();
                // Trimmed before sending, so " ABC123456 " is sent as "ABC123456".
                params.put("activationCode", mActivationCode.trim());
                params.put("today", todayDate.trim());
                params.put("deviceDetails", RMHelper.getDeviceDetails());
                params.put("serialNumber", uniqueIdentifier);
                params.put("timeZoneId", timeZoneId);
                params.put("appVersionName", "1.1.2");
                params.put("forPackageName", "com.quavitec.intelligent.privacy.quantum.flare");
                params.put("trackerDefinitionVersion", trackerLibrary.subscription.rmSettingVersion);

                JsonObjectRequest mVolleyService = new JsonObjectRequest(Request.Method.POST,
                        "https://accounts.activation-service.example/prod_api/activateFreemiumDevice/activate", new JSONObject(params),
                        response -> {
                            try {
                                // org.json get throws JSONException when meta is missing. That is
                                // caught below, and nothing is updated.
                                if (response != null && response.get("meta") != null) {
                                    mloadingDots.setVisibility(View.GONE);
                                    JSONObject metaObject = (JSONObject) response.get("meta");
                                    String metaResult = metaObject.get("result").toString();
                                    // The end date is stored only when the key is present and
                                    // non-zero, so a zero keeps any earlier value.
                                    if (metaObject.has("psSubscriptionEndDate") && metaObject.getLong("psSubscriptionEndDate") != 0) {
                                        securePreferences.edit().putLong("SubscriptionEndDate", metaObject.getLong("psSubscriptionEndDate")).apply();
                                    }

                                    // Stored only when present and non-empty. getBoolean accepts a
                                    // boolean or the strings "true" and "false".
                                    if (metaObject.has("psAutoRenewal") && !TextUtils.isEmpty(metaObject.get("psAutoRenewal").toString())) {
                                        securePreferences.edit().putBoolean("AtuoRenewal", metaObject.getBoolean("psAutoRenewal")).apply();
                                    }

                                    // On SUCCESS the activity finishes first. The toast uses the
                                    // application context, so it still shows as the screen closes.
                                    if ("SUCCESS".equalsIgnoreCase(metaResult)) {

                                        goToHomeScreen();
                                        Toast.makeText(mContext, getResources().getString(R.string.activation_code_applied), Toast.LENGTH_SHORT).show();
                                    } else if ("FAILED".equalsIgnoreCase(metaResult)) {

                                        int invalidAttemptCount = 0;
                                        if (metaObject.has("INVALID_ATTEMPT_COUNT")) {
                                            // The count is parsed from the value's text, so either
                                            // 3 or "3" gives 3. A missing key counts as zero
                                            // attempts.
                                            invalidAttemptCount = Integer.valueOf(metaObject.get("INVALID_ATTEMPT_COUNT").toString());
                                        }

                                        // Guarded because these fields are assigned only when the
                                        // code dialog is built.
                                        if (mActivationCodeLoadingDots != null) {
                                            mActivationCodeLoadingDots.setVisibility(View.GONE);
                                        }
                                        if (mErrorMessageView != null) {
                                            mErrorMessageView.setVisibility(View.VISIBLE);
                                            // Thresholds: 10 or more shows the support message
                                            // with a clickable address; 8 or 9 shows the remaining
                                            // attempts; 0 to 7 shows the generic error.
                                            if (invalidAttemptCount >= 10) {
                                                String maxLimitMessage = getString(R.string.activation_attempts_exceeded);
                                                SpannableString supportEmail = new SpannableString(maxLimitMessage);
                                                // The clickable and bold spans start at the support
                                                // address inside the message and run to the
                                                // message's end.
                                                int startIndexOfLink = maxLimitMessage.indexOf("support@activation-service.example");
                                                int end = maxLimitMessage.length();
                                                ClickableSpan clickableSpan = new ClickableSpan() {
                                                    @Override
                                                    public void onClick(@NonNull View widget) {
                                                        // Opens a mailto intent with the support address as
                                                        // the recipient, and only if some installed app can
                                                        // handle it.
                                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                                        intent.setData(Uri.parse("mailto:"));
                                                        String address = "support@activation-service.example";
                                                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});

                                                        if (intent.resolveActivity(mContext.getPackageManager()) != null) {
                                                            startActivity(intent);
                                                        }
                                                    }

                                                    @Override
                                                    public void updateDrawState(@NonNull TextPaint textPaint) {
                                                        super.updateDrawState(textPaint);
                                                        // Fake bold makes the link text look bold even when
                                                        // the font has no bold face.
                                                        textPaint.setFakeBoldText(true);
                                                    }
                                                };
                                                supportEmail.setSpan(clickableSpan, startIndexOfLink, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                                                supportEmail.setSpan(new StyleSpan(Typeface.BOLD), startIndexOfLink, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                                                mErrorMessageView.setText(supportEmail);
                                                // LinkMovementMethod is what makes the ClickableSpan
                                                // respond to taps.
                                                mErrorMessageView.setMovementMethod(LinkMovementMethod.getInstance());

                                            } else if (invalidAttemptCount > 7) {
                                                // Example: 8 invalid attempts leaves 2, and 9 leaves
                                                // 1.
                                                int remainingAttempts = 10 - invalidAttemptCount;
                                                mErrorMessageView.setText(getResources().getString(R.string.onboarding_error_less_attempts, remainingAttempts));

                                            } else {
                                                mErrorMessageView.setText(getResources().getString(R.string.onboarding_error_desc));
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException ex) {
                                // JSON errors are only printed; the loading dots and dialog keep
                                // their current state.
                                ex.printStackTrace();
                            }
                        },
                        error -> {

                            // Skips all dialogs once the activity is finishing, so nothing is
                            // shown on a closing screen.
                            if (PrivacyProtectedActivity.this.isFinishing()) {
                                return;
                            }
                            String errorMsg = null;
                            String errorCode = null;
                            // The server's errorMessage and errorCode headers are read here but
                            // only passed on for ServerError.
                            if (error != null && error.networkResponse != null && error.networkResponse.headers != null) {
                                Map<String, String> responseHeadersMap = error.networkResponse.headers;
                                if (responseHeadersMap != null) {
                                    errorMsg = responseHeadersMap.get("errorMessage");
                                    errorCode = responseHeadersMap.get("errorCode");
                                }
                            }

                            // Order matters because Volley's NoConnectionError extends
                            // NetworkError. It must be tested before the NetworkError branch, or
                            // it would get the generic network message.
                            if (error instanceof TimeoutError) {
                                String ASError = "Time out error " + error;
                                showErrorDialog(PrivacyProtectedActivity.this, getString(R.string.error_title_timeout),
                                        getString(R.string.error_desc_timeout), true, null, null);

                            } else if (error instanceof NoConnectionError) {
                                String ASError = "No Connection error " + error;
                                showErrorDialog(PrivacyProtectedActivity.this, getString(R.string.error_title_no_connection),
                                        getString(R.string.error_desc_no_connection), true, null, null);

                            } else if (error instanceof AuthFailureError) {
                                String ASError = "Authentication Failed " + error;
                                showErrorDialog(PrivacyProtectedActivity.this, getString(R.string.error_title_auth_error),
                                        getString(R.string.error_desc_auth_error), true, null, null);

                            } else if (error instanceof ServerError) {
                                String ASError = "Server error " + error;
                                // Only this branch passes the header values, so only server errors
                                // can show an error code.
                                showErrorDialog(PrivacyProtectedActivity.this, getString(R.string.error_title_server_error),
                                        getString(R.string.error_desc_server_error), true, errorMsg, errorCode);

                            } else if (error instanceof NetworkError) {
                                String ASError = "Network error " + error;
                                showErrorDialog(PrivacyProtectedActivity.this, getString(R.string.error_title_network_error),
                                        getString(R.string.error_desc_network_error), true, null, null);

                            } else if (error instanceof ParseError) {
                                String ASError = "Parser error " + error;
                            }

                        }) {
                    // Sends the content type without the charset parameter that Volley's JSON
                    // request adds by default.
                    @Override
                    public String getBodyContentType() {
                        return "application/json";
                    }

                };
                // 60-second initial timeout, 2 retries, backoff multiplier 1. Volley grows the
                // timeout by timeout × multiplier after each failure, so attempts wait 60, 120,
                // then 240 seconds before the error callback runs.
                mVolleyService.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                // Adding the request to the queue starts dispatch; both callbacks arrive on the
                // main thread.
                requestQueue.add(mVolleyService);
            }
        }.execute();

    }

}
