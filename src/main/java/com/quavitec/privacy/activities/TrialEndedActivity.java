/*
 * Shows the upgrade screen during or after a trial: it loads store prices for a monthly and a
 * yearly plan, lets the user pick one and start a purchase, or lets them redeem an activation
 * code. A finished purchase goes from onActivityResult through fetchPayloadInfoAndUpdateServer to
 * updateDeviceDetailsToServer. A code goes from the dialog through validateActivationCode to a
 * POST request. On success both paths end in removeTrialPeriodConstants, which clears the trial
 * keys and picks the next screen. The plan choice lives in selectedSubscriptionID and the two
 * checkboxes, which the select…Layout methods keep in step. Failures open showErrorDialog, whose
 * retry button re-runs whichever of the two server calls its flag names.
 */
package com.quavitec.privacy.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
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
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.ceryle.radiorealbutton.BackgroundHelper;

import com.android.tools.r8.GeneratedOutlineSupport;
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
import com.quavitec.intelligent.privacy.sentinel.enums.TrialStatus;
import com.quavitec.intelligent.privacy.sentinel.models.containers.TrafficControllerAttributes;
import com.quavitec.intelligent.privacy.sentinel.services.SentinelService;
import com.quavitec.intelligent.privacy.sentinel.tasks.AppSentryServiceStatusTask;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.SecuredSharedPreferences;
import com.quavitec.privacy.R;
import com.quavitec.privacy.adapters.FeaturesAdapter;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.billing.IAB;
import com.quavitec.privacy.constants.FirewallConstants;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.models.containers.TrackerLibrary;
import com.quavitec.privacy.utils.blanket.RedmorphUtils;
import com.quavitec.privacy.utils.blanket.StringUtils;
import com.quavitec.privacy.validators.TextValidator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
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
 * The activity listens to its own checkbox changes, so tapping either plan box goes through
 * onCheckedChanged into the matching select method.
 */
public class TrialEndedActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {
    public static final String TAG = TrialEndedActivity.class.getSimpleName();
    public static final int IAB_PURCHASE_REQUEST_CODE = 1122;
    /**
     * loadingDots is the screen-level loader; mActivationCodeLoadingDots belongs to the code
     * dialog and stays null until showActivationCodeDialog runs.
     */
    public LoadingDots loadingDots, mActivationCodeLoadingDots;
    /**
     * Set by showActivationCodeDialog; activation retries from showErrorDialog read their code
     * from this field's current text.
     */
    public EditText mActivationCodeText;
    public TextView mErrorMessageView;
    public Button button_upgrade, sideload_upgrade;
    /**
     * monthlyText and yearlyText hold the upgrade button labels built from store prices in the
     * update…Square methods, and stay null until the store list has been read;
     * mandatePaymentMethod comes from the launching intent's extras.
     */
    public String monthlyText, yearlyText, mandatePaymentMethod;
    public CheckBox checkbox_selectYearly, checkbox_selectMonthly;
    public LinearLayout linearLayout_yearly, linearLayout_monthly, playstoreSection, sideLoadedSection;
    public TextView text_seeAllFeatures, text_currencyCodeMonthly, text_monthlyAmount, text_yearlyAmount,
            text_currencyCodeYearly, text_redeemText, sideload_redeemText;
    /**
     * These keep their false defaults unless onCreate finds the matching extra;
     * goToActivationSuccess and goToMySettings decide where removeTrialPeriodConstants navigates.
     */
    public boolean isTrialPeriodEnded = false, goToActivationSuccess = false,
            goToMySettings = false;
    /**
     * 0 selects the monthly plan and 1 the yearly one, and initialiseSubscription ignores any
     * other value; starting at 0 matches the monthly label that updateMonthlySquare writes onto
     * the button.
     */
    public int selectedSubscriptionID = 0;
    /**
     * Last subscription list read from the billing helper, kept as a field so the retry button in
     * showErrorDialog resends the same list to updateDeviceDetailsToServer.
     */
    public ArrayList subscriptionDetails = new ArrayList<>();

    /**
     * Reads the active subscription details after a purchase and passes them to
     * updateDeviceDetailsToServer; new Handler() binds to the looper of whichever thread runs the
     * callback, and the upload is posted there.
     */
    private void fetchPayloadInfoAndUpdateServer(Context context) {
        new IAB(iab -> {
            try {
                subscriptionDetails = iab.getActiveSubscriptionDetails();
                // The list is stored in the field before sending, so a later retry reuses it.
                new Handler().post(() -> updateDeviceDetailsToServer(context, subscriptionDetails));
            } catch (IllegalArgumentException | RemoteException e) {
                // A failed read still reports to the server, with an empty list, and the field
                // keeps its previous value for retries.
                new Handler().post(() -> updateDeviceDetailsToServer(context, new ArrayList<>()));
            }
        }, this).bind();
    }

    /**
     * Fills the two price boxes from the subscriptions the billing helper reports; each entry is a
     * JSON string whose productId is matched against the monthly and yearly ID arrays, and an
     * entry matching neither is skipped.
     */
    private void fetchSKUDetailsFromServer(Context context) {
        new IAB(iab -> {
            ArrayList<String> skuDetails = iab.getActiveSubscriptions();
            if (skuDetails != null && skuDetails.size() > 0) {
                try {
                    for (String item : skuDetails) {
                        JSONObject jsonItem = new JSONObject(item);
                        if (Arrays.asList(FirewallConstants.ANDROID_PS_SUBSCRIPTION_MONTHLY_IDS)
                                .contains(jsonItem.get("productId").toString())) {
                            updateMonthlySquare(context, jsonItem);
                        } else if (Arrays.asList(FirewallConstants.ANDROID_PS_SUBSCRIPTION_YEARLY_IDS)
                                .contains(jsonItem.get("productId").toString())) {
                            updateYearlySquare(context, jsonItem);
                        }
                    }
                } catch (JSONException e) {
                    // A malformed entry ends the loop, so later entries are not shown, but the
                    // loading dots below are still hidden.
                    e.printStackTrace();
                }
                // Reached only when at least one entry came back; with a null or empty list the
                // dots keep showing.
                loadingDots.setVisibility(View.GONE);
            }
        }, this).bind();
    }

    /**
     * Refreshes device activation parameters: the unique identifier is read off the main thread,
     * then a Retrofit call sends it with the app version, the tracker definition version and the
     * default time zone ID.
     */
    private void getLatestAttributesFromBackend(Context mContext) {
        new AsyncTask<Void, Void, String>() {

            @Override
            public String doInBackground(Void... voids) {
                return RMHelper.getUniqueIdentifier(mContext);
            }

            @Override
            public void onPostExecute(String serialNumber) {
                TrackerLibrary trackerLibrary = UltimatePrivacyApplication.getInstance().getTrackerLibrary();
                SecuredSharedPreferences prefs = UltimatePrivacyApplication.getInstance().getSecurePreferences();
                final Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl("https://accounts.vendor.example/prod_api/")
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();

                String timeZoneId = TimeZone.getDefault().getID();
                ActivationPortalInterface activationPortalInterface = retrofit.create(ActivationPortalInterface.class);

                Call<TrafficControllerAttributes> call =
                        activationPortalInterface.getTrafficControllerAttributeForType("com.quavitec.intelligent.privacy.quantum.flare", serialNumber, "1.1.2",
                                trackerLibrary.subscription.rmSettingVersion, timeZoneId);

                call.enqueue(new Callback<TrafficControllerAttributes>() {
                    @Override
                    public void onResponse(@NonNull Call<TrafficControllerAttributes> call, @NonNull Response<TrafficControllerAttributes> response) {
                        // Retrofit returns a null body for non-2xx responses as well as for empty
                        // ones, so both end at this toast and nothing is saved.
                        TrafficControllerAttributes dataContainer = response.body();
                        if (dataContainer == null) {
                            Toast.makeText(TrialEndedActivity.this, "Failed to retrieve tracker update parameters from server. Please contact ExampleVendor.",
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Passes the server parameters to RMHelper together with the secure
                        // preferences read before the call was made.
                        RMHelper.setDeviceActivationParameters(TrialEndedActivity.this, dataContainer, prefs);
                    }

                    @Override
                    public void onFailure(@NonNull Call<TrafficControllerAttributes> call, @NonNull Throwable t) {
                        // Network failures are only logged; the user sees nothing and the stored
                        // parameters stay as they were.
                        t.printStackTrace();
                    }
                });
            }
        }.execute();
    }

    /**
     * Starts the store purchase flow for the selected plan; the result returns to onActivityResult
     * under IAB_PURCHASE_REQUEST_CODE.
     */
    private void initialiseSubscription() {
        new IAB(iab -> {
            try {
                // ID 0 launches the monthly product and 1 the yearly one; any other value matches
                // no case and nothing starts.
                switch (selectedSubscriptionID) {
                    case 0:
                        startIntentSenderForResult(iab.getBuyIntent("com.quavitec.intelligent.privacy.firewall.subs.monthly.may19", false).getIntentSender(), IAB_PURCHASE_REQUEST_CODE,
                                new Intent(), 0, 0, 0);
                        break;
                    case 1:
                        startIntentSenderForResult(iab.getBuyIntent("com.quavitec.intelligent.privacy.firewall.subs.yearly.may19", false).getIntentSender(), IAB_PURCHASE_REQUEST_CODE,
                                new Intent(), 0, 0, 0);
                        break;
                }
            } catch (RemoteException e) {
                // Both billing failures are only logged, so the upgrade tap then shows no visible
                // effect.
                e.printStackTrace();
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }

        }, this).bind();
    }

    /**
     * Opens SeeAllFeaturesActivity and passes the page it should show in the "url" extra.
     */
    private void navigateToSeeAllFeatures() {
        Intent termsIntent = new Intent(getApplicationContext(),
                SeeAllFeaturesActivity.class);
        termsIntent.putExtra("url", "https://seller.example/product/#freevspaid");
        startActivity(termsIntent);
    }

    /**
     * Removes the four trial keys, then leaves this screen. With goToActivationSuccess set it goes
     * straight to the VPN permission onboarding. Otherwise it first runs the service status task
     * and, when that callback fires, sends a first launch to onboarding and later launches to home
     * or settings.
     */
    @SuppressLint("ApplySharedPref")
    final void removeTrialPeriodConstants(SharedPreferences prefs) {
        prefs.edit().remove("isTrialPeriodActivated").apply();
        prefs.edit().remove("isTrialPeriodExpired").apply();
        prefs.edit().remove("trialPeriodExpiredDate").apply();
        prefs.edit().remove("Device_is_not_valid").apply();
        if (goToActivationSuccess) {
            startActivity(new Intent(this, RequestVpnPermissionOnBoardingActivity.class));
            finish();
            overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
        } else {
            TrialEndedActivity activity = this;
            AppSentryServiceStatusTask appSentryServiceStatusTask = new AppSentryServiceStatusTask(this, (serviceStatus, updateCheckStatus, isInternetConnected) -> {
                // The sentinel service starts only when all three checks pass; the navigation
                // below happens either way.
                if (serviceStatus && updateCheckStatus && isInternetConnected) {
                    SentinelService.initSentinelService(activity);
                }

                // FIRST_LAUNCH defaults to true, so a missing key counts as a first launch and
                // leads to onboarding.
                if (prefs.getBoolean("FIRST_LAUNCH", true)) {
                    startActivity(new Intent(this, RequestVpnPermissionOnBoardingActivity.class));
                    finish();
                } else {
                    // Returning users get the blocker flag set and a background refresh of
                    // activation parameters before going to home, or to the settings screen when
                    // goToMySettings was passed.
                    prefs.edit().putBoolean("blockerEnabled", true).apply();
                    getLatestAttributesFromBackend(activity);
                    startActivity(new Intent(this, goToMySettings ? FreemiumMySettingsActivity.class : HomeScreenActivity.class));
                    finish();
                }
                overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
            });
            appSentryServiceStatusTask.execute();
        }
    }

    /**
     * Records a purchase so its upload can be retried: it sets updateFailed, saves the first entry
     * as subscriptionJSON, copies its psAutoRenewal flag, then runs removeTrialPeriodConstants. A
     * null list returns before any of this, navigation included.
     */
    @SuppressLint("ApplySharedPref")
    final void saveSubscriptionDetailsToResend(SharedPreferences prefs, @Nullable ArrayList subscriptionDetails) {
        if (subscriptionDetails == null) {
            return;
        }
        String signedData = "";
        // Only the first entry is kept; an empty list leaves signedData empty, so updateFailed is
        // still set but subscriptionJSON is not written.
        if (subscriptionDetails.size() > 0) {
            signedData = subscriptionDetails.get(0).toString();
        }
        String TAG_UPDATE = "updateFailed";
        prefs.edit().putBoolean(TAG_UPDATE, true).apply();
        if (!TextUtils.isEmpty(signedData)) {
            prefs.edit().putString("subscriptionJSON", signedData).apply();
        }
        try {
            JSONObject jsonInApp = new JSONObject(signedData);
            // equals(true) compares with Boolean.TRUE, so a JSON true sets the flag while the
            // string "true" or any other value clears it.
            if (jsonInApp.get("psAutoRenewal").equals(true)) {
                prefs.edit().putBoolean("AtuoRenewal", true).apply();
            } else {
                prefs.edit().putBoolean("AtuoRenewal", false).apply();
            }
        } catch (Throwable t) {
            // Malformed or missing JSON leaves the auto-renewal flag unchanged
        }
        removeTrialPeriodConstants(prefs);
    }

    /**
     * Marks monthly as chosen: button label, ID 0 and highlighted background. Listeners are
     * detached while both boxes are set, because setChecked would otherwise call onCheckedChanged
     * and bounce between the two select methods.
     */
    private void selectMonthlySubscriptionLayout() {
        button_upgrade.setText(monthlyText);
        selectedSubscriptionID = 0;
        linearLayout_monthly.setBackground(getResources().getDrawable(R.drawable.background_subscription_selected_subscription_layout));
        linearLayout_yearly.setBackground(getResources().getDrawable(R.drawable.background_subscription_unselected_subscription_layout));
        checkbox_selectYearly.setOnCheckedChangeListener(null);
        checkbox_selectMonthly.setOnCheckedChangeListener(null);
        // Setting both boxes makes the pair act like radio buttons; tapping a checked box to clear
        // it also ends here and checks it again.
        checkbox_selectMonthly.setChecked(true);
        checkbox_selectYearly.setChecked(false);
        checkbox_selectYearly.setOnCheckedChangeListener(this);
        checkbox_selectMonthly.setOnCheckedChangeListener(this);
    }

    /**
     * Yearly counterpart of selectMonthlySubscriptionLayout, with ID 1 and the label from
     * updateYearlySquare; the same detach and reattach keeps setChecked from re-entering.
     */
    private void selectYearlySubscriptionLayout() {
        button_upgrade.setText(yearlyText);
        selectedSubscriptionID = 1;
        linearLayout_monthly.setBackground(getResources().getDrawable(R.drawable.background_subscription_unselected_subscription_layout));
        linearLayout_yearly.setBackground(getResources().getDrawable(R.drawable.background_subscription_selected_subscription_layout));
        checkbox_selectYearly.setOnCheckedChangeListener(null);
        checkbox_selectMonthly.setOnCheckedChangeListener(null);
        checkbox_selectMonthly.setChecked(false);
        checkbox_selectYearly.setChecked(true);
        checkbox_selectYearly.setOnCheckedChangeListener(this);
        checkbox_selectMonthly.setOnCheckedChangeListener(this);
    }

    /**
     * Shows the activation code dialog and stores its text field, loading dots and error view in
     * fields that validateActivationCode and showErrorDialog read later. The proceed button starts
     * disabled at half opacity and only the text watcher enables it.
     */
    private void showActivationCodeDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle).show();
        dialog.setContentView(R.layout.dialog_activate_activation_code);
        dialog.setCancelable(true);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Clearing these flags lets the edit text inside the dialog take focus and bring up the
        // soft keyboard.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        TextView enterCodeText = dialog.findViewById(R.id.text_enterActivationCodeText);
        mActivationCodeText = dialog.findViewById(R.id.editText_activationCode);
        Button mProceedButton = dialog.findViewById(R.id.button_proceed);
        mActivationCodeLoadingDots = dialog.findViewById(R.id.loadingDots_activateCode);
        mErrorMessageView = dialog.findViewById(R.id.textView_errorMsg);
        // Starts hidden; validateActivationCode shows it on a FAILED reply.
        mErrorMessageView.setVisibility(View.GONE);

        Typeface mediumFont = ResourcesCompat.getFont(this, R.font.rubik_medium);
        //TextView texts
        enterCodeText.setTypeface(mediumFont);
        //Buttons
        mProceedButton.setTypeface(mediumFont);

        mProceedButton.setAlpha(0.5f);
        mProceedButton.setEnabled(false);

        mActivationCodeText.addTextChangedListener(new TextValidator(mActivationCodeText) {
            @Override
            public void validate(TextView textView, String text) {
                // Any non-empty text hides an earlier failure message.
                if (!TextUtils.isEmpty(text) && mErrorMessageView.getVisibility() == View.VISIBLE) {
                    mErrorMessageView.setVisibility(View.GONE);
                }

                // A code of 9 to 15 characters enables proceed: 9 characters enable it, while 8 or
                // 16 disable it again.
                if (!TextUtils.isEmpty(text) && text.length() >= 9 && text.length() <= 15) {
                    mProceedButton.setAlpha(1.0f);
                    mProceedButton.setEnabled(true);
                } else {
                    mProceedButton.setAlpha(0.5f);
                    mProceedButton.setEnabled(false);
                }
            }
        });

        TrialEndedActivity activity = this;
        // Proceed disables itself and shows the dialog's dots; neither the SUCCESS nor the FAILED
        // path turns it back on, so the text must change before it can be pressed again.
        mProceedButton.setOnClickListener(view -> {
            mActivationCodeLoadingDots.setVisibility(View.VISIBLE);
            mProceedButton.setEnabled(false);
            mProceedButton.setAlpha(0.5f);
            mActivationCodeText.clearFocus();
            RedmorphUtils.hideKeyboard(this);

            if (RMHelper.isInternetConnected(activity)) {
                // Validation is posted, so it runs after this click handler has returned.
                new Handler().post(() -> validateActivationCode(activity, mActivationCodeText.getText().toString()));
            } else {
                // When offline the error dialog is flagged for activation, so its retry button
                // calls validateActivationCode with the current text.
                showErrorDialog(this, getString(R.string.no_internet_title), getString(R.string.no_internet_desc), true, null, null);
            }
            // The attribute refresh runs 500 ms after every tap, whether or not the device was
            // online.
            new Handler().postDelayed(() -> getLatestAttributesFromBackend(activity), 500);
        });
    }

    /**
     * Non-cancelable dialog with one try-again button whose tap re-runs a server call: with
     * actiErrorCodeation true it resends the code in mActivationCodeText, otherwise it resends the
     * subscriptionDetails field through updateDeviceDetailsToServer.
     */
    final void showErrorDialog(Context context, String title, String description, boolean actiErrorCodeation, String errorMsg, String errCode) {
        AlertDialog dialog = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle).show();
        dialog.setContentView(R.layout.dialog_onboarding_completed);
        dialog.setCancelable(false);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView pageTitleTextView = dialog.findViewById(R.id.text_onBoardingCompletePageTitle);
        TextView pageDescriptionTextView = dialog.findViewById(R.id.text_onBoardingCompleteDesc);
        Button proceedButton = dialog.findViewById(R.id.button_proceed);
        ImageView warningImageView = dialog.findViewById(R.id.image_onBoardingDone);

        Typeface mediumFont = ResourcesCompat.getFont(context, R.font.rubik_medium);
        Typeface lightFont = ResourcesCompat.getFont(context, R.font.rubik_light);

        pageTitleTextView.setTypeface(mediumFont);
        pageDescriptionTextView.setTypeface(lightFont);
        proceedButton.setTypeface(mediumFont);

        @SuppressLint("UseCompatLoadingForDrawables") Drawable wrappedDrawable = this.getResources().getDrawable(R.drawable.ic_info_24px, null);
        // SRC_IN keeps the icon's shape and replaces its colours with the theme colour.
        wrappedDrawable.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R.color.rmThemeColor, null), PorterDuff.Mode.SRC_IN));
        warningImageView.setImageDrawable(wrappedDrawable);
        pageTitleTextView.setText(title);
        // The code is appended only when errorMsg and errCode are both non-empty: "Server failed."
        // with errCode "E42" becomes "Server failed. ErrorCode = E42"; errorMsg only gates this
        // and is never shown.
        pageDescriptionTextView.setText(TextUtils.isEmpty(errorMsg) || TextUtils.isEmpty(errCode) ? description : description + " ErrorCode = " + errCode);
        proceedButton.setText(getResources().getString(R.string.try_again));
        proceedButton.setOnClickListener(v -> {
            // cancel() closes this dialog before the retry is posted, so a retry that fails again
            // can open a new one.
            dialog.cancel();
            if (actiErrorCodeation) {
                new Handler().post(() -> validateActivationCode(context, mActivationCodeText.getText().toString()));
            } else {
                new Handler().post(() -> updateDeviceDetailsToServer(context, subscriptionDetails));
            }
        });
    }

    private void sideloadBuy() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/buy")));
    }

    /**
     * Sends the purchase details with the device's unique identifier, read off the main thread. An
     * empty result does nothing and the loading dots keep running. "Success" in any letter case
     * continues to removeTrialPeriodConstants. Anything else counts as a failure.
     */
    private void updateDeviceDetailsToServer(Context context, @Nullable ArrayList subscriptionDetails) {
        new AsyncTask<Void, Void, String>() {
            @Override
            public String doInBackground(Void... voids) {
                return RMHelper.getUniqueIdentifier(context);
            }

            @Override
            public void onPostExecute(String UUID) {
                RMHelper.updateDeviceDetails(context, subscriptionDetails, UUID, result -> {
                    SecuredSharedPreferences securePreferences = UltimatePrivacyApplication.getInstance().getSecurePreferences();
                    if (!TextUtils.isEmpty(result)) {
                        String UPDATE_RESPONSE = "updateResponse";
                        if (StringUtils.equalsIgnoreCase(result, "Success")) {
                            loadingDots.setVisibility(View.GONE);
                            // With goToActivationSuccess set, removeTrialPeriodConstants skips its
                            // own status check, so the check runs here first; otherwise
                            // removeTrialPeriodConstants runs it. Either way the status task runs
                            // once before navigation.
                            if (goToActivationSuccess) {
                                TrialEndedActivity activity = TrialEndedActivity.this;
                                AppSentryServiceStatusTask appSentryServiceStatusTask = new AppSentryServiceStatusTask(activity, (serviceStatus, updateCheckStatus, isInternetConnected) -> {
                                    if (serviceStatus && updateCheckStatus && isInternetConnected) {
                                        SentinelService.initSentinelService(activity);
                                    }
                                    removeTrialPeriodConstants(securePreferences);
                                });
                                appSentryServiceStatusTask.execute();
                            } else {
                                removeTrialPeriodConstants(securePreferences);
                            }
                        } else {
                            // The failure detail comes from the updateResponse preference, not
                            // from result, so it depends on updateDeviceDetails having stored it.
                            String error = securePreferences.getString(UPDATE_RESPONSE, "");
                            String errorMessage = error;
                            // A response containing the installation-limit marker sends the user
                            // to InvalidDeviceActivity and stops here, with no error dialog and no
                            // resend record.
                            if (!TextUtils.isEmpty(errorMessage) && errorMessage.contains("MAX_INSTALLAATION_COUNT_REACHED")) {
                                Intent intent = new Intent(context, InvalidDeviceActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent);
                                finish();
                                return;
                            }
                            GeneratedOutlineSupport.outline22(securePreferences, UPDATE_RESPONSE);

                            try {
                                // A result containing UPDATE_ERROR gets no dialog and is not
                                // saved. Every other failure shows the faulty-purchase dialog,
                                // whose retry resends the subscriptionDetails field, and then
                                // saves the details for resending.
                                if (!result.contains("UPDATE_ERROR")) {
                                    showErrorDialog(context, TrialEndedActivity.this.getString(R.string.faulty_purchase_title), getString(R.string.faulty_purchase_desc),
                                            false, null, null);
                                    saveSubscriptionDetailsToResend(securePreferences, subscriptionDetails);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }.execute();
    }

    /**
     * Shows the store's formatted price in the monthly box, hides the separate amount view, and
     * builds the label by putting price plus the per-month suffix into the upgrade_text format;
     * the button text is set now only while monthly is the selected choice.
     */
    @SuppressLint("SetTextI18n")
    private void updateMonthlySquare(Context context, JSONObject skuDetails) throws JSONException {
        @SuppressLint("SetTextI18n") String cost = skuDetails.getString("price");
        text_currencyCodeMonthly.setText(cost);
        text_monthlyAmount.setVisibility(View.GONE);
        monthlyText = String.format(context.getResources().getString(R.string.upgrade_text), cost + context.getText(R.string.per_month));
        if (selectedSubscriptionID == 0) {
            button_upgrade.setText(monthlyText);
        }
    }

    /**
     * Same as updateMonthlySquare for the yearly box; the button shows yearlyText now if yearly
     * is already selected, or once selectYearlySubscriptionLayout runs.
     */
    @SuppressLint("SetTextI18n")
    private void updateYearlySquare(Context context, JSONObject skuDetails) throws JSONException {
        String cost = skuDetails.getString("price");
        text_currencyCodeYearly.setText(cost);
        text_yearlyAmount.setVisibility(View.GONE);
        yearlyText = String.format(context.getResources().getString(R.string.upgrade_text), cost + context.getText(R.string.per_year));
        if (selectedSubscriptionID == 1) {
            button_upgrade.setText(yearlyText);
        }
    }

    /**
     * Sends the activation code to the activation endpoint and updates the dialog from the reply.
     * The device identifier is read off the main thread first. An empty or "unknown" identifier
     * stops here: a non-cancelable alert appears whose button closes this activity, and no request
     * is sent.
     */
    private void validateActivationCode(Context context, String activationCode) {
        new AsyncTask<Void, Void, String>() {
            @Override
            public String doInBackground(Void... voids) {
                return RMHelper.getUniqueIdentifier(context);
            }

            @Override
            public void onPostExecute(String serialNumber) {
                TrackerLibrary trackerLibrary = UltimatePrivacyApplication.getInstance().getTrackerLibrary();
                SecuredSharedPreferences securePreferences = UltimatePrivacyApplication.getInstance().getSecurePreferences();
                if (TextUtils.isEmpty(serialNumber) || StringUtils.equalsIgnoreCase(serialNumber, "unknown")) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(TrialEndedActivity.this);
                    alertDialog.setTitle(getString(R.string.error_title_for_unknown_serial));
                    alertDialog.setMessage(getString(R.string.error_desc_for_unknown_serial));
                    alertDialog.setPositiveButton("OKAY",
                            (dialog, which) -> {
                                dialog.dismiss();
                                finish();
                            });
                    alertDialog.setCancelable(false);
                    AlertDialog alert = alertDialog.create();
                    alert.show();
                    Button alertButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        alertButton.setTextColor(context.getResources().getColor(R.color.rmThemeColor, null));
                    }
                    return;
                }

                // Today's date as day/month/four-digit year in the device's default locale, sent
                // as the today field.
                String currentDate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date());
                RequestQueue queue = BackgroundHelper.newRequestQueue(context);
                String url = "https://accounts.vendor.example/prod_api/activateFreemiumDevice/activate";
                Map<String, Object> params = new HashMap<>();
                // The code is trimmed, so spaces around it never reach the server, though the
                // length check in the text watcher still counts them.
                params.put("activationCode", activationCode.trim());
                params.put("today", currentDate.trim());
                params.put("deviceDetails", RMHelper.getDeviceDetails());
                params.put("serialNumber", serialNumber);
                params.put("timeZoneId", TimeZone.getDefault().getID());
                // The version name and package name here match the fixed strings used in
                // getLatestAttributesFromBackend.
                params.put("appVersionName", "1.1.2");
                params.put("forPackageName", "com.quavitec.intelligent.privacy.quantum.flare");
                params.put("trackerDefinitionVersion", trackerLibrary.subscription.rmSettingVersion);

                Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(params), response -> {

                    try {
                        // Only the meta object is read; the dots hidden here are the screen's,
                        // while the dialog's own dots are hidden only on FAILED.
                        if (null != response && response.get("meta") != null) {
                            loadingDots.setVisibility(View.GONE);
                            JSONObject jsonData = (JSONObject) response.get("meta");
                            String result = jsonData.get("result").toString();
                            // The end date is saved only when present and non-zero, so a zero
                            // leaves any earlier stored value in place.
                            if (jsonData.has("psSubscriptionEndDate") && jsonData.getLong("psSubscriptionEndDate") != 0) {
                                securePreferences.edit().putLong(
                                        "SubscriptionEndDate",
                                        jsonData.getLong("psSubscriptionEndDate"))
                                        .apply();
                            }
                            // getBoolean accepts a JSON boolean or the strings true and false; any
                            // other value throws JSONException, and the catch below skips the rest
                            // of the reply, including the FAILED and SUCCESS handling.
                            if (jsonData.has("psAutoRenewal") && !TextUtils.isEmpty(jsonData.get("psAutoRenewal").toString())) {
                                securePreferences.edit().putBoolean(
                                        "AtuoRenewal",
                                        jsonData.getBoolean("psAutoRenewal"))
                                        .apply();
                            }

                            if ("FAILED".equalsIgnoreCase(result)) {
                                // A missing count stays 0, which selects the generic error text.
                                int attempt_count = 0;
                                if (jsonData.has("INVALID_ATTEMPT_COUNT")) {
                                    attempt_count = Integer.valueOf(jsonData.get("INVALID_ATTEMPT_COUNT").toString());
                                }

                                if (mActivationCodeLoadingDots != null) mActivationCodeLoadingDots.setVisibility(View.GONE);
                                if (mErrorMessageView != null) {
                                    mErrorMessageView.setVisibility(View.VISIBLE);
                                    // Ten or more failed attempts show the limit text with the
                                    // part from the support address to the end made bold and
                                    // clickable. Eight or nine show the remaining tries, so 8
                                    // gives 10 - 8 = 2. Seven or fewer show the generic message.
                                    if (attempt_count >= 10) {
                                        String email = "support@vendor.example";
                                        String formatted = getString(R.string.activation_attempts_exceeded);
                                        SpannableString str = new SpannableString(formatted);
                                        int start = formatted.indexOf(email);
                                        int end = formatted.length();
                                        ClickableSpan clickableSpan = new ClickableSpan() {
                                            @Override
                                            public void onClick(@NonNull View widget) {
                                                RMHelper.sendSupportEmail(TrialEndedActivity.this, getString(R.string.mail_subject_text_device_blocked));
                                            }

                                            @Override
                                            public void updateDrawState(@NonNull TextPaint ds) {
                                                ds.setUnderlineText(false);
                                            }
                                        };
                                        str.setSpan(clickableSpan, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                                        str.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                                        mErrorMessageView.setText(str);
                                        // LinkMovementMethod makes the ClickableSpan respond to
                                        // taps inside the TextView.
                                        mErrorMessageView.setMovementMethod(LinkMovementMethod.getInstance());
                                    } else if (attempt_count > 7) {
                                        mErrorMessageView.setText(getResources().getString(R.string.onboarding_error_less_attempts, (10 - attempt_count)));
                                    } else {
                                        mErrorMessageView.setText(getResources().getString(R.string.onboarding_error_desc));
                                    }
                                }

                            } else if ("SUCCESS".equalsIgnoreCase(result)) {
                                // Clears the trial keys and moves on through
                                // removeTrialPeriodConstants; results other than FAILED and
                                // SUCCESS change nothing beyond the stored end date and renewal
                                // flag.
                                removeTrialPeriodConstants(securePreferences);
                                Toast.makeText(context, getResources().getString(R.string.activation_code_applied), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }, error -> {
                    // A reply that arrives after the activity has started finishing is dropped, so
                    // no dialog is attached to a closing window.
                    if (isFinishing()) {
                        return;
                    }
                    String errorMessage = null;
                    String errorCode = null;
                    // Headers exist only when the server answered; timeouts and connection errors
                    // have none, so both values stay null.
                    if (error.networkResponse != null) {
                        if (error.networkResponse.headers != null) {
                            errorMessage = error.networkResponse.headers.get("errorMessage");
                            errorCode = error.networkResponse.headers.get("errorCode");
                        }
                    }

                    // In Volley, NoConnectionError extends NetworkError, so it must be tested
                    // before the NetworkError branch or it would get the generic network text;
                    // only ServerError passes header values, so only it can show an error code.
                    if (error instanceof TimeoutError) {
                        showErrorDialog(TrialEndedActivity.this, getString(R.string.error_title_timeout), getString(R.string.error_desc_timeout), true, null, null);
                    } else if (error instanceof NoConnectionError) {
                        showErrorDialog(TrialEndedActivity.this, getString(R.string.error_title_no_connection), getString(R.string.error_desc_no_connection), true, null, null);
                    } else if (error instanceof AuthFailureError) {
                        showErrorDialog(TrialEndedActivity.this, getString(R.string.error_title_auth_error), getString(R.string.error_desc_auth_error), true, null, null);
                    } else if (error instanceof ServerError) {
                        showErrorDialog(TrialEndedActivity.this, getString(R.string.error_title_server_error), getString(R.string.error_desc_server_error), true, errorMessage, errorCode);
                    } else if (error instanceof NetworkError) {
                        showErrorDialog(TrialEndedActivity.this, getString(R.string.error_title_network_error), getString(R.string.error_desc_network_error), true, null, null);
                    } else if (error instanceof ParseError) {
                        // Parse errors are ignored
                    }

                }) {
                    @Override
                    public String getBodyContentType() {
                        return "application/json";
                    }
                };

                // 60 s initial timeout with up to 2 retries; Volley adds the timeout times the
                // multiplier on each retry, so the attempts wait 60 s, 120 s and 240 s.
                request.setRetryPolicy(new DefaultRetryPolicy(60000, 2, 1.0f));
                queue.add(request);

            }
        }.execute();

    }

    /**
     * Handles the store purchase result. RESULT_OK starts the loading dots and uploads the new
     * subscription details through fetchPayloadInfoAndUpdateServer. RESULT_CANCELED posts
     * RMHelper.updatePayloadInfoToDatabase. Other request or result codes change nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SecuredSharedPreferences securePreferences = UltimatePrivacyApplication.getInstance().getSecurePreferences();
        if (requestCode == IAB_PURCHASE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                loadingDots.startAnimation();
                fetchPayloadInfoAndUpdateServer(this);

                if (TextUtils.equals("Enabled", "Disabled") && TextUtils.equals(mandatePaymentMethod, "Required")) {
                    TrialEndedActivity activity = this;
                    new Handler().post(() -> RMHelper.updatePayloadInfoToDatabase(activity));
                    securePreferences.edit().putBoolean("FIRST_LAUNCH", false).apply();
                    Calendar calendar = Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    String date = sdf.format(calendar.getTime());
                    securePreferences.edit().putString("RemoteTrackerLastUpdateDate", date).apply();
                    Intent intent = new Intent(this, HomeScreenActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                }
            } else if (resultCode == RESULT_CANCELED) {
                TrialEndedActivity activity = this;
                new Handler().post(() -> RMHelper.updatePayloadInfoToDatabase(activity));
                if (TextUtils.equals("Enabled", "Disabled") && TextUtils.equals(mandatePaymentMethod, "Required")) {
                    if (TextUtils.isEmpty(securePreferences.getString("PROTECTION_LEVEL", ""))) {
                        GeneratedOutlineSupport.outline23(securePreferences, "PROTECTION_LEVEL", "STANDARD");

                    }

                    Intent intent = new Intent(this, PrivacyProtectedActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (TextUtils.equals("Enabled", "Disabled") && TextUtils.equals(mandatePaymentMethod, "Required")) {
            SecuredSharedPreferences securePreferences = UltimatePrivacyApplication.getInstance().getSecurePreferences();
            if (TextUtils.isEmpty(securePreferences.getString("PROTECTION_LEVEL", ""))) {
                GeneratedOutlineSupport.outline23(securePreferences, "PROTECTION_LEVEL", "STANDARD");
            }

            Intent intent = new Intent(this, PrivacyProtectedActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            // finish() runs after the default back handling, closing this screen whatever the
            // default did.
            super.onBackPressed();
            finish();
        }
    }

    /**
     * Any state change of either box re-applies that box's plan, so the boolean is never read and
     * unchecking a checked box checks it again.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if (compoundButton == checkbox_selectMonthly) {
            selectMonthlySubscriptionLayout();
        } else if (compoundButton == checkbox_selectYearly) {
            selectYearlySubscriptionLayout();
        }
    }

    /**
     * Reads navigation flags from the extras, binds views and fonts, picks the header text from
     * the trial state and wires plan selection. It then starts the store price lookup and fills
     * the features list from two string arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trial_ended);

        // Each extra is read only when its key is present, so missing keys keep the field
        // defaults.
        if (getIntent() != null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                if (extras.containsKey("GoToActivationSuccess")) {
                    goToActivationSuccess = extras.getBoolean("GoToActivationSuccess");
                }
                if (extras.containsKey("isTrialPeriodEnded")) {
                    isTrialPeriodEnded = extras.getBoolean("isTrialPeriodEnded");
                }
                if (extras.containsKey("GoToMySettings")) {
                    goToMySettings = extras.getBoolean("GoToMySettings");
                }
                if (extras.containsKey("MandatePaymentMethod")) {
                    mandatePaymentMethod = extras.getString("MandatePaymentMethod");
                }
            }
        }
        playstoreSection = findViewById(R.id.playstoreSection);
        sideLoadedSection = findViewById(R.id.sideLoadedSection);
        //Progress loader
        loadingDots = findViewById(R.id.loadingDots);
        text_seeAllFeatures = findViewById(R.id.text_seeAllFeatures);
        text_redeemText = findViewById(R.id.text_redeemText);
        sideload_redeemText = findViewById(R.id.sideload_redeemText);
        text_yearlyAmount = findViewById(R.id.text_yearlyAmount);
        text_monthlyAmount = findViewById(R.id.text_monthlyAmount);
        text_currencyCodeYearly = findViewById(R.id.text_currencyCodeYearly);
        text_currencyCodeMonthly = findViewById(R.id.text_currencyCodeMonthly);
        TextView premiumTitle = findViewById(R.id.premiumTitleTextView);
        TextView premiumDescription = findViewById(R.id.premiumDescriptionTextView);
        RecyclerView featuresRecycler = findViewById(R.id.recyclerView_features);
        button_upgrade = findViewById(R.id.button_upgrade);
        sideload_upgrade = findViewById(R.id.sideload_upgrade);
        checkbox_selectYearly = findViewById(R.id.checkbox_selectYearly);
        checkbox_selectMonthly = findViewById(R.id.checkbox_selectMonthly);
        LinearLayout cancelBtnLL = findViewById(R.id.cancelBtnLL);
        linearLayout_monthly = findViewById(R.id.linearLayout_monthly);
        linearLayout_yearly = findViewById(R.id.linearLayout_yearly);
        TextView cancelTextView = findViewById(R.id.text_close);
        TextView selectPlanTextView = findViewById(R.id.selectPlanTV);
        TextView sideLoadedSelectPlanTextView = findViewById(R.id.sideLoadedSelectPlanTV);
        TextView subsTypeMonthly = findViewById(R.id.text_subsTypeMonthly);
        TextView yearlySubsType = findViewById(R.id.text_yearlySubsType);

        Typeface regularFont = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular);
        Typeface mediumFont = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_medium);
        Typeface lightFont = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_light);

        // ORing in the underline flag keeps the view's other paint flags while underlining the
        // three link-like texts.
        text_seeAllFeatures.setPaintFlags(text_seeAllFeatures.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        text_seeAllFeatures.setTypeface(regularFont);
        text_redeemText.setPaintFlags(text_redeemText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        text_redeemText.setTypeface(regularFont);
        sideload_redeemText.setPaintFlags(sideload_redeemText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        sideload_redeemText.setTypeface(regularFont);


        text_yearlyAmount.setTypeface(regularFont);
        text_monthlyAmount.setTypeface(regularFont);
        text_currencyCodeYearly.setTypeface(regularFont);
        text_currencyCodeMonthly.setTypeface(regularFont);

        premiumTitle.setTypeface(mediumFont);
        selectPlanTextView.setTypeface(regularFont);
        premiumDescription.setTypeface(regularFont);
        yearlySubsType.setTypeface(regularFont);
        subsTypeMonthly.setTypeface(regularFont);

        sideload_upgrade.setTypeface(regularFont);
        sideLoadedSelectPlanTextView.setTypeface(lightFont);

        cancelTextView.setTypeface(lightFont);
        SecuredSharedPreferences securePreferences = UltimatePrivacyApplication.getInstance().getSecurePreferences();
        // isTrialPeriodEnded gives the feature-driven trial-over text. Otherwise a stored
        // trialStatus other than EXPIRED (case ignored) shows the active-trial text with the end
        // month. EXPIRED shows the plain trial-over text.
        if (isTrialPeriodEnded) {
            premiumTitle.setText(getResources().getString(R.string.trial_over_from_feature_title));
            premiumDescription.setText(getResources().getString(R.string.trial_over_description));
        } else {
            if (!TrialStatus.EXPIRED.toString().equalsIgnoreCase(securePreferences.getString("trialStatus", ""))) {
                String trialEndDate = securePreferences.getString("trialEndDate", "");
                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
                try {
                    // trialEndDate is parsed as day, short month name and year in the default
                    // locale, then reformatted as full month name and year; an empty or unparsable
                    // value throws ParseException and leaves the title at its layout text, while
                    // the description is still set.
                    Date date = sdf.parse(trialEndDate);
                    Calendar calendar = Calendar.getInstance();

                    calendar.setTime(date);

                    String monthOfYear = new SimpleDateFormat("MMMM yyyy", Locale.getDefault())
                            .format(calendar.getTime());
                    monthOfYear = "" + monthOfYear;

                    premiumTitle.setText(String.format(getResources().getString(R.string.trial_active_title), monthOfYear));
                } catch (ParseException e) {
                    e.printStackTrace();
                }


                premiumDescription.setText(getResources().getString(R.string.trial_active_description));
            } else {
                premiumTitle.setText(getResources().getString(R.string.trial_over_title));
                premiumDescription.setText(getResources().getString(R.string.trial_over_description));
            }
        }

        checkbox_selectMonthly.setOnCheckedChangeListener(this);
        checkbox_selectYearly.setOnCheckedChangeListener(this);

        if (TextUtils.equals("Enabled", "Disabled") && TextUtils.equals(mandatePaymentMethod, "Required")) {
            cancelBtnLL.setOnClickListener(v -> {
                if (TextUtils.isEmpty(securePreferences.getString("PROTECTION_LEVEL", "STANDARD"))) {
                    GeneratedOutlineSupport.outline23(securePreferences, "PROTECTION_LEVEL", "STANDARD");
                }

                Intent intent = new Intent(this, PrivacyProtectedActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            });
        } else {
            // The cancel area behaves exactly like the back key.
            cancelBtnLL.setOnClickListener(view -> onBackPressed());
        }

        // A tap anywhere on a plan box selects it, the same as tapping its checkbox.
        linearLayout_monthly.setOnClickListener(view -> selectMonthlySubscriptionLayout());
        linearLayout_yearly.setOnClickListener(view -> selectYearlySubscriptionLayout());

        // fetchSKUDetailsFromServer is called on a pool thread rather than the UI thread; the
        // price boxes fill in whenever its billing callback runs.
        new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                fetchSKUDetailsFromServer(TrialEndedActivity.this);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        featuresRecycler.setFocusable(false);
        featuresRecycler.setNestedScrollingEnabled(false);
        // Titles and descriptions come from two separate string arrays and are handed to
        // FeaturesAdapter together.
        ArrayList<String> items = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.feature_titles)));
        ArrayList<String> descriptions = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.feature_descriptions)));

        FeaturesAdapter adapter = new FeaturesAdapter(this, items, descriptions);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        // setHasFixedSize(true) tells RecyclerView that changes to its items never change its own
        // size, so it can skip resizing itself.
        featuresRecycler.setHasFixedSize(true);
        featuresRecycler.setLayoutManager(layoutManager);
        featuresRecycler.setAdapter(adapter);
        featuresRecycler.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on every resume: it hides the sideloaded purchase section and re-binds the upgrade,
     * redeem and see-all-features taps, replacing any earlier listeners.
     */
    @Override
    public void onResume() {
        super.onResume();
        sideLoadedSection.setVisibility(View.GONE);
        button_upgrade.setOnClickListener(view -> initialiseSubscription());
        text_redeemText.setOnClickListener(view -> {
            showActivationCodeDialog();
        });
        text_seeAllFeatures.setOnClickListener(v -> navigateToSeeAllFeatures());
    }
}
