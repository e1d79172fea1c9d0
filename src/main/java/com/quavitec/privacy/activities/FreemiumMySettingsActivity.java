/*
 * Runs the freemium settings screen: it shows the plan, status, expiry and renewal, a trial-period
 * countdown, and the tracker-definition version with its auto-update switch, and it lets the user
 * redeem an activation code. onCreate looks up the views and calls loadUIComponents. That method
 * fetches TrafficControllerAttributes from the backend with Retrofit, reads active subscriptions
 * through IAB and attaches the click listeners. Most of the state shown here is kept in the secure
 * shared preferences. Callbacks write to that store, and onSharedPreferenceChanged redraws the
 * rows tied to the keys that change. The preference listener and the EventBus subscription are
 * only active between onStart and onStop. MySettingsHandler redraws the trial block once per
 * start. A tracker-definition update either sets a weekly AlarmManager broadcast or starts
 * RemoteTrackerDefinitionService at once; a TrackerLibrary event then re-enables the refresh icon.
 */
package com.quavitec.privacy.activities;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.StrictMode;
import android.text.Spannable;
import android.text.SpannableString;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.res.ResourcesCompat;

import co.ceryle.radiorealbutton.BackgroundHelper;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.eyalbira.loadingdots.LoadingDots;
import com.google.android.material.snackbar.Snackbar;
import com.quavitec.intelligent.privacy.sentinel.abstracts.ActivationPortalInterface;
import com.quavitec.intelligent.privacy.sentinel.enums.ActivationOrderSubscriptionTypes;
import com.quavitec.intelligent.privacy.sentinel.enums.ActivationSource;
import com.quavitec.intelligent.privacy.sentinel.enums.DevicePhase;
import com.quavitec.intelligent.privacy.sentinel.enums.TrialStatus;
import com.quavitec.intelligent.privacy.sentinel.models.containers.TrafficControllerAttributes;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.SecuredSharedPreferences;
import com.quavitec.privacy.R;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.billing.IAB;
import com.quavitec.privacy.constants.DefinitionUpdateCategories;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.models.blocker.Version;
import com.quavitec.privacy.models.containers.TrackerLibrary;
import com.quavitec.privacy.receivers.RemoteTrackerDefinitionReceiver;
import com.quavitec.privacy.services.RemoteTrackerDefinitionService;
import com.quavitec.privacy.utils.blanket.RedmorphUtils;
import com.quavitec.privacy.utils.blanket.StringUtils;
import com.quavitec.privacy.utils.blocker.Util;
import com.quavitec.privacy.validators.TextValidator;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Implements the preference listener so that writes to the secure preferences, from this screen's
 * own network callbacks or from elsewhere, can redraw the matching labels while the activity is
 * started.
 */
public class FreemiumMySettingsActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The what value of the only message mySettingsHandler acts on. onStart posts it and onDestroy
     * removes any copy still pending.
     */
    public static final int UPDATE_TRIAL_PERIOD_UI = 2039;
    public EditText mActivationCodeText;
    /**
     * Created in onCreate on the main looper. It must exist before onStart queues the trial redraw
     * and before onDestroy checks it for pending messages.
     */
    public volatile MySettingsHandler mySettingsHandler;
    /**
     * Mirrors the RemoteTrackerUpdatePreference key. loadUIComponents reads it before
     * initialiseSwitchControls decides the switch position, and the preference listener keeps it
     * current.
     */
    public boolean trackerDefAutoUpdate;
    public Button btnRedeemCode, btnSelectPlan;
    public SwitchCompat switchTrackerDefUpdate;
    public ImageView mRefreshTrackerDefinition;
    public TextView mCurrentTrackerVersion, mTrackerDefinitionLastUpdatedDate, textExpiryDateValue, textRenewDateValue;
    public TextView textStatusValue, textPlanValue, textStatusLabel, textPlanLabel, textExpiryLabel, textRenewLabel;
    /**
     * Cached plan title, compared case-insensitively with the ActivationOrderSubscriptionTypes
     * titles. It is filled by the SubscriptionType preference branch, or lazily from preferences
     * in the devicePhase branch when still empty.
     */
    public String subscriptionType;
    /**
     * Shared by both date paths in fetchPayloadInfoAndUpdateServer. Each run resets it from
     * purchaseTime before adding a month or a year, so earlier additions never carry over.
     */
    public Calendar calendar = Calendar.getInstance();
    /**
     * Display format for computed renewal and expiry dates: two-digit day, short month name and
     * four-digit year, separated by slashes, with month names in the device locale.
     */
    public DateFormat formatter = new SimpleDateFormat("dd/MMM/yyyy", Locale.getDefault());
    /**
     * Cached ValidatedSource value. The TextSubscriptionEndDate branch writes the expiry text only
     * once this is non-empty.
     */
    public String validatedSource;
    public Button btnManageSubscription;
    public TextView textManageSubscriptions;
    public LinearLayout linearLayoutManageSubscriptions;
    public CoordinatorLayout mCoordinatorLayout;
    /**
     * mLoadingDots is the page-wide progress indicator. mActivationCodeLoadingDots lives inside
     * the redeem dialog and stays null until showActivationCodeDialog has run.
     */
    public LoadingDots mLoadingDots, mActivationCodeLoadingDots;
    public static final String TAG = FreemiumMySettingsActivity.class.getName();
    /**
     * Assigned when the redeem dialog opens. The activation response handler null-checks it,
     * because the request can also be started from the error dialog.
     */
    public TextView mErrorMessageView;

    // Trial Period Fields
    public LinearLayout mTrialPeriodLayout;
    /**
     * Views of the trial countdown block. They are looked up at the end of onCreate and used only
     * by MySettingsHandler and the isTrialPeriodActivated preference branch.
     */
    public TextView mTextDaysLeft, mTrialDaysLeftValue, text_trial_version_expiry;
    public Button mBuyFullVersion;

    /**
     * Starts HomeScreenActivity with a plain explicit intent and then lets the default back
     * handling finish this screen, so back and the toolbar arrow both lead there.
     */
    @Override
    public void onBackPressed() {
        Intent goToHomeScreenActivity = new Intent(this, HomeScreenActivity.class);
        startActivity(goToHomeScreenActivity);
        super.onBackPressed();
    }

    /**
     * The order of steps matters here: the handler is created before onStart can queue onto it,
     * and every view loadUIComponents hides or binds is looked up before that call.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_freemium_my_settings);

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
        // Bound to the main looper, so the queued trial redraw runs on the UI thread and may touch
        // views directly.
        mySettingsHandler = new MySettingsHandler(getMainLooper());
        mLoadingDots = findViewById(R.id.freemium_mysettings_loadingDots);


        Toolbar toolbar_upgrade = findViewById(R.id.mySettings_toolbar);

        // The title is a TextView built in code so it can use the Rubik font at 18sp in white; it
        // is installed as the action bar's custom view below.
        TextView mTextTitle = new TextView(getApplicationContext());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        mTextTitle.setLayoutParams(layoutParams);
        mTextTitle.setText(getResources().getString(R.string.nav_Settings));
        mTextTitle.setTextSize(18);
        mTextTitle.setTextColor(Color.parseColor("#FFFFFF"));
        Typeface customFont_toolbar_title = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular);
        mTextTitle.setTypeface(customFont_toolbar_title);

        setSupportActionBar(toolbar_upgrade);

        if (getSupportActionBar() != null) {
            // setDisplayOptions replaces every display flag, so only the custom view is shown; the
            // up arrow is then turned back on separately.
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(mTextTitle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Sends the toolbar's navigation arrow through onBackPressed, so it opens the home screen
        // just as the system back button does.
        toolbar_upgrade.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        textRenewLabel = findViewById(R.id.text_renew);
        textRenewDateValue = findViewById(R.id.text_renewal_date);
        switchTrackerDefUpdate = findViewById(R.id.switch_Freemium_dailyTrackerDefinitionUpdate);
        mCurrentTrackerVersion = findViewById(R.id.text_version);
        mTrackerDefinitionLastUpdatedDate = findViewById(R.id.text_last_update);
        mRefreshTrackerDefinition = findViewById(R.id.imageView_UpdateTracker);
        //Subscription things
        btnRedeemCode = findViewById(R.id.btn_Redeem_code);
        btnSelectPlan = findViewById(R.id.btn_select_plan);
        btnManageSubscription = findViewById(R.id.btn_manage_subscription);
        mCoordinatorLayout = findViewById(R.id.freemium_coordinatorLayout_mySettings);
        textExpiryDateValue = findViewById(R.id.text_expiry_date);
        textExpiryLabel = findViewById(R.id.text_Expiry);
        textStatusLabel = findViewById(R.id.text_status);
        textStatusValue = findViewById(R.id.text_current_status);
        textPlanLabel = findViewById(R.id.text_plan);
        textPlanValue = findViewById(R.id.text_current_plan);
        TextView mTextCheckWithRM = findViewById(R.id.text_check_for_updates_in_tracker_Definition);
        textManageSubscriptions = findViewById(R.id.text_manage_subscriptions);
        linearLayoutManageSubscriptions = findViewById(R.id.linear_layout_manage_subscriptions);

        // Headings, buttons and values use the regular face from the toolbar title; the small
        // labels take the light face.
        Typeface rubik_light = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_light);
        TextView mTextRM = findViewById(R.id.text_freemium_subscription);
        TextView mTextAppSettings = findViewById(R.id.text_App_Settings);
        TextView mTextUpdateFreq = findViewById(R.id.text_definition_update);
        TextView mTextTrackDef = findViewById(R.id.text_update_tracker_def);

        mTextRM.setTypeface(customFont_toolbar_title);
        mTextAppSettings.setTypeface(customFont_toolbar_title);
        mTextUpdateFreq.setTypeface(customFont_toolbar_title);
        btnRedeemCode.setTypeface(customFont_toolbar_title);
        btnSelectPlan.setTypeface(customFont_toolbar_title);
        mTrackerDefinitionLastUpdatedDate.setTypeface(customFont_toolbar_title);
        mTextTrackDef.setTypeface(customFont_toolbar_title);
        mCurrentTrackerVersion.setTypeface(customFont_toolbar_title);
        textStatusValue.setTypeface(customFont_toolbar_title);
        textPlanValue.setTypeface(customFont_toolbar_title);
        textRenewDateValue.setTypeface(customFont_toolbar_title);

        textStatusLabel.setTypeface(rubik_light);
        textPlanLabel.setTypeface(rubik_light);
        textExpiryLabel.setTypeface(rubik_light);
        textRenewLabel.setTypeface(rubik_light);
        mTextCheckWithRM.setTypeface(rubik_light);

        // Must come after the lookups above, because it immediately hides the renew, expiry and
        // redeem views and binds the switch and buttons. The trial views looked up further down
        // are first needed by the handler after onStart.
        loadUIComponents(getApplicationContext());

        // Opens TrialEndedActivity with the GoToMySettings extra and finishes this screen. The buy
        // button in the trial block opens the same activity but keeps this one.
        btnSelectPlan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(FreemiumMySettingsActivity.this, TrialEndedActivity.class);
                mIntent.putExtra("GoToMySettings", true);
                startActivity(mIntent);
                finish();
            }
        });

        // Default Trial Period Layout
        mTrialPeriodLayout = findViewById(R.id.linearLayout_trialPeriodLayout);
        mTextDaysLeft = findViewById(R.id.text_days_left);
        mTrialDaysLeftValue = findViewById(R.id.days_Left);
        mBuyFullVersion = findViewById(R.id.button_buyNow);
        text_trial_version_expiry = findViewById(R.id.text_trial_version_expiry);

        // hide the layout by default
        // make this layout visible on the SharedPreferenceChangeListener
        mTrialPeriodLayout.setVisibility(View.GONE);

    }

    /**
     * Drops a trial redraw that is still queued, so the handler, which holds this activity, does
     * not update views after the screen is destroyed.
     */
    @Override
    public void onDestroy() {
        if (mySettingsHandler.hasMessages(UPDATE_TRIAL_PERIOD_UI)) {
            mySettingsHandler.removeMessages(UPDATE_TRIAL_PERIOD_UI);
        }
        super.onDestroy();
    }

    /**
     * Delivered on the main thread in posting order, and only while registered between onStart and
     * onStop. Only the RemoteTrackerDownloadIsSuccessful message is handled; it re-enables the
     * refresh icon dimmed by a manual refresh and redraws the version and date. "2.0.4" is what
     * the label shows when no version is stored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(TrackerLibrary trackerLibrary) {
        if ("RemoteTrackerDownloadIsSuccessful".equals(trackerLibrary.message)) {
            if (mRefreshTrackerDefinition != null) {
                final SecuredSharedPreferences uPref = UltimatePrivacyApplication.getInstance().getSecurePreferences();
                mRefreshTrackerDefinition.setClickable(true);
                mRefreshTrackerDefinition.setAlpha(1f);
                String lastUpdate = uPref.getString("RemoteTrackerLastUpdateDate", "");
                if (!TextUtils.isEmpty(lastUpdate)) {
                    mTrackerDefinitionLastUpdatedDate.setText(getString(R.string.last_updated_on, lastUpdate));
                    // Set only when a last-update date exists. While it stays true, a later tap on
                    // the refresh icon shows the "using latest" toast and makes no request.
                    uPref.edit().putBoolean("DISABLE_TRACKER_DEFINITION", true).apply();
                }
                mCurrentTrackerVersion.setText(getString(R.string.current_tracker_version, uPref.getString("TrackerDefinitionVersion", "2.0.4")));
            }
        }
    }

    /**
     * Called when a shared preference is changed, added, or removed. This
     * may be called even if a preference is set to its existing value.
     *
     * <p>This callback will be run on your main thread.
     *
     * <p><em>Note: This callback will not be triggered when preferences are
     * cleared via {@link SharedPreferences.Editor#clear()}.
     *
     * @param sharedPreferences The {@link SharedPreferences} that received the change.
     * @param key               The key of the preference that was changed, added, or removed.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Dispatches on the key and reads the new value from the secure preferences singleton, not
        // from the sharedPreferences argument. Keys not listed below are ignored.
        final SecuredSharedPreferences uPref = UltimatePrivacyApplication.getInstance().getSecurePreferences();
        if ("TrackerDefinitionVersion".equals(key)) {
            mCurrentTrackerVersion.setText(getString(R.string.current_tracker_version, uPref.getString(key, "2.0.4")));
        } else if ("RemoteTrackerUpdatePreference".equals(key)) {
            // Only the field changes; the switch is not moved, and the switch's own listener is
            // what writes this key.
            trackerDefAutoUpdate = uPref.getBoolean(key, false);
        } else if ("devicePhase".equals(key)) {
            // An empty or removed phase hides both status rows and skips the expiry and button
            // logic that follows.
            String deviceStatus = uPref.getString(key, "");
            if (!TextUtils.isEmpty(deviceStatus)) {
                textStatusLabel.setVisibility(View.VISIBLE);
                textStatusValue.setVisibility(View.VISIBLE);
                textStatusValue.setText(deviceStatus);
            } else {
                textStatusLabel.setVisibility(View.GONE);
                textStatusValue.setVisibility(View.GONE);
            }
            // isAutoRenew is computed from the field as it stands. The fallback read from
            // preferences just below only feeds isDeviceLifetime.
            boolean isAutoRenew = false;
            if (!TextUtils.isEmpty(subscriptionType) && (subscriptionType.equalsIgnoreCase(ActivationOrderSubscriptionTypes.MONTHLY.getSubscriptionTitle()) ||
                    subscriptionType.equalsIgnoreCase(ActivationOrderSubscriptionTypes.YEARLY.getSubscriptionTitle()))) {
                isAutoRenew = true;
            }
            boolean isDeviceLifetime = false;
            if (TextUtils.isEmpty(subscriptionType)) {
                subscriptionType = uPref.getString("SubscriptionType", "");
            }
            if (!TextUtils.isEmpty(subscriptionType) &&
                    subscriptionType.equalsIgnoreCase(ActivationOrderSubscriptionTypes.DEVICE_LIFETIME.getSubscriptionTitle())) {
                isDeviceLifetime = true;
            }
            if (!TextUtils.isEmpty(deviceStatus)) {
                boolean isDeviceFreemium = DevicePhase.FREEMIUM.getKey().equals(deviceStatus);
                // The expiry rows are hidden for a lifetime plan, for the freemium phase, or when
                // the plan is not monthly or yearly and the phase is neither trial nor premium.
                // For example, phase PREMIUM with a yearly plan shows them; phase CANCELED with no
                // cached plan hides them.
                if ((!isAutoRenew && !DevicePhase.TRIAL.getKey().equals(deviceStatus) && !DevicePhase.PREMIUM.getKey().equals(deviceStatus)) || isDeviceLifetime || isDeviceFreemium) {
                    textExpiryLabel.setVisibility(View.GONE);
                    textExpiryDateValue.setVisibility(View.GONE);
                } else {
                    textExpiryLabel.setVisibility(View.VISIBLE);
                    textExpiryDateValue.setVisibility(View.VISIBLE);
                }
                // The select-plan and redeem buttons are only offered in the trial or freemium
                // phase; any other non-empty phase hides both.
                if (!DevicePhase.TRIAL.getKey().equals(deviceStatus) && !DevicePhase.FREEMIUM.getKey().equals(deviceStatus)) {
                    btnSelectPlan.setVisibility(View.GONE);
                    btnRedeemCode.setVisibility(View.GONE);
                } else {
                    btnSelectPlan.setVisibility(View.VISIBLE);
                    btnRedeemCode.setVisibility(View.VISIBLE);
                }
            }
        } else if ("SubscriptionType".equals(key)) {
            // An empty plan leaves the plan rows untouched. In the freemium phase only the value
            // is hidden and the label keeps its current visibility.
            subscriptionType = uPref.getString(key, "");
            if (!TextUtils.isEmpty(subscriptionType)) {
                String deviceStatus = uPref.getString("devicePhase", "");
                boolean isDeviceFreemium = DevicePhase.FREEMIUM.getKey().equals(deviceStatus);
                if (isDeviceFreemium) {
                    textPlanValue.setVisibility(View.GONE);
                } else {
                    textPlanLabel.setVisibility(View.VISIBLE);
                    textPlanValue.setVisibility(View.VISIBLE);
                    textPlanValue.setText(subscriptionType);
                }
            }
        } else if ("ValidatedSource".equals(key)) {
            validatedSource = uPref.getString(key, "");
        } else if ("TextSubscriptionEndDate".equals(key)) {
            // The right side of the condition reloads ValidatedSource into the field when the
            // cache is empty, so this assignment is a side effect of the check. Without a
            // validated source the expiry text is left as is.
            String expiryDate = uPref.getString(key, "");
            if (!TextUtils.isEmpty(validatedSource) || !TextUtils.isEmpty(validatedSource = uPref.getString("ValidatedSource", ""))) {
                textExpiryDateValue.setText(expiryDate);
            }
        } else if ("trialEndDate".equals(key)) {
            // Writes to the same expiry view as TextSubscriptionEndDate, so whichever key changes
            // last decides the text. An empty date is ignored.
            String expiryDate = uPref.getString(key, "");
            if (!TextUtils.isEmpty(expiryDate)) {
                textExpiryDateValue.setText(expiryDate);
            }
        } else if ("isTrialPeriodActivated".equals(key)) {
            // get the shared preference entry which indicates that the trial period is 3 days or not.
            boolean minimumTrialPeriod = uPref.contains("trialDays") &&
                    Long.valueOf(3L).equals(uPref.getLong("trialDays", 14L));

            // if trial period is activated, show the trial ends in layout
            if (uPref.getBoolean("isTrialPeriodActivated", false)) {
                // Same rules as the trial redraw in MySettingsHandler. The trial length is 3 days
                // only when trialDays is stored and equals 3; otherwise it is 14, so a stored 7
                // still counts as 14.
                mTrialPeriodLayout.setVisibility(View.VISIBLE);
                // determines days left for trial period to end
                if (minimumTrialPeriod) {
                    // Days left are the trial length minus trialDaysUsed, or minus 0 when that key
                    // is absent. With a 3-day trial and 1 day used the value shown is 2, and the
                    // caption switches.
                    Long daysLeft = 3L - (uPref.contains("trialDaysUsed") ? uPref.getLong("trialDaysUsed", 0L) : 0L);
                    mTrialDaysLeftValue.setText(String.valueOf(daysLeft));
                    if (daysLeft <= 2L) {
                        mTextDaysLeft.setText("day\nleft");
                    }
                } else {
                    // With the 14-day length and 12 days used, this shows 12 fewer, that is 2, and
                    // the caption switches. With 5 used it shows 9 and the caption from the layout
                    // stays.
                    Long daysLeft = 14L - (uPref.contains("trialDaysUsed") ? uPref.getLong("trialDaysUsed", 0L) : 0L);
                    mTrialDaysLeftValue.setText(String.valueOf(daysLeft));
                    if (daysLeft <= 2L) {
                        mTextDaysLeft.setText("day\nleft");
                    }
                }
            } else if (TrialStatus.EXPIRED.name().equalsIgnoreCase(uPref.getString("trialStatus", ""))) {
                mTrialPeriodLayout.setVisibility(View.VISIBLE);
                if (minimumTrialPeriod) {
                    Long daysLeft = 3L - (uPref.contains("trialDaysUsed") ? uPref.getLong("trialDaysUsed", 0L) : 0L);
                    mTrialDaysLeftValue.setText(String.valueOf(daysLeft));
                    text_trial_version_expiry.setText(getText(R.string.your_trial_version_expired));
                    if (daysLeft <= 2L) {
                        mTextDaysLeft.setText("days\nleft");
                    }
                } else {
                    Long daysLeft = 14L - (uPref.contains("trialDaysUsed") ? uPref.getLong("trialDaysUsed", 0L) : 0L);
                    mTrialDaysLeftValue.setText(String.valueOf(daysLeft));
                    text_trial_version_expiry.setText(getText(R.string.your_trial_version_expired));
                    if (daysLeft <= 2L) {
                        mTextDaysLeft.setText("days\nleft");
                    }
                }
            } else {
                // Neither an active nor an expired trial, for example after removeTrialPeriodState
                // has run, so the block is hidden.
                mTrialPeriodLayout.setVisibility(View.GONE);
            }
        }
    }


    /**
     * The trial redraw is queued on every start, because preference changes made while stopped
     * were not heard. The message is handled only after onStart returns.
     */
    @Override
    public void onStart() {
        super.onStart();
        // queue up the message for updating the trial period UI
        mySettingsHandler.queue(UPDATE_TRIAL_PERIOD_UI);
        // register the shared preference change listener
        UltimatePrivacyApplication.getInstance().getSecurePreferences().registerOnSharedPreferenceChangeListener(this);
        // Needed for onMessageEvent to receive TrackerLibrary events. It is paired with unregister
        // in onStop, because EventBus rejects registering the same subscriber twice.
        EventBus.getDefault().register(this);
    }

    /**
     * While the activity is stopped, preference changes and download events are not delivered; of
     * these views, only the trial block is redrawn on the next start.
     */
    @Override
    public void onStop() {
        super.onStop();
        UltimatePrivacyApplication.getInstance().getSecurePreferences().unregisterOnSharedPreferenceChangeListener(this);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Starts the backend attribute fetch first, since it is asynchronous, then sets up the switch
     * and hides the date rows and redeem button until data arrives. It decides whether to read
     * Play billing through IAB, fills the tracker labels and binds the refresh,
     * manage-subscription and redeem actions. fetchSubscriptionDetails runs last.
     */
    private void loadUIComponents(Context context) {
        // get the latest attributes from the backend
        getLatestAttributesFromBackend(context);

        final SecuredSharedPreferences uPref = UltimatePrivacyApplication.getInstance().getSecurePreferences();

        trackerDefAutoUpdate = uPref.getBoolean("RemoteTrackerUpdatePreference", false);
        // Runs before the switch listener below is attached, so its setChecked call cannot trigger
        // the handler that cancels or schedules alarms and rewrites the preference.
        initialiseSwitchControls(FreemiumMySettingsActivity.this);
        //To hide Renew and expiry
        textRenewLabel.setVisibility(View.GONE);
        textRenewDateValue.setVisibility(View.GONE);
        textExpiryLabel.setVisibility(View.GONE);
        textExpiryDateValue.setVisibility(View.GONE);
        // Stays hidden until a devicePhase change for the trial or freemium phase shows it again.
        btnRedeemCode.setVisibility(View.GONE);

        // Switch binder to values
        switchTrackerDefUpdate.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Turning the switch off cancels the weekly alarm; turning it on asks the backend and
            // sets an alarm only if a newer definition exists. After either, the track colour and
            // the shown date are refreshed and the attributes are fetched again.
            if (!isChecked) {
                cancelAlarm(context);
                uPref.edit().putBoolean("RemoteTrackerUpdatePreference", false).apply();
            } else {
                scheduleTrackerDefinitionUpdate(context, DefinitionUpdateCategories.SCHEDULE_FOR_LATER);
                uPref.edit().putBoolean("RemoteTrackerUpdatePreference", true).apply();
            }
            setDefaultColorsForSwitch();
            setLastUpdatedTime(uPref);
            //Getting latest Tracker Defintion
            getLatestAttributesFromBackend(context);
        });
        // fetch the Play Store subscription details unless the trial is active or the device was activated another way
        if (!uPref.contains("isTrialPeriodActivated") ||
                !uPref.getBoolean("isTrialPeriodActivated", true)) {
            // Reached only when no trial is active, meaning the key is absent or false. The first
            // billing read then also requires that the trial has not expired, that the source is
            // not ACTIVATION_PORTAL, SPECIALS or PAYU_MONEY, and that the value stored under
            // RAZORPAY is not PAYU_MONEY.
            if (!TrialStatus.EXPIRED.toString().equalsIgnoreCase(uPref.getString("trialStatus", "")) &&
                    !"ACTIVATION_PORTAL".equalsIgnoreCase(uPref.getString("ValidatedSource", ""))) {
                if (!"SPECIALS".equalsIgnoreCase(uPref.getString("ValidatedSource", "")) &&
                        !"PAYU_MONEY".equalsIgnoreCase(uPref.getString("ValidatedSource", ""))) {
                    if (!"PAYU_MONEY".equalsIgnoreCase(uPref.getString("RAZORPAY", ""))) {
                        fetchPayloadInfoAndUpdateServer();
                    }
                }
            }
        }
        // Fills the version and last-update labels straight from stored preferences, before any
        // backend reply arrives.
        setCurrentTrackerDetails(uPref);

        // Offline, a snackbar is shown and nothing else happens. If a download has already
        // succeeded, the icon is dimmed for 20 seconds and the "using latest" toast is shown after
        // half a second, with no request. Otherwise the icon stays dimmed until the RUN_IT_NOW
        // callback or the download event re-enables it.
        mRefreshTrackerDefinition.setOnClickListener(v -> {
            if (Util.isConnected(context)) {
                if (uPref.getBoolean("DISABLE_TRACKER_DEFINITION", false)) {
                    mRefreshTrackerDefinition.setClickable(false);
                    mRefreshTrackerDefinition.setAlpha(.5f);
                    // Handler() here takes the looper of the click thread, the main thread, so
                    // both delayed actions run on the UI thread.
                    new Handler().postDelayed(() -> Toast.makeText(context, context.getString(R.string.using_latest_tracker_definition), Toast.LENGTH_LONG).show(), 500);
                    new Handler().postDelayed(() -> {
                        mRefreshTrackerDefinition.setClickable(true);
                        mRefreshTrackerDefinition.setAlpha(1f);
                    }, 20000);

                } else {
                    mRefreshTrackerDefinition.setClickable(false);
                    mRefreshTrackerDefinition.setAlpha(.5f);
                    scheduleTrackerDefinitionUpdate(context, DefinitionUpdateCategories.RUN_IT_NOW);
                }
            } else {
                Snackbar snackbar = Snackbar.make(mCoordinatorLayout, context.getString(R.string.no_internet_connection), Snackbar.LENGTH_LONG);
                snackbar.show();
            }
        });


        // Manage Subscription button click
        String tempSubscriptionType = uPref.getString("SubscriptionType", "");
        // Plan and source are read once here, so the manage button's behaviour is fixed for the
        // life of this screen. A lifetime plan, or a source that isPlayStore rejects, hides the
        // whole manage-subscriptions section.
        String tempValidatedSource = uPref.getString("ValidatedSource", "");
        if (ActivationOrderSubscriptionTypes.DEVICE_LIFETIME.getSubscriptionTitle().equals(tempSubscriptionType) ||
                !ActivationSource.isPlayStore(tempValidatedSource)) {
            textManageSubscriptions.setVisibility(View.GONE);
            linearLayoutManageSubscriptions.setVisibility(View.GONE);
        } else {
            btnManageSubscription.setOnClickListener(v -> {
                // Only monthly and yearly plans open the store's subscription page, each with its
                // own product id and the app package as query values; any other plan title makes
                // the button do nothing.
                if (ActivationOrderSubscriptionTypes.MONTHLY.getSubscriptionTitle().equals(tempSubscriptionType)) {
                    Intent cancelSubscription = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/account/subscriptions?sku=" + "com.quavitec.intelligent.privacy.firewall.subs.monthly.may19" + "&package=" + "com.quavitec.intelligent.privacy.quantum.flare"));
                    startActivity(cancelSubscription);
                } else if (ActivationOrderSubscriptionTypes.YEARLY.getSubscriptionTitle().equals(tempSubscriptionType)) {
                    Intent cancelSubscription = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/account/subscriptions?sku=" + "com.quavitec.intelligent.privacy.firewall.subs.yearly.may19" + "&package=" + "com.quavitec.intelligent.privacy.quantum.flare"));
                    startActivity(cancelSubscription);
                }
            });
        }

        // showActivationCodeDialog creates a fresh dialog on each click and points the
        // activation-code fields at that dialog's views.
        btnRedeemCode.setOnClickListener(view -> showActivationCodeDialog());
        // Runs on every screen creation, unlike fetchPayloadInfoAndUpdateServer above. It may
        // rewrite devicePhase and the plan keys from the billing records.
        fetchSubscriptionDetails(FreemiumMySettingsActivity.this);
    }

    /**
     * The background step does nothing, so all the work happens in onPostExecute on the main
     * thread. If the local version orders before the backend's tracker version, for example a
     * local 2.0.4 against a newer remote value, a weekly alarm is set. Otherwise the backend
     * version and the current time are stored and shown.
     */
    @SuppressLint("StaticFieldLeak")
    private void periodicTrackerDefinitionUpdate(TrafficControllerAttributes trafficControllerAttributes, final Context context) {
        final SecuredSharedPreferences uPref = UltimatePrivacyApplication.getInstance().getSecurePreferences();

        new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                return null;
            }

            @Override
            public void onPostExecute(Void aVoid) {
                String localTrackerVersion = uPref.getString("TrackerDefinitionVersion", "2.0.4");

                // schedule a weekly download when the remote definition is newer than the local one
                if (localTrackerVersion != null &&
                        new Version(localTrackerVersion).compareTo(new Version(trafficControllerAttributes.getTrackerVersion())) < 0) {
                    Intent intent = new Intent(context, RemoteTrackerDefinitionReceiver.class);
                    intent.setAction("com.quavitec.privacy.DOWNLOAD_TRACKER_DEFINITION");
                    intent.putExtra("trackerUrl", trafficControllerAttributes.getTrackerUrl());
                    // The receiver class, action and request code 67946 must match cancelAlarm and
                    // checkForAlarm, because PendingIntent matching ignores extras.
                    // FLAG_UPDATE_CURRENT replaces the stored trackerUrl extra with the latest
                    // one.
                    PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 67946, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    // RTC alarms do not wake a sleeping device, and inexact repeating alarms may
                    // be batched, so the first delivery can come some time after now.
                    alarm.setInexactRepeating(AlarmManager.RTC,
                            System.currentTimeMillis(),
                            TimeUnit.DAYS.toMillis(7), alarmIntent);
                } else {
                    // Reached when the local version is equal or newer; the backend's version
                    // string is stored either way, with the timestamp formatted as year-month-day
                    // hours:minutes:seconds.
                    uPref.edit().putString("TrackerDefinitionVersion", trafficControllerAttributes.getTrackerVersion()).apply();
                    Calendar calendar = Calendar.getInstance();
                    SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    String cDate1 = simpleDateFormat1.format(calendar.getTime());
                    uPref.edit().putString("RemoteTrackerLastUpdateDate", cDate1).apply();
                    if (!TextUtils.isEmpty(cDate1)) {
                        mTrackerDefinitionLastUpdatedDate.setText(getString(R.string.last_updated_on, cDate1));
                    }
                    mCurrentTrackerVersion.setText(getString(R.string.current_tracker_version, uPref.getString("TrackerDefinitionVersion", "2.0.4")));
                }
            }
        }.execute();
    }

    /**
     * Starts the download service with the tracker URL from the attributes. The data URI only
     * carries a fixed marker string.
     */
    private void runTrackerDefinitionUpdate(TrafficControllerAttributes trafficControllerAttributes, Context context) {
        Intent mIntent = new Intent(context, RemoteTrackerDefinitionService.class);
        mIntent.setData(Uri.parse("DownloadRemoteTrackerDefinition"));
        mIntent.putExtra("trackerUrl", trafficControllerAttributes.getTrackerUrl());
        context.startService(mIntent);
    }


    /**
     * Fetches the device identifier off the main thread, then queries the backend with Retrofit;
     * Retrofit on Android delivers callbacks on the main thread. SCHEDULE_FOR_LATER hands off to
     * periodicTrackerDefinitionUpdate, while RUN_IT_NOW checks the local file and versions and may
     * start the download service. Every non-null reply is stored through
     * setDeviceActivationParameters.
     */
    private void scheduleTrackerDefinitionUpdate(Context context, final DefinitionUpdateCategories definitionUpdateCategory) {
        new AsyncTask<Void, Void, String>() {

            @Override
            public String doInBackground(Void... voids) {
                return RMHelper.getUniqueIdentifier(context);
            }

            @Override
            public void onPostExecute(String serialNumber) {

                TrackerLibrary trackerLibrary = UltimatePrivacyApplication.getInstance().getTrackerLibrary();
                final SecuredSharedPreferences uPref = UltimatePrivacyApplication.getInstance().getSecurePreferences();

                // A new Retrofit instance is built on each call. The Gson converter maps the JSON
                // reply onto TrafficControllerAttributes.
                Retrofit getAttributes = new Retrofit.Builder()
                        .baseUrl("https://accounts.examplecorp.example/prod_api/")
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();

                String timezone = TimeZone.getDefault().getID();

                ActivationPortalInterface getAttributesInterface = getAttributes.create(ActivationPortalInterface.class);

                // The query sends the package name, the device identifier, the app version string,
                // the tracker library's rmSettingVersion and the default time-zone ID.
                Call<TrafficControllerAttributes> call = getAttributesInterface.getTrafficControllerAttributeForType("com.quavitec.intelligent.privacy.quantum.flare",
                        serialNumber, "1.1.2", trackerLibrary.subscription.rmSettingVersion, timezone);
                call.enqueue(new retrofit2.Callback<TrafficControllerAttributes>() {
                    @Override
                    public void onResponse(@NonNull Call<TrafficControllerAttributes> call, @NonNull retrofit2.Response<TrafficControllerAttributes> response) {

                        // Retrofit returns a null body for non-2xx replies too, so HTTP errors
                        // land in this branch rather than in onFailure. The refresh icon must be
                        // restored here or it stays dimmed.
                        final TrafficControllerAttributes trafficControllerAttributes = response.body();
                        if (trafficControllerAttributes == null) {
                            mRefreshTrackerDefinition.setClickable(true);
                            mRefreshTrackerDefinition.setAlpha(1f);
                            mLoadingDots.setVisibility(View.GONE);
                            Toast.makeText(FreemiumMySettingsActivity.this,
                                    "Failed to retrieve tracker update parameters from server. Please contact ExampleCorp.", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        switch (definitionUpdateCategory) {

                            case SCHEDULE_FOR_LATER: {
                                periodicTrackerDefinitionUpdate(trafficControllerAttributes, context);
                            }
                            break;
                            case RUN_IT_NOW: {
                                // The download is skipped when tracker_list.json exists and the
                                // local version is not older than getActualTrackerVersion. Inside
                                // that case, only the stored version label and timestamp change.
                                // For example, with the file present, local and actual both 2.0.4
                                // and tracker version 2.0.5, the label moves to 2.0.5 and no
                                // download runs.
                                File TrackerFile = new File(FreemiumMySettingsActivity.this.getApplicationContext().getFilesDir(), "tracker_list.json");
                                String localTrackerVersion = uPref.getString("TrackerDefinitionVersion", "2.0.4");
                                if (TrackerFile.exists() &&
                                        (localTrackerVersion == null || new Version(localTrackerVersion).compareTo(new Version(trafficControllerAttributes.getActualTrackerVersion())) >= 0)) {
                                    // A plain String comparison with the tracker version, unlike
                                    // the Version comparison above, so any textual difference
                                    // counts as a change.
                                    if (localTrackerVersion != null && localTrackerVersion.compareTo(trafficControllerAttributes.getTrackerVersion()) != 0) {
                                        Toast.makeText(context, getResources().getString(R.string.updating_tracker_definition_text), Toast.LENGTH_SHORT).show();
                                        uPref.edit().putString("TrackerDefinitionVersion", trafficControllerAttributes.getTrackerVersion()).apply();
                                        Calendar calendar = Calendar.getInstance();
                                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                                        String cDate = simpleDateFormat.format(calendar.getTime());
                                        uPref.edit().putString("RemoteTrackerLastUpdateDate", cDate).apply();
                                        if (!TextUtils.isEmpty(cDate)) {
                                            mTrackerDefinitionLastUpdatedDate.setText(getString(R.string.last_updated_on, cDate));
                                        }
                                        mRefreshTrackerDefinition.setClickable(true);
                                        mRefreshTrackerDefinition.setAlpha(1f);
                                        mCurrentTrackerVersion.setText(getString(R.string.current_tracker_version, uPref.getString("TrackerDefinitionVersion", "2.0.4")));

                                    } else {
                                        Toast.makeText(FreemiumMySettingsActivity.this, context.getString(R.string.using_latest_tracker_definition), Toast.LENGTH_LONG).show();
                                        Calendar calendar = Calendar.getInstance();
                                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                                        String cDate = simpleDateFormat.format(calendar.getTime());
                                        uPref.edit().putString("RemoteTrackerLastUpdateDate", cDate).apply();
                                        if (!TextUtils.isEmpty(cDate)) {
                                            mTrackerDefinitionLastUpdatedDate.setText(getString(R.string.last_updated_on, cDate));
                                        }
                                        mRefreshTrackerDefinition.setClickable(true);
                                        mRefreshTrackerDefinition.setAlpha(1f);
                                    }
                                } else {
                                    // Taken when the file is missing or the local version is older
                                    // than the actual version. The icon stays dimmed until
                                    // onMessageEvent re-enables it.
                                    Toast.makeText(context, getResources().getString(R.string.updating_tracker_definition_text), Toast.LENGTH_LONG).show();
                                    runTrackerDefinitionUpdate(trafficControllerAttributes, context);
                                }
                            }
                            break;
                        }
                        // set the corresponding values to shared preferences.
                        RMHelper.setDeviceActivationParameters(FreemiumMySettingsActivity.this, trafficControllerAttributes, uPref);
                        // Hidden only after the attributes are stored; the null-body and failure
                        // paths hide it themselves.
                        mLoadingDots.setVisibility(View.GONE);
                    }

                    // Transport failures such as no route or an unparseable body; the icon and
                    // loading dots are restored so the user can tap again.
                    @Override
                    public void onFailure(@NonNull Call<TrafficControllerAttributes> call, @NonNull Throwable t) {
                        t.printStackTrace();
                        mRefreshTrackerDefinition.setClickable(true);
                        mRefreshTrackerDefinition.setAlpha(1f);
                        mLoadingDots.setVisibility(View.GONE);
                        Toast.makeText(FreemiumMySettingsActivity.this,
                                "Failed to retrieve tracker update parameters from server. Please contact ExampleCorp.", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }.execute();
    }

    /**
     * An empty or absent stored version shows the 2.0.4 default, and the date label is then filled
     * from preferences.
     */
    private void setCurrentTrackerDetails(SharedPreferences uPref) {
        if (TextUtils.isEmpty(uPref.getString("TrackerDefinitionVersion", ""))) {
            mCurrentTrackerVersion.setText(getString(R.string.current_tracker_version, "2.0.4"));
        } else {
            mCurrentTrackerVersion.setText(getString(R.string.current_tracker_version, uPref.getString("TrackerDefinitionVersion", "2.0.4")));
        }
        setLastUpdatedTime(uPref);
    }

    /**
     * An empty date leaves whatever text the label already had, so a first run shows the layout's
     * default.
     */
    private void setLastUpdatedTime(SharedPreferences uPref) {
        String cDate = uPref.getString("RemoteTrackerLastUpdateDate", "");
        if (!TextUtils.isEmpty(cDate)) {
            mTrackerDefinitionLastUpdatedDate.setText(getString(R.string.last_updated_on, cDate));
        }
    }

    /**
     * Builds a PendingIntent equal to the one in periodicTrackerDefinitionUpdate so
     * AlarmManager.cancel matches it. Cancelling the PendingIntent itself as well means
     * checkForAlarm's FLAG_NO_CREATE lookup finds nothing afterwards, even though getBroadcast
     * here would have created one.
     */
    private void cancelAlarm(Context context) {
        Intent intent = new Intent(context, RemoteTrackerDefinitionReceiver.class);
        intent.setAction("com.quavitec.privacy.DOWNLOAD_TRACKER_DEFINITION");
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 67946, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(alarmIntent);
        if (alarmIntent != null) {
            alarmIntent.cancel();
        }
    }

    /**
     * FLAG_NO_CREATE returns null when no matching PendingIntent exists, so true means one is
     * still alive for this receiver, action and request code.
     */
    private boolean checkForAlarm(Context context) {
        Intent intent = new Intent(context, RemoteTrackerDefinitionReceiver.class);
        intent.setAction("com.quavitec.privacy.DOWNLOAD_TRACKER_DEFINITION");
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 67946, intent, PendingIntent.FLAG_NO_CREATE);
        boolean alarmStatus = (alarmIntent != null);
        return alarmStatus;
    }

    /**
     * Clears any switch listener before setChecked so no handler runs. With auto-update on and no
     * live alarm PendingIntent, it asks the backend to set the weekly alarm again, for example
     * after the app data kept the preference but the alarm was lost.
     */
    private void initialiseSwitchControls(Context context) {
        switchTrackerDefUpdate.setOnCheckedChangeListener(null);
        if (trackerDefAutoUpdate) {
            switchTrackerDefUpdate.setChecked(true);
            if (!checkForAlarm(context)) {
                scheduleTrackerDefinitionUpdate(context, DefinitionUpdateCategories.SCHEDULE_FOR_LATER);
            }
        } else {
            switchTrackerDefUpdate.setChecked(false);
        }
        setDefaultColorsForSwitch();
    }

    /**
     * The thumb tint is fixed, but the track tint is chosen once from the current checked state,
     * so this must run again after every change to the switch.
     */
    private void setDefaultColorsForSwitch() {
        switchTrackerDefUpdate.setThumbTintList(getResources().getColorStateList(R.color.thumbcolorsfor_my_settings, null));
        switchTrackerDefUpdate.setTrackTintList(switchTrackerDefUpdate.isChecked() ?
                getResources().getColorStateList(R.color.rmThemeColor, null) :
                getResources().getColorStateList(R.color.liveview_text_warm_grey, null));

    }

    // get the latest attributes from the backend
    private void getLatestAttributesFromBackend(final Context context) {
        // Fetches the identifier off the main thread, shows the page dots and queries the same
        // backend endpoint as scheduleTrackerDefinitionUpdate. It stores the reply and adjusts the
        // plan and expiry rows. It runs on screen creation, on each switch toggle and half a
        // second after Proceed in the redeem dialog.
        new AsyncTask<Void, Void, String>() {
            @Override
            public String doInBackground(Void... voids) {
                return RMHelper.getUniqueIdentifier(context);
            }

            @Override
            public void onPostExecute(final String serialNumber) {

                mLoadingDots.setVisibility(View.VISIBLE);
                UltimatePrivacyApplication myApp = UltimatePrivacyApplication.getInstance();
                final SecuredSharedPreferences uPref = UltimatePrivacyApplication.getInstance().getSecurePreferences();
                final TrackerLibrary trackerLibrary = myApp.getTrackerLibrary();

                final Retrofit getAttributes = new Retrofit.Builder()
                        .baseUrl("https://accounts.examplecorp.example/prod_api/")
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();

                // get the default timezone
                String timezone = TimeZone.getDefault().getID();

                final ActivationPortalInterface getAttributesInterface = getAttributes.create(ActivationPortalInterface.class);

                Call<TrafficControllerAttributes> call = getAttributesInterface.getTrafficControllerAttributeForType("com.quavitec.intelligent.privacy.quantum.flare",
                        serialNumber, "1.1.2", trackerLibrary.subscription.rmSettingVersion, timezone);
                call.enqueue(new retrofit2.Callback<TrafficControllerAttributes>() {
                    @Override
                    public void onResponse(@NonNull Call<TrafficControllerAttributes> call, @NonNull retrofit2.Response<TrafficControllerAttributes> response) {

                        TrafficControllerAttributes trafficControllerAttributes = response.body();
                        if (trafficControllerAttributes == null) {
                            mLoadingDots.setVisibility(View.GONE);
                            Toast.makeText(FreemiumMySettingsActivity.this,
                                    "Failed to retrieve tracker update parameters from server. Please contact ExampleCorp.", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Stores the reply first. The devicePhase used below is read back from
                        // preferences, not taken from the response object.
                        RMHelper.setDeviceActivationParameters(FreemiumMySettingsActivity.this, trafficControllerAttributes, uPref);
                        // check for the subscription type
                        ActivationOrderSubscriptionTypes subscriptionType = (trafficControllerAttributes.getSubscriptionType());
                        trafficControllerAttributes.getDevicePhase();

                        // A reply without a subscription type leaves the plan and expiry rows as
                        // they were.
                        if (subscriptionType != null) {
                            String subType = subscriptionType.getSubscriptionTitle();
                            boolean isAutoRenew = !TextUtils.isEmpty(subType) && (subType.equalsIgnoreCase(ActivationOrderSubscriptionTypes.MONTHLY.getSubscriptionTitle()) ||
                                    subType.equalsIgnoreCase(ActivationOrderSubscriptionTypes.YEARLY.getSubscriptionTitle()));
                            boolean isDeviceLifetime = !TextUtils.isEmpty(subType) && subType.equalsIgnoreCase(ActivationOrderSubscriptionTypes.DEVICE_LIFETIME.getSubscriptionTitle());
                            String devicePhase = uPref.getString("devicePhase", "");
                            boolean isDeviceFreemium = DevicePhase.FREEMIUM.getKey().equals(devicePhase);

                            // make visible the label for subscription type
                            if (isDeviceFreemium) {
                                textPlanValue.setVisibility(View.GONE);
                            } else {
                                textPlanLabel.setVisibility(View.VISIBLE);
                                textPlanValue.setVisibility(View.VISIBLE);
                                textPlanValue.setText(subType);
                            }


                            // Matches the visibility rule in the devicePhase preference branch.
                            // For example, a monthly plan in the premium phase shows the expiry
                            // rows, while a lifetime plan in any phase hides them.
                            if ((isAutoRenew || DevicePhase.TRIAL.getKey().equals(devicePhase) || DevicePhase.PREMIUM.getKey().equals(devicePhase)) &&
                                    (!isDeviceLifetime && !isDeviceFreemium)) {
                                textExpiryLabel.setVisibility(View.VISIBLE);
                                textExpiryDateValue.setVisibility(View.VISIBLE);
                            } else {
                                textExpiryLabel.setVisibility(View.GONE);
                                textExpiryDateValue.setVisibility(View.GONE);
                            }
                        }
                        mLoadingDots.setVisibility(View.GONE);
                    }

                    @Override
                    public void onFailure(@NonNull Call<TrafficControllerAttributes> call, @NonNull Throwable t) {
                        t.printStackTrace();
                        mLoadingDots.setVisibility(View.GONE);
                        Toast.makeText(FreemiumMySettingsActivity.this,
                                "Failed to retrieve tracker update parameters from server. Please contact ExampleCorp.", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }.execute();
    }

    /**
     * Reads only the first active subscription record from IAB, as JSON with psAutoRenewal,
     * purchaseTime and productId. The shown date is the purchase time plus one month when
     * productId contains "monthly", and plus one year otherwise. Auto-renewing plans fill the
     * renew value; others fill the expiry value and show the expiry label. A missing field throws
     * JSONException, which is only printed.
     */
    private void fetchPayloadInfoAndUpdateServer() {
        new IAB(iabBinder -> {
            try {
                ArrayList<String> activeSubs = iabBinder.getActiveSubscriptionDetails();

                if (activeSubs != null && activeSubs.size() > 0) {
                    String temp = activeSubs.get(0).toString();
                    JSONObject jsonObject = new JSONObject(temp);
                    String isAutoRenewing = Boolean.toString(jsonObject.getBoolean("psAutoRenewal"));
                    long purchaseTime = jsonObject.getLong("purchaseTime");
                    String productId = jsonObject.getString("productId");
                    calendar.setTimeInMillis(purchaseTime);
                    if (isAutoRenewing.equalsIgnoreCase("true")) {
                        if (productId.contains("monthly")) {
                            textStatusValue.setVisibility(View.VISIBLE);
                            btnRedeemCode.setVisibility(View.GONE);
                            calendar.add(Calendar.MONTH, 1);
                            // Purchase time plus one calendar month; Calendar.add clamps the day,
                            // so a purchase on the 31st of a month lands on the last day of a
                            // shorter following month.
                            textRenewDateValue.setText(formatter.format(calendar.getTime()));
                        } else {
                            btnRedeemCode.setVisibility(View.GONE);
                            calendar.add(Calendar.YEAR, 1);
                            textRenewDateValue.setText(formatter.format(calendar.getTime()));
                        }
                    } else {
                        textExpiryLabel.setVisibility(View.VISIBLE);
                        if (productId.contains("monthly")) {
                            calendar.add(Calendar.MONTH, 1);
                            textExpiryDateValue.setText(formatter.format(calendar.getTime()));
                        } else {
                            calendar.add(Calendar.YEAR, 1);
                            textExpiryDateValue.setText(formatter.format(calendar.getTime()));
                        }
                    }
                }
            } catch (IllegalArgumentException | RemoteException | JSONException e) {
                e.printStackTrace();
            }
        }, FreemiumMySettingsActivity.this).bind();
    }

    /**
     * Walks the active subscription records in order. The first record with both cancelReason and
     * expiryTimeMillis, and a reason from 0 to 3, decides the outcome, and the method returns;
     * other records are skipped. An expiry in the past moves the device to freemium, and an expiry
     * now or later marks it canceled.
     */
    private void fetchSubscriptionDetails(final Context context) {

        final SecuredSharedPreferences uPref = UltimatePrivacyApplication.getInstance().getSecurePreferences();
        new IAB(iabBinder -> {
            try {
                ArrayList<String> activeSubs = iabBinder.getActiveSubscriptionDetails();

                if (activeSubs != null && activeSubs.size() > 0) {
                    int l = activeSubs.size();
                    for (int j = 0; j < l; j++) {
                        String temp = activeSubs.get(j).toString();
                        JSONObject jsonObject = new JSONObject(temp);

                        if (jsonObject.has("cancelReason") && jsonObject.has("expiryTimeMillis")) {
                            int cancelReasonValue = jsonObject.getInt("cancelReason");

                            // only cancel reasons 0 to 3 are handled
                            if (cancelReasonValue >= 0 && cancelReasonValue <= 3) {
                                // expiryTimeMillis is milliseconds since the epoch, compared below
                                // with the current time taken once.
                                long expiryTimeMills = jsonObject.getLong("expiryTimeMillis");
                                Date expiryDate = new Date(expiryTimeMills);
                                Date todayDate = new Date();

                                //To check: User Subscription is expired
                                boolean isExpired = expiryDate.before(todayDate);
                                //To check: Cancelation happend in the current phase
                                boolean isCanceled = !expiryDate.before(todayDate);

                                // expired subscription: fall back to freemium
                                if (isExpired) {
                                    // Posted to a later message on the current thread's looper
                                    // instead of being called inline.
                                    new Handler().post(() -> {
                                        RMHelper.updatePayloadInfoToDatabase(context);
                                    });

                                    //Phase Update: Freemium
                                    uPref.edit().remove("devicePhase").apply();
                                    // Ends with devicePhase set to FREEMIUM, ValidatedSource,
                                    // SubscriptionType and both end dates removed, and
                                    // Device_is_not_valid true. Each step is its own apply call.
                                    uPref.edit().putString("devicePhase", DevicePhase.FREEMIUM.getKey()).apply();
                                    uPref.edit().remove("ValidatedSource").apply();
                                    uPref.edit().remove("SubscriptionType").apply();
                                    uPref.edit().remove("Device_is_not_valid").apply();
                                    uPref.edit().putBoolean("Device_is_not_valid", true).apply();

                                    // clear the subscription end dates
                                    uPref.edit().remove("TextSubscriptionEndDate").apply();
                                    uPref.edit().remove("SubscriptionEndDate").apply();

                                    // Matches the preference listener's rule for the freemium
                                    // phase: both purchase buttons are shown and the plan text is
                                    // cleared.
                                    btnSelectPlan.setVisibility(View.VISIBLE);
                                    btnRedeemCode.setVisibility(View.VISIBLE);
                                    textPlanValue.setText(null);

                                }

                                if (isCanceled) {
                                    new Handler().post(() -> {
                                        RMHelper.updatePayloadInfoToDatabase(context);
                                    });

                                    //Phase Update: Canceled
                                    uPref.edit().remove("devicePhase").apply();
                                    // Canceled keeps the plan and source keys, so the screen still
                                    // shows the plan until expiry; Device_is_not_valid is set to
                                    // false.
                                    uPref.edit().putString("devicePhase", DevicePhase.CANCELED.getKey()).apply();
                                    uPref.edit().remove("Device_is_not_valid").apply();
                                    uPref.edit().putBoolean("Device_is_not_valid", false).apply();

                                    btnSelectPlan.setVisibility(View.GONE);
                                    btnRedeemCode.setVisibility(View.GONE);
                                }

                                // Stops after the first record that qualifies, so later records in
                                // the list cannot override this outcome.
                                return;
                            }
                        }
                    }
                }
            } catch (IllegalArgumentException | RemoteException | JSONException e) {
                e.printStackTrace();
            }
        }, context).bind();
    }

    /**
     * Builder.show() creates the window first, and setContentView then replaces the whole dialog
     * body with the custom layout. The transparent background lets the layout draw its own shape.
     * Clearing the two focus flags lets the EditText take focus and open the keyboard inside the
     * custom content. The views are stored in fields so the response and error paths can reach
     * them.
     */
    private void showActivationCodeDialog() {
        final AlertDialog onBoardMobileDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle).show();
        onBoardMobileDialog.setContentView(R.layout.dialog_activate_activation_code);
        onBoardMobileDialog.setCancelable(true);
        if (onBoardMobileDialog.getWindow() != null) {
            onBoardMobileDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        onBoardMobileDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        TextView mTextEnterMobileNumber = onBoardMobileDialog.findViewById(R.id.text_enterActivationCodeText);
        mActivationCodeText = onBoardMobileDialog.findViewById(R.id.editText_activationCode);
        Button mProceedButton = onBoardMobileDialog.findViewById(R.id.button_proceed);
        mActivationCodeLoadingDots = onBoardMobileDialog.findViewById(R.id.loadingDots_activateCode);
        mErrorMessageView = onBoardMobileDialog.findViewById(R.id.textView_errorMsg);
        mErrorMessageView.setVisibility(View.GONE);
        Typeface customFont = ResourcesCompat.getFont(this, R.font.rubik_medium);
        mTextEnterMobileNumber.setTypeface(customFont);
        mProceedButton.setTypeface(customFont);

        // Proceed starts dimmed and disabled; only the text validator enables it.
        mProceedButton.setAlpha(.5f);
        // disable the proceed button until the user inputs a valid activation code
        mProceedButton.setEnabled(false);

        // enable the proceed button only for codes of 9 to 15 characters
        mActivationCodeText.addTextChangedListener(new TextValidator(mActivationCodeText) {
            // Any typed text hides an earlier server error. Proceed is enabled only for 9 to 15
            // characters inclusive, counted as typed, so 8 or 16 disable it; surrounding spaces
            // count here and are trimmed only when the request is built.
            @Override
            public void validate(TextView textView, String text) {

                // hide error message view once the user starts typing any value.
                if (!TextUtils.isEmpty(text)) {
                    if (mErrorMessageView.getVisibility() == View.VISIBLE) {
                        mErrorMessageView.setVisibility(View.GONE);
                    }
                }

                if (!TextUtils.isEmpty(text) && (text.length() >= 9 && text.length() <= 15)) {
                    mProceedButton.setAlpha(1.0f);
                    mProceedButton.setEnabled(true);
                } else {
                    mProceedButton.setAlpha(.5f);
                    mProceedButton.setEnabled(false);
                }
            }
        });


        Context context = this;
        // Proceed disables itself, so it stays off after a failed attempt until the text is
        // edited. Online, validation is posted with this dialog so a success can close it;
        // offline, the retry dialog opens instead. In both cases the attributes are fetched again
        // half a second later, independently of the activation result.
        mProceedButton.setOnClickListener(v -> {
            // show the loading dots
            mActivationCodeLoadingDots.setVisibility(View.VISIBLE);
            // as soon as the proceed button is clicked, make it disabled to avoid multiple click
            mProceedButton.setEnabled(false);
            mProceedButton.setAlpha(0.5f);
            // hide the keyboard
            mActivationCodeText.clearFocus();
            // Clearing focus before hiding the keyboard stops the EditText from reopening the
            // keyboard at once.
            RedmorphUtils.hideKeyboard(FreemiumMySettingsActivity.this);

            if (RMHelper.isInternetConnected(context)) {
                // Posted so the request starts after the click has been handled. The code is read
                // when the posted task runs, not at click time.
                new Handler().post(() -> validateActivationCode(context, mActivationCodeText.getText().toString(), onBoardMobileDialog));
            } else {
                showErrorDialog(FreemiumMySettingsActivity.this, getString(R.string.no_internet_title), getString(R.string.no_internet_desc), null, null);
            }

            mLoadingDots.setVisibility(View.VISIBLE);
            new Handler().postDelayed(() -> {
                getLatestAttributesFromBackend(context);
            }, 500);
        });
    }

    /**
     * Shows an error dialog
     *
     * @param title     Title of the error page
     * @param desc      Description of the error / problem encountered
     * @param tagLine   error message reported by the server
     * @param errorCode error code reported by the server
     */
    private void showErrorDialog(final Context context, String title, String desc, String tagLine, String errorCode) {

        // The Try-again button reads mActivationCodeText, so without a redeem dialog ever opened
        // no error dialog is shown.
        if (mActivationCodeText == null) {
            return;
        }

        // Not cancelable, so the only way out is the Try-again button, which always resends the
        // code.
        AlertDialog mOnBoardingDialog = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle).show();
        mOnBoardingDialog.setContentView(R.layout.dialog_onboarding_completed);
        mOnBoardingDialog.setCancelable(false);
        if (mOnBoardingDialog.getWindow() != null) {
            mOnBoardingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView mTextPageTitle = mOnBoardingDialog.findViewById(R.id.text_onBoardingCompletePageTitle);
        TextView mTextPageDesc = mOnBoardingDialog.findViewById(R.id.text_onBoardingCompleteDesc);
        Button mProceedButton = mOnBoardingDialog.findViewById(R.id.button_proceed);
        ImageView mImageInfoIcon = mOnBoardingDialog.findViewById(R.id.image_onBoardingDone);

        Typeface customFont = ResourcesCompat.getFont(context, R.font.rubik_medium);
        Typeface rubik_light = ResourcesCompat.getFont(context, R.font.rubik_light);
        mTextPageTitle.setTypeface(customFont);
        mTextPageDesc.setTypeface(rubik_light);
        mProceedButton.setTypeface(customFont);

        // SRC_IN keeps the icon's shape and paints it fully in the theme colour.
        Drawable errorIcon = getResources().getDrawable(R.drawable.ic_info_24px, null);
        errorIcon.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R.color.rmThemeColor, null), PorterDuff.Mode.SRC_IN));
        mImageInfoIcon.setImageDrawable(errorIcon);

        mTextPageTitle.setText(title);

        // The error code is appended only when both tagLine and errorCode are non-empty, which
        // only the ServerError path can supply. For example, a description of "Server error" with
        // code E42 becomes "Server error ErrorCode = E42"; the tagLine text itself is never shown.
        if (!TextUtils.isEmpty(tagLine) && !TextUtils.isEmpty(errorCode)) {
            mTextPageDesc.setText(desc + " ErrorCode = " + errorCode);
        } else {
            mTextPageDesc.setText(desc);
        }
        mProceedButton.setText(getResources().getString(R.string.try_again));
        mProceedButton.setOnClickListener(v -> {
            // Resends with a null dialog, so a success from this path dismisses nothing; the
            // redeem dialog, if still open, stays open.
            mOnBoardingDialog.dismiss();
            new Handler().post(() -> validateActivationCode(context, mActivationCodeText.getText().toString(), null));
        });

    }

    /**
     * Fetches the identifier off the main thread. An empty identifier or "unknown", in any case,
     * shows an alert and sends nothing. Otherwise it posts the code with device, time-zone and
     * version details as JSON through Volley. The reply updates the redeem dialog's error line or,
     * on success, clears the trial state and closes the dialog.
     */
    private void validateActivationCode(final Context context, String activationCode, AlertDialog mOnBoardingDialog) {
        new AsyncTask<Void, Void, String>() {
            @Override
            public String doInBackground(Void... arg0) {
                return RMHelper.getUniqueIdentifier(context);
            }

            @Override
            public void onPostExecute(final String serialNumber) {
                TrackerLibrary trackerLibrary = UltimatePrivacyApplication.getInstance().getTrackerLibrary();
                final SecuredSharedPreferences uPref = UltimatePrivacyApplication.getInstance().getSecurePreferences();
                if (!TextUtils.isEmpty(serialNumber) && !StringUtils.equalsIgnoreCase(serialNumber, "unknown")) {
                    // The request's date uses numeric day/month/year in the device locale, unlike
                    // the on-screen formatter.
                    String today = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date());
                    // A new request queue is created for each validation attempt.
                    final RequestQueue requestQueue = BackgroundHelper.newRequestQueue(context);
                    Map<String, Object> parameters = new HashMap<>();
                    parameters.put("activationCode", activationCode.trim());
                    parameters.put("today", today.trim());
                    parameters.put("deviceDetails", RMHelper.getDeviceDetails());
                    parameters.put("serialNumber", serialNumber);
                    parameters.put("timeZoneId", TimeZone.getDefault().getID());
                    parameters.put("appVersionName", "1.1.2");
                    parameters.put("forPackageName", "com.quavitec.intelligent.privacy.quantum.flare");
                    parameters.put("trackerDefinitionVersion", trackerLibrary.subscription.rmSettingVersion);
                    JSONObject parametersObject = new JSONObject(parameters);
                    JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST,
                            "https://accounts.examplecorp.example/prod_api/activateFreemiumDevice/activate", parametersObject,
                            response -> {
                                try {
                                    if (response != null) {
                                        // JSONObject.get throws JSONException when meta or result
                                        // is absent; that exception is caught below and only
                                        // printed, so no error text appears.
                                        if (response.get("meta") != null) {
                                            mLoadingDots.setVisibility(View.GONE);
                                            JSONObject jsonObject = (JSONObject) response.get("meta");
                                            String result = jsonObject.get("result").toString();
                                            if ("FAILED".equalsIgnoreCase(result)) {
                                                // A missing INVALID_ATTEMPT_COUNT counts as 0 and
                                                // gives the generic error. The count then chooses
                                                // between three messages.
                                                int invalidCount = 0;
                                                if (jsonObject.has("INVALID_ATTEMPT_COUNT")) {
                                                    invalidCount = Integer.valueOf(jsonObject.get("INVALID_ATTEMPT_COUNT").toString());
                                                }
                                                if (mActivationCodeLoadingDots != null) {
                                                    mActivationCodeLoadingDots.setVisibility(View.GONE);
                                                }
                                                if (mErrorMessageView != null) {
                                                    mErrorMessageView.setVisibility(View.VISIBLE);

                                                    // Ten or more failures show a message that is bold
                                                    // and clickable from the support address to the end;
                                                    // 8 or 9 show the remaining count, where 8 gives 10
                                                    // − 8 = 2; fewer show the generic text.
                                                    if (invalidCount >= 10) {
                                                        String fullError = getString(R.string.activation_attempts_exceeded);
                                                        SpannableString spannableString = new SpannableString(fullError);
                                                        // Opens a support dialog with three buttons: dismiss
                                                        // and retry, an email chooser with a preset subject,
                                                        // or OnBoardingRedeemCodeActivity, which also
                                                        // finishes this screen.
                                                        ClickableSpan clickableSpan = new ClickableSpan() {
                                                            @Override
                                                            public void onClick(@NonNull View widget) {
                                                                // show the support options dialog
                                                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FreemiumMySettingsActivity.this);
                                                                alertDialogBuilder.setTitle(getString(R.string.arrogance_error_title));
                                                                alertDialogBuilder.setMessage(getString(R.string.arrogance_error_desc));
                                                                alertDialogBuilder.setPositiveButton("OK. LET ME TRY AGAIN", (dialog, which) -> dialog.dismiss());
                                                                alertDialogBuilder.setNeutralButton(getString(R.string.contact_support), (dialog, which) -> {
                                                                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                                                            "mailto", "support@examplecorp.example", null));
                                                                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.device_reported_as_stolen));
                                                                    emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                                                                    startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email_title)));
                                                                });
                                                                alertDialogBuilder.setNegativeButton(getString(R.string.go_back_one_step), (dialog, which) -> {
                                                                    Intent onBoardingType = new Intent(FreemiumMySettingsActivity.this, OnBoardingRedeemCodeActivity.class);
                                                                    startActivity(onBoardingType);
                                                                    finish();
                                                                });
                                                                AlertDialog alertDialog = alertDialogBuilder.create();
                                                                alertDialog.show();
                                                                // AlertDialog.getButton returns null until the
                                                                // dialog is shown, so the button colours are set
                                                                // after show().
                                                                Button negButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                                                                negButton.setTextColor(getResources().getColor(R.color.rmThemeColor, null));
                                                                Button neuButton = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                                                                neuButton.setTextColor(getResources().getColor(R.color.rmThemeColor, null));
                                                                Button posButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                                                posButton.setTextColor(getResources().getColor(R.color.rmThemeColor, null));
                                                            }

                                                        };
                                                        int startIndex = fullError.indexOf("support@examplecorp.example");
                                                        int endIndex = fullError.length();
                                                        spannableString.setSpan(clickableSpan, startIndex, endIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                                                        spannableString.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                                                        mErrorMessageView.setText(spannableString);
                                                        // Without LinkMovementMethod, taps on the span never
                                                        // reach its onClick.
                                                        mErrorMessageView.setMovementMethod(LinkMovementMethod.getInstance());
                                                    } else if (invalidCount > 7) {
                                                        mErrorMessageView.setText(getResources().getString(R.string.onboarding_error_less_attempts, 10 - invalidCount));
                                                    } else {
                                                        mErrorMessageView.setText(getResources().getString(R.string.onboarding_error_desc));
                                                    }
                                                }
                                            } else if ("SUCCESS".equalsIgnoreCase(result)) {
                                                // Success clears every trial key, so later trial
                                                // redraws hide the countdown, and the redeem button
                                                // is hidden. The redeem dialog closes only when it
                                                // was passed in, that is when the request started
                                                // from Proceed.
                                                mLoadingDots.setVisibility(View.GONE);
                                                // remove the trial period states
                                                removeTrialPeriodState(uPref);

                                                Snackbar activationCodeApplied = Snackbar.make(mCoordinatorLayout,
                                                        getResources().getString(R.string.activation_code_applied), Snackbar.LENGTH_SHORT);
                                                activationCodeApplied.show();

                                                btnRedeemCode.setVisibility(View.GONE);
                                                if (mOnBoardingDialog != null) {
                                                    mOnBoardingDialog.dismiss();
                                                }

                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }, error -> {
                        // Skips any dialog while the activity is finishing, since showing a window
                        // for a closing activity fails.
                        if (FreemiumMySettingsActivity.this.isFinishing()) {
                            return;
                        }
                        String errorMessage = null;
                        String errorCode = null;

                        // Server-supplied error text and code come from response headers. Only the
                        // ServerError branch passes them on, and headers are absent for errors
                        // without a response.
                        if (error.networkResponse != null &&
                                error.networkResponse.headers != null) {
                            Map<String, String> headers = error.networkResponse.headers;
                            errorMessage = headers.get("errorMessage");
                            errorCode = headers.get("errorCode");
                        }

                        // The order of checks matters: NoConnectionError is a subclass of
                        // NetworkError in Volley, so checking NetworkError first would show the
                        // generic network message for a lost connection.
                        if (error instanceof TimeoutError) {
                            showErrorDialog(FreemiumMySettingsActivity.this, getString(R.string.error_title_timeout), getString(R.string.error_desc_timeout), null, null);
                        } else if (error instanceof NoConnectionError) {
                            showErrorDialog(FreemiumMySettingsActivity.this, getString(R.string.error_title_no_connection), getString(R.string.error_desc_no_connection), null, null);
                        } else if (error instanceof AuthFailureError) {
                            showErrorDialog(FreemiumMySettingsActivity.this, getString(R.string.error_title_auth_error), getString(R.string.error_desc_auth_error), null, null);
                        } else if (error instanceof ServerError) {
                            showErrorDialog(FreemiumMySettingsActivity.this, getString(R.string.error_title_server_error), getString(R.string.error_desc_server_error), errorMessage, errorCode);

                        } else if (error instanceof NetworkError) {
                            showErrorDialog(FreemiumMySettingsActivity.this, getString(R.string.error_title_network_error), getString(R.string.error_desc_network_error), null, null);
                        } else if (error instanceof ParseError) {
                            // parse errors show no dialog
                        }
                    }) {
                        // Overrides the default JSON content type so the header carries no charset
                        // parameter.
                        @Override
                        public String getBodyContentType() {
                            return "application/json";
                        }
                    };

                    // Starts with a 60-second timeout and allows two retries. A backoff multiplier
                    // of 1 doubles the timeout on each retry, 60 then 120 then 240 seconds, so one
                    // attempt can take up to about seven minutes.
                    int socketTimeout = 60000;// 60 seconds
                    RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 2, 1f);
                    jsObjRequest.setRetryPolicy(policy);
                    requestQueue.add(jsObjRequest);
                } else {
                    // The device identifier is empty or "unknown", so no request is made; the user
                    // can only dismiss this alert.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FreemiumMySettingsActivity.this);
                    alertDialogBuilder.setTitle(getString(R.string.error_title_for_unknown_serial));
                    alertDialogBuilder.setMessage(getString(R.string.error_desc_for_unknown_serial));
                    alertDialogBuilder.setPositiveButton("OKAY", (dialog, which) -> dialog.dismiss());

                    alertDialogBuilder.setCancelable(false);
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();

                    Button posButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    // Colours the button after show(), when getButton no longer returns null.
                    posButton.setTextColor(context.getResources().getColor(R.color.rmThemeColor, null));
                }
            }
        }.execute();
    }


    /**
     * Removes each trial key and Device_is_not_valid with separate apply calls. Afterwards the
     * next trial redraw finds neither an active nor an expired trial and hides the block.
     */
    private void removeTrialPeriodState(SharedPreferences prefs) {
        prefs.edit().remove("trialStatus").apply();
        prefs.edit().remove("trialDaysUsed").apply();
        prefs.edit().remove("trialEndDate").apply();
        prefs.edit().remove("isTrialPeriodActivated").apply();
        prefs.edit().remove("isTrialPeriodExpired").apply();
        prefs.edit().remove("trialDays").apply();
        prefs.edit().remove("trialPeriodExpiredDate").apply();
        prefs.edit().remove("Device_is_not_valid").apply();
    }


    /**
     * Non-static inner handler on the main looper, so it can reach the activity's views and
     * fields. Only UPDATE_TRIAL_PERIOD_UI is handled; any other what value is ignored.
     */
    public final class MySettingsHandler extends Handler {

        public MySettingsHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            // Same days-left rules as the isTrialPeriodActivated preference branch. This version
            // also binds the buy button, so after each start the block reflects preference values
            // that changed while the screen was stopped.
            switch (msg.what) {
                case UPDATE_TRIAL_PERIOD_UI:

                    final SecuredSharedPreferences uPref = UltimatePrivacyApplication.getInstance().getSecurePreferences();

                    // get the shared preference entry which indicates that the trial period is 3 days or not.
                    boolean minimumTrialPeriod = uPref.contains("trialDays") &&
                            Long.valueOf(3L).equals(uPref.getLong("trialDays", 14L));

                    // if trial period is activated, show the trial ends in layout
                    if (uPref.getBoolean("isTrialPeriodActivated", false)) {
                        mTrialPeriodLayout.setVisibility(View.VISIBLE);
                        // determines days left for trial period to end
                        if (minimumTrialPeriod) {
                            // For example, trialDays 3 with trialDaysUsed 2 shows 3 − 2 = 1; with
                            // trialDaysUsed absent it shows 3.
                            Long daysLeft = 3L - (uPref.contains("trialDaysUsed") ? uPref.getLong("trialDaysUsed", 0L) : 0L);
                            mTrialDaysLeftValue.setText(String.valueOf(daysLeft));
                            if (daysLeft <= 2L) {
                                mTextDaysLeft.setText("day\nleft");
                            }
                        } else {
                            Long daysLeft = 14L - (uPref.contains("trialDaysUsed") ? uPref.getLong("trialDaysUsed", 0L) : 0L);
                            mTrialDaysLeftValue.setText(String.valueOf(daysLeft));
                            if (daysLeft <= 2L) {
                                mTextDaysLeft.setText("day\nleft");
                            }
                        }
                    } else if (TrialStatus.EXPIRED.name().equalsIgnoreCase(uPref.getString("trialStatus", ""))) {
                        mTrialPeriodLayout.setVisibility(View.VISIBLE);
                        if (minimumTrialPeriod) {
                            Long daysLeft = 3L - (uPref.contains("trialDaysUsed") ? uPref.getLong("trialDaysUsed", 0L) : 0L);
                            mTrialDaysLeftValue.setText(String.valueOf(daysLeft));
                            text_trial_version_expiry.setText(getText(R.string.your_trial_version_expired));
                            if (daysLeft <= 2L) {
                                mTextDaysLeft.setText("days\nleft");
                            }
                        } else {
                            Long daysLeft = 14L - (uPref.contains("trialDaysUsed") ? uPref.getLong("trialDaysUsed", 0L) : 0L);
                            mTrialDaysLeftValue.setText(String.valueOf(daysLeft));
                            text_trial_version_expiry.setText(getText(R.string.your_trial_version_expired));
                            if (daysLeft <= 2L) {
                                mTextDaysLeft.setText("days\nleft");
                            }
                        }
                    } else {
                        mTrialPeriodLayout.setVisibility(View.GONE);
                    }

                    // Rebound on every redraw, replacing the previous listener. It opens
                    // TrialEndedActivity with the TrialPeriodActive extra and leaves this screen
                    // in place underneath.
                    mBuyFullVersion.setOnClickListener(v -> {
                        Intent mIntent = new Intent(FreemiumMySettingsActivity.this, TrialEndedActivity.class);
                        mIntent.putExtra("TrialPeriodActive", true);
                        startActivity(mIntent);
                    });

                    break;
            }
        }

        /**
         * sendEmptyMessage appends to the main looper's queue, so a call from onStart runs after
         * onStart has returned and the preference listener is registered.
         */
        public void queue(int msgId) {
            sendEmptyMessage(msgId);
        }
    }
}
