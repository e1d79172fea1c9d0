/*
 * Shows and edits one app's network-protection settings: a three-position level control (no,
 * standard, advanced), Wi-Fi and mobile allow checkboxes, and links to the system app page, the
 * connections screen and the permissions screen. The selected rule and the full rule list are read
 * from IntentHelper when the activity is created. onStart registers for EventBus events and fills
 * the views, and onResume either re-shows the saved level or closes the screen once the package is
 * gone. Each user change updates the in-memory Rule, writes uid-keyed secure preferences, updates
 * the database on a worker thread and then calls updateRule. updateRule saves the per-package
 * preference files, copies the flags to related packages and reloads BlockerService.
 */
package com.quavitec.privacy.activities;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.res.ResourcesCompat;

import co.ceryle.radiorealbutton.RadioRealButton;
import co.ceryle.radiorealbutton.RadioRealButtonGroup;

import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.IntentHelper;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.SecuredSharedPreferences;
import com.quavitec.privacy.R;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.events.FragmentToActivityEvent;
import com.quavitec.privacy.helpers.blocker.Rule;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.services.BlockerService;
import com.quavitec.privacy.utils.blanket.StringUtils;
import com.quavitec.privacy.utils.blanket.Utils;
import com.quavitec.privacy.utils.blocker.Util;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SecurityDetailActivity extends AppCompatActivity {
    /**
     * The rule being shown. Listeners read this field when they run, not when they are bound, so
     * getApplicationList can swap in a fresh rule with the same uid and later edits act on that
     * fresh object.
     */
    public Rule mSelectedAppRule;
    public ImageView mAppRiskLvlImageView;
    public TextView mAppNameView, mAppProtectionLvlView;
    /**
     * The list that updateRule searches for related packages. While it is null or empty, the
     * onResume path and the checkbox and level handlers skip updateRule entirely, so nothing is
     * written to the per-package preference files.
     */
    public List<Rule> mApplications;
    public TextView mAllowInternetAccessView, headerTextTV, connectionTextView, permissionTextView;
    public CheckBox mAllowWifiCheckBox, mAllowMobileCheckBox;
    public RadioRealButtonGroup mProtectionLvlSegmentedButton;
    public ImageView appLauncher, mAppSettingsImageView;
    public RelativeLayout connectionsRL, permissionsRL;

    /**
     * Only finds views, sets fixed icons and reads the two shared objects. Listeners and values
     * are bound later in onStart through applySelectedRuleValues, so any view looked up here must
     * exist in the layout before onStart runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_detail);

        if (StringUtils.equalsIgnoreCase("release", "developer")) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads()
                    .detectDiskWrites()
                    .detectNetwork()   // or .detectAll() for all detectable problems
                    .penaltyLog()
                    .build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects()
                    .detectLeakedClosableObjects()
                    .penaltyLog()
                    .penaltyDeath()
                    .build());
        }

        mAppRiskLvlImageView = findViewById(R.id.image_appRiskLvl);
        mAppNameView = findViewById(R.id.text_appName);
        appLauncher = findViewById(R.id.appLauncher);
        ImageView backImage = findViewById(R.id.backButton);
        headerTextTV = findViewById(R.id.headerTextTV);
        ImageView expandCollapseImage1 = findViewById(R.id.image_expandCollapse1);
        ImageView expandCollapseImage2 = findViewById(R.id.image_expandCollapse2);
        ImageView collapseExpandImage3 = findViewById(R.id.image_appSettings);
        mAppSettingsImageView = findViewById(R.id.appSettings);
        mAppProtectionLvlView = findViewById(R.id.text_protectionLvlTitle);
        connectionsRL = findViewById(R.id.connectionsRL);
        permissionsRL = findViewById(R.id.permissionsRL);
        mProtectionLvlSegmentedButton = findViewById(R.id.segmentedButton_protectionLvl);
        mAllowInternetAccessView = findViewById(R.id.text_allowInternetAccess);
        mAllowWifiCheckBox = findViewById(R.id.checkbox_allowWifi);
        mAllowMobileCheckBox = findViewById(R.id.checkbox_allowMobile);
        connectionTextView = findViewById(R.id.connectionTextView);
        permissionTextView = findViewById(R.id.permissionTextView);
        // getDrawable(id, theme) exists only from API 21, so older releases use the one-argument
        // form. The same split is used for the arrow icons below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            backImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_back_arrow, null));
        else
            backImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_back_arrow));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            expandCollapseImage1.setImageDrawable(getResources().getDrawable(R.drawable.ic_keyboard_arrow_right_black_24dp, null));
            expandCollapseImage2.setImageDrawable(getResources().getDrawable(R.drawable.ic_keyboard_arrow_right_black_24dp, null));
        } else {
            expandCollapseImage1.setImageDrawable(getResources().getDrawable(R.drawable.ic_keyboard_arrow_right_black_24dp));
            expandCollapseImage2.setImageDrawable(getResources().getDrawable(R.drawable.ic_keyboard_arrow_right_black_24dp));
        }

        // Both objects come from IntentHelper under these keys. If nothing was stored, the fields
        // stay null: onStart then skips filling the views, and onResume neither persists nor
        // closes.
        mSelectedAppRule = (Rule) IntentHelper.getObjectForKey("selectedRule");
        // The cast is unchecked, so a non-Rule element would only fail later when it is used as a
        // Rule.
        mApplications = (List<Rule>) IntentHelper.getObjectForKey("rulesList");
        headerTextTV.setText(getResources().getString(R.string.app_details_text));
        // The image_appSettings view is hidden but keeps its space, because INVISIBLE is used
        // rather than GONE.
        collapseExpandImage3.setVisibility(View.INVISIBLE);

        backImage.setOnClickListener((v) -> onBackPressed());
    }

    /**
     * Reloads every rule off the main thread with Rule.getRules. For each loaded rule with the
     * same uid as the shown rule, mSelectedAppRule is replaced with it, so the screen edits the
     * fresh object. On the main thread the new list is stored and the views are re-bound. Nothing
     * is done when the application context is null.
     */
    @SuppressLint("StaticFieldLeak")
    private void getApplicationList() {
        Context context = getApplicationContext();
        if (context != null) {
            new AsyncTask<Void, Void, List<Rule>>() {
                @Override
                public List<Rule> doInBackground(Void... voids) {
                    List<Rule> applications = Rule.getRules(false, context, false);
                    // A match needs info to be non-null on both rules. If no loaded rule matches,
                    // the old selected rule is kept even though mApplications is replaced by the
                    // new list.
                    for (Rule application : applications)
                        if (mSelectedAppRule != null && mSelectedAppRule.info != null && application.info != null && mSelectedAppRule.info.applicationInfo.uid == application.info.applicationInfo.uid)
                            mSelectedAppRule = application;
                    return applications;
                }

                @Override
                public void onPostExecute(List<Rule> rules) {
                    // onPostExecute runs on the main thread, so the list and the view updates are
                    // applied there before the listeners are rebuilt.
                    mApplications = rules;
                    applySelectedRuleValues(context);
                    super.onPostExecute(rules);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Moves the level control to the position for a level name, colours it, and records that name
     * as PREVIOUS_APP_LEVEL_PROTECTION. The argument must not be null, because a switch on a null
     * String throws NullPointerException. A name matching no case changes nothing.
     */
    private void applySBColors(Context context, String selectedProtectionLevel) {
        final SecuredSharedPreferences sharedPreferences = UltimatePrivacyApplication.getInstance().getSecurePreferences();
        switch (selectedProtectionLevel) {
            // In every branch the selected button's text turns white and the other two use the
            // app-name colour, so that the text stays readable on the selector colour.
            case "NO":
                sharedPreferences.edit().putString("PREVIOUS_APP_LEVEL_PROTECTION", "NO").apply();
                mProtectionLvlSegmentedButton.setPosition(0, true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    mProtectionLvlSegmentedButton.setSelectorColor(getResources().getColor(R.color.no_protection_color, null));
                else
                    mProtectionLvlSegmentedButton.setSelectorColor(getResources().getColor(R.color.no_protection_color));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ((RadioRealButton) mProtectionLvlSegmentedButton.getButtons().get(0)).setTextColor(getResources().getColor(R.color.white, null));
                    ((RadioRealButton) mProtectionLvlSegmentedButton.getButtons().get(1)).setTextColor(getResources().getColor(R.color.manage_security_appName, null));
                    ((RadioRealButton) mProtectionLvlSegmentedButton.getButtons().get(2)).setTextColor(getResources().getColor(R.color.manage_security_appName, null));
                } else {
                    ((RadioRealButton) mProtectionLvlSegmentedButton.getButtons().get(0)).setTextColor(getResources().getColor(R.color.white));
                    ((RadioRealButton) mProtectionLvlSegmentedButton.getButtons().get(1)).setTextColor(getResources().getColor(R.color.manage_security_appName));
                    ((RadioRealButton) mProtectionLvlSegmentedButton.getButtons().get(2)).setTextColor(getResources().getColor(R.color.manage_security_appName));
                }
                break;
            case "STANDARD":
                sharedPreferences.edit().putString("PREVIOUS_APP_LEVEL_PROTECTION", "STANDARD").apply();
                mProtectionLvlSegmentedButton.setPosition(1, true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    mProtectionLvlSegmentedButton.setSelectorColor(getResources().getColor(R.color.standard_protection_color, null));
                else
                    mProtectionLvlSegmentedButton.setSelectorColor(getResources().getColor(R.color.standard_protection_color));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ((RadioRealButton) mProtectionLvlSegmentedButton.getButtons().get(0)).setTextColor(getResources().getColor(R.color.manage_security_appName, null));
                    ((RadioRealButton) mProtectionLvlSegmentedButton.getButtons().get(1)).setTextColor(getResources().getColor(R.color.white, null));
                    ((RadioRealButton) mProtectionLvlSegmentedButton.getButtons().get(2)).setTextColor(getResources().getColor(R.color.manage_security_appName, null));
                } else {
                    ((RadioRealButton) mProtectionLvlSegmentedButton.getButtons().get(0)).setTextColor(getResources().getColor(R.color.manage_security_appName));
                    ((RadioRealButton) mProtectionLvlSegmentedButton.getButtons().get(1)).setTextColor(getResources().getColor(R.color.white));
                    ((RadioRealButton) mProtectionLvlSegmentedButton.getButtons().get(2)).setTextColor(getResources().getColor(R.color.manage_security_appName));
                }
                break;
            case "ADVANCED":
                sharedPreferences.edit().putString("PREVIOUS_APP_LEVEL_PROTECTION", "ADVANCED").apply();
                // The preference is written as ADVANCED before this subscription check. On an
                // unsubscribed device the control is left where it was and the trial screen opens.
                // The next onResume then rewrites the stored level to STANDARD.
                if (!Utils.isDeviceSubscribed()) {
                    Intent intent = new Intent(context, TrialEndedActivity.class);
                    intent.putExtra("isTrialPeriodEnded", true);
                    startActivity(intent);
                } else {
                    mProtectionLvlSegmentedButton.setPosition(2, true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        mProtectionLvlSegmentedButton.setSelectorColor(getResources().getColor(R.color.advanced_protection_color, null));
                    else
                        mProtectionLvlSegmentedButton.setSelectorColor(getResources().getColor(R.color.advanced_protection_color));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        ((RadioRealButton) mProtectionLvlSegmentedButton.getButtons().get(0)).setTextColor(getResources().getColor(R.color.manage_security_appName, null));
                        ((RadioRealButton) mProtectionLvlSegmentedButton.getButtons().get(1)).setTextColor(getResources().getColor(R.color.manage_security_appName, null));
                        ((RadioRealButton) mProtectionLvlSegmentedButton.getButtons().get(2)).setTextColor(getResources().getColor(R.color.white, null));
                    } else {
                        ((RadioRealButton) mProtectionLvlSegmentedButton.getButtons().get(0)).setTextColor(getResources().getColor(R.color.manage_security_appName));
                        ((RadioRealButton) mProtectionLvlSegmentedButton.getButtons().get(1)).setTextColor(getResources().getColor(R.color.manage_security_appName));
                        ((RadioRealButton) mProtectionLvlSegmentedButton.getButtons().get(2)).setTextColor(getResources().getColor(R.color.white));
                    }
                }
                break;
            case "CUSTOM":
                // A custom-level app shows its last chosen level, stored under
                // RECENT_APP_LEVEL_PROTECTION followed by the uid. It falls back to the global
                // PROTECTION_LEVEL, then to STANDARD. For example, if the key for uid 10123 is
                // empty and the global level is NO, the method calls itself with NO.
                String protectionLevel = sharedPreferences.getString("RECENT_APP_LEVEL_PROTECTION" + mSelectedAppRule.info.applicationInfo.uid, "");
                if (TextUtils.isEmpty(protectionLevel))
                    protectionLevel = sharedPreferences.getString("PROTECTION_LEVEL", "STANDARD");
                // This covers a null stored value, which would otherwise make the recursive switch
                // throw.
                if (protectionLevel == null) {
                    protectionLevel = "STANDARD";
                }
                applySBColors(context, protectionLevel);
                break;
        }
    }

    /**
     * Delivered on the main thread in posting order, and only while the activity is registered
     * between onStart and onStop. Only the updateDialogActivity message is acted on, and the
     * reload is posted to run on a later pass of the main loop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(FragmentToActivityEvent event) {
        if ("updateDialogActivity".equalsIgnoreCase(event.message)) {
            if (getApplicationContext() != null)
                new Handler().post(this::getApplicationList);
        }
    }

    /**
     * Runs after onStart on every return to the screen, so a level chosen elsewhere, or a trial
     * screen that was just dismissed, is shown again here.
     */
    @Override
    public void onResume() {
        super.onResume();
        boolean isPackageInstalled = false;
        // With no rule, info or package name, isPackageInstalled stays false.
        if (mSelectedAppRule != null && mSelectedAppRule.info != null && mSelectedAppRule.info.packageName != null) {
            isPackageInstalled = Util.isPackageInstalled(mSelectedAppRule.info.packageName, getApplicationContext());
        }
        // The app counts as gone when it is not installed or when its package name is unknown. Its
        // current flags are written out once through updateRule and the screen closes. When there
        // is no rule at all, the else branch runs instead.
        if (!isPackageInstalled && mSelectedAppRule != null) {
            if (mApplications != null && mApplications.size() > 0)
                updateRule(getApplicationContext(), mSelectedAppRule, true, mApplications);
            onBackPressed();
        } else {
            SecuredSharedPreferences sharedPreferences = UltimatePrivacyApplication.getInstance().getSecurePreferences();
            // An ADVANCED level saved on a device that is not subscribed is downgraded to STANDARD
            // before it is shown. This also covers the value applySBColors writes just before it
            // opens the trial screen.
            if (!Utils.isDeviceSubscribed() && "ADVANCED".equalsIgnoreCase(sharedPreferences.getString("PREVIOUS_APP_LEVEL_PROTECTION", "")))
                sharedPreferences.edit().putString("PREVIOUS_APP_LEVEL_PROTECTION", "STANDARD").apply();
            setPreviousProtectionLevel(this, sharedPreferences);
        }
    }

    /**
     * Re-applies the level last recorded in the secure preferences. An empty value, which is also
     * the default for a missing key, leaves the control untouched.
     */
    private void setPreviousProtectionLevel(Context context, SecuredSharedPreferences sharedPreferences) {
        String selectedProtectionLevel = sharedPreferences.getString("PREVIOUS_APP_LEVEL_PROTECTION", "");
        if (selectedProtectionLevel == null) {
            selectedProtectionLevel = "STANDARD";
        }
        if (!TextUtils.isEmpty(selectedProtectionLevel)) {
            applySBColors(context, selectedProtectionLevel);
        }
    }

    /**
     * Registration here pairs with the unregister in onStop. The views and listeners are rebuilt
     * on each start, so changes made on other screens appear when the user comes back.
     */
    @Override
    public void onStart() {
        super.onStart();
        Context context = getApplicationContext();
        EventBus.getDefault().register(this);
        Typeface mediumTypeFace = null;
        Typeface regularTypeFace = null;
        // Below that release both typefaces stay null, and setTypeface(null) leaves the views on
        // the default font.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mediumTypeFace = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_medium);
            regularTypeFace = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular);
        }
        mAppNameView.setTypeface(regularTypeFace);
        headerTextTV.setTypeface(mediumTypeFace);
        mAppProtectionLvlView.setTypeface(regularTypeFace);
        mAllowInternetAccessView.setTypeface(regularTypeFace);
        mAllowWifiCheckBox.setTypeface(regularTypeFace);
        mAllowMobileCheckBox.setTypeface(regularTypeFace);
        connectionTextView.setTypeface(regularTypeFace);
        permissionTextView.setTypeface(regularTypeFace);
        ((RadioRealButton) mProtectionLvlSegmentedButton.getButtons().get(0)).setTypeface(regularTypeFace);
        ((RadioRealButton) mProtectionLvlSegmentedButton.getButtons().get(1)).setTypeface(regularTypeFace);
        ((RadioRealButton) mProtectionLvlSegmentedButton.getButtons().get(2)).setTypeface(regularTypeFace);
        // The launcher button is hidden when the rule has no launch intent, so the click handler
        // for it only runs when an intent exists.
        if (mSelectedAppRule != null) {
            if (mSelectedAppRule.intent == null)
                appLauncher.setVisibility(View.INVISIBLE);
            mAppNameView.setText(mSelectedAppRule.name);
            // With no package info, or an icon resource of 0, a null drawable is passed to the
            // helper instead of asking the package manager.
            if (mSelectedAppRule.info == null || (mSelectedAppRule.info.applicationInfo != null && mSelectedAppRule.info.applicationInfo.icon == 0))
                SentinelHelper.setImageDrawableUsingGlide(context, null, mAppRiskLvlImageView);
            else {
                try {
                    Drawable icon = context.getPackageManager().getApplicationIcon(mSelectedAppRule.info.packageName);
                    SentinelHelper.setImageDrawableUsingGlide(context, icon, mAppRiskLvlImageView);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            applySelectedRuleValues(context);
        }
    }

    /**
     * Turns a control position into a level: 0 is NO, 1 is STANDARD and 2 is ADVANCED. It
     * recolours the control, records the choice in secure preferences and the database, turns the
     * blocker on, clears any per-app internet block and then saves the rule through updateRule.
     */
    private void onProtectionLevelChanged(Context context, int position, boolean isInternetBlocked) {
        final SecuredSharedPreferences sharedPreferences = UltimatePrivacyApplication.getInstance().getSecurePreferences();
        String selectedProtectionLevel = "NO";
        switch (position) {
            case 0: // NO Protection
                selectedProtectionLevel = "NO";
                sharedPreferences.edit().putString("PREVIOUS_APP_LEVEL_PROTECTION", "NO").apply();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mProtectionLvlSegmentedButton.setSelectorColor(getResources().getColor(R.color.no_protection_color, null));
                } else {
                    mProtectionLvlSegmentedButton.setSelectorColor(getResources().getColor(R.color.no_protection_color));
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ((RadioRealButton) mProtectionLvlSegmentedButton.getButtons().get(0)).setTextColor(getResources().getColor(R.color.white, null));
                    ((RadioRealButton) mProtectionLvlSegmentedButton.getButtons().get(1)).setTextColor(getResources().getColor(R.color.manage_security_appName, null));
                    ((RadioRealButton) mProtectionLvlSegmentedButton.getButtons().get(2)).setTextColor(getResources().getColor(R.color.manage_security_appName, null));
                } else {
                    ((RadioRealButton) mProtectionLvlSegmentedButton.getButtons().get(0)).setTextColor(getResources().getColor(R.color.white));
                    ((RadioRealButton) mProtectionLvlSegmentedButton.getButtons().get(1)).setTextColor(getResources().getColor(R.color.manage_security_appName));
                    ((RadioRealButton) mProtectionLvlSegmentedButton.getButtons().get(2)).setTextColor(getResources().getColor(R.color.manage_security_appName));
                }
                break;
            case 1: // Standard Protection
                selectedProtectionLevel = "STANDARD";
                sharedPreferences.edit().putString("PREVIOUS_APP_LEVEL_PROTECTION", "STANDARD").apply();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mProtectionLvlSegmentedButton.setSelectorColor(getResources().getColor(R.color.standard_protection_color, null));
                } else {
                    mProtectionLvlSegmentedButton.setSelectorColor(getResources().getColor(R.color.standard_protection_color));
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ((RadioRealButton) mProtectionLvlSegmentedButton.getButtons().get(0)).setTextColor(getResources().getColor(R.color.manage_security_appName, null));
                    ((RadioRealButton) mProtectionLvlSegmentedButton.getButtons().get(1)).setTextColor(getResources().getColor(R.color.white, null));
                    ((RadioRealButton) mProtectionLvlSegmentedButton.getButtons().get(2)).setTextColor(getResources().getColor(R.color.manage_security_appName, null));
                } else {
                    ((RadioRealButton) mProtectionLvlSegmentedButton.getButtons().get(0)).setTextColor(getResources().getColor(R.color.manage_security_appName));
                    ((RadioRealButton) mProtectionLvlSegmentedButton.getButtons().get(1)).setTextColor(getResources().getColor(R.color.white));
                    ((RadioRealButton) mProtectionLvlSegmentedButton.getButtons().get(2)).setTextColor(getResources().getColor(R.color.manage_security_appName));
                }
                break;
            case 2: // Advanced Protection
                selectedProtectionLevel = "ADVANCED";
                sharedPreferences.edit().putString("PREVIOUS_APP_LEVEL_PROTECTION", "ADVANCED").apply();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mProtectionLvlSegmentedButton.setSelectorColor(getResources().getColor(R.color.advanced_protection_color, null));
                } else {
                    mProtectionLvlSegmentedButton.setSelectorColor(getResources().getColor(R.color.advanced_protection_color));
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ((RadioRealButton) mProtectionLvlSegmentedButton.getButtons().get(0)).setTextColor(getResources().getColor(R.color.manage_security_appName, null));
                    ((RadioRealButton) mProtectionLvlSegmentedButton.getButtons().get(1)).setTextColor(getResources().getColor(R.color.manage_security_appName, null));
                    ((RadioRealButton) mProtectionLvlSegmentedButton.getButtons().get(2)).setTextColor(getResources().getColor(R.color.white, null));
                } else {
                    ((RadioRealButton) mProtectionLvlSegmentedButton.getButtons().get(0)).setTextColor(getResources().getColor(R.color.manage_security_appName));
                    ((RadioRealButton) mProtectionLvlSegmentedButton.getButtons().get(1)).setTextColor(getResources().getColor(R.color.manage_security_appName));
                    ((RadioRealButton) mProtectionLvlSegmentedButton.getButtons().get(2)).setTextColor(getResources().getColor(R.color.white));
                }
                break;
        }

        // A missing global level is read as STANDARD. A stored null is replaced with STANDARD so
        // later reads see a value.
        String globalProtectionLevel = sharedPreferences.getString("PROTECTION_LEVEL", "STANDARD");
        if (globalProtectionLevel == null) {
            sharedPreferences.edit().putString("PROTECTION_LEVEL", "STANDARD").apply();
            globalProtectionLevel = "STANDARD";
        }
        mSelectedAppRule.ruleUpdatedByUser = true;
        sharedPreferences.edit().putBoolean("USER_UPDATED_RULE_" + mSelectedAppRule.info.applicationInfo.uid, true).apply();
        // A CUSTOM app only records its recent level and keeps CUSTOM as its level, which
        // applySBColors resolves through the RECENT key. Otherwise a choice equal to the global
        // level clears the override keys and the user flag, so the app follows the global setting
        // again. For example, with global STANDARD, picking STANDARD removes the
        // APP_PROTECTION_LEVEL key for the uid, and picking NO stores NO under it.
        if ("CUSTOM".equals(mSelectedAppRule.app_level_protection)) {
            sharedPreferences.edit().putString("RECENT_APP_LEVEL_PROTECTION" + mSelectedAppRule.info.applicationInfo.uid, selectedProtectionLevel).apply();
        } else if (globalProtectionLevel.equalsIgnoreCase(selectedProtectionLevel)) {
            mSelectedAppRule.ruleUpdatedByUser = false;
            sharedPreferences.edit().remove("USER_UPDATED_RULE_" + mSelectedAppRule.info.applicationInfo.uid).apply();
            sharedPreferences.edit().remove("APP_PROTECTION_LEVEL_" + mSelectedAppRule.info.applicationInfo.uid).apply();
        } else {
            // store the app-specific protection level
            sharedPreferences.edit().putString("APP_PROTECTION_LEVEL_" + mSelectedAppRule.info.applicationInfo.uid, selectedProtectionLevel).apply();
            mSelectedAppRule.app_level_protection = selectedProtectionLevel;
        }
        // Database writes run on a new thread so the main thread is not blocked. The lambda reads
        // mSelectedAppRule when the thread runs, not when it is started. A position outside 0 to 2
        // writes nothing.
        new Thread(() -> {
            switch (position) {
                case 0:
                    DatabaseHelper.getInstance(context).setNoProtection(mSelectedAppRule.info.applicationInfo.uid);
                    break;
                case 1:
                    DatabaseHelper.getInstance(context).setStandardProtection(mSelectedAppRule.info.applicationInfo.uid);
                    break;
                case 2:
                    DatabaseHelper.getInstance(context).setAdvancedProtection(mSelectedAppRule.info.applicationInfo.uid, true);
                    break;
            }
        }).start();


        // Choosing any level switches the blocker on if it was off. The event is posted only on
        // that transition.
        if (!sharedPreferences.getBoolean("blockerEnabled", false)) {
            sharedPreferences.edit().putBoolean("blockerEnabled", true).apply();
            EventBus.getDefault().post(new FragmentToActivityEvent("BlockerEnabledFromAlertActivity"));
        }
        // A level choice lifts any per-app Wi-Fi or mobile block. It also clears the global
        // internet block, but only when that block was on at the time the views were bound.
        if (mSelectedAppRule.wifi_blocked || mSelectedAppRule.other_blocked) {
            if (isInternetBlocked) {
                sharedPreferences.edit().putBoolean("blockInternetOnToOffState", false).apply();
                sharedPreferences.edit().putBoolean("GLOBAL_BLOCK_INTERNET", false).apply();
            }
            mSelectedAppRule.wifi_blocked = false;
            mSelectedAppRule.other_blocked = false;
            mSelectedAppRule.screen_other = true;
            mSelectedAppRule.screen_wifi = true;
            sharedPreferences.edit().remove("APP_BLOCK_INTERNET_" + mSelectedAppRule.info.applicationInfo.uid).apply();
        }
        // apply rules
        if (mApplications != null && mApplications.size() > 0)
            updateRule(context, mSelectedAppRule, true, mApplications);
    }

    /**
     * Binds the current rule's values to the views and rebuilds every listener, so it is called
     * again after each reload. It returns at once when there is no selected rule.
     */
    private void applySelectedRuleValues(Context context) {
        if (mSelectedAppRule == null) {
            return;
        }
        // get current internet status
        final SecuredSharedPreferences securedSharedPreferences = UltimatePrivacyApplication.getInstance().getSecurePreferences();
        // This is a snapshot taken at bind time. The handlers below use it unchanged until the
        // next call to this method, even if the global block changes in between.
        boolean isInternetBlocked = securedSharedPreferences.getBoolean("GLOBAL_BLOCK_INTERNET", false);
        // The rule's own level name drives the display, including CUSTOM, which applySBColors
        // resolves to a concrete level.
        applySBColors(context, mSelectedAppRule.app_level_protection);
        mProtectionLvlSegmentedButton.setOnClickedButtonListener((button, position) -> {
            // On an unsubscribed device a tap on advanced moves the control back to the last
            // recorded level before the trial screen opens, so the shown level does not change.
            if (position == 2) {
                if (!Utils.isDeviceSubscribed()) {
                    setPreviousProtectionLevel(context, securedSharedPreferences);
                    Intent intent = new Intent(context, TrialEndedActivity.class);
                    intent.putExtra("isTrialPeriodEnded", true);
                    startActivity(intent);
                } else {
                    onProtectionLevelChanged(context, position, isInternetBlocked);
                }
            } else {
                onProtectionLevelChanged(context, position, isInternetBlocked);
            }
        });
        mAppSettingsImageView.setOnClickListener(v -> {
            // Opens the system details page for the app's package. NEW_TASK is needed because the
            // page is started from the application context rather than from the activity.
            Intent in = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.parse("package:" + mSelectedAppRule.info.packageName);
            in.setData(uri);
            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(in);
        });
        // The listener is removed first so that setChecked does not fire the handler and write
        // preferences while the box is only being filled in.
        mAllowMobileCheckBox.setOnCheckedChangeListener(null);
        mAllowMobileCheckBox.setChecked(!mSelectedAppRule.other_blocked);
        mAllowMobileCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (Utils.isDeviceSubscribed()) {
                mSelectedAppRule.other_blocked = !isChecked;
                mSelectedAppRule.screen_other = !mSelectedAppRule.other_blocked;
                // The app counts as fully blocked only when both networks are blocked. For
                // example, with Wi-Fi blocked, unchecking mobile gives other_blocked true and
                // block_internet true, and that true value is stored under APP_BLOCK_INTERNET
                // followed by the uid.
                mSelectedAppRule.block_internet = mSelectedAppRule.wifi_blocked && mSelectedAppRule.other_blocked;
                securedSharedPreferences.edit().putBoolean("APP_BLOCK_INTERNET_" + mSelectedAppRule.info.applicationInfo.uid, mSelectedAppRule.block_internet).apply();
                // Allowing either network while the global block was on, at bind time, turns the
                // global block off.
                if (!mSelectedAppRule.block_internet && isInternetBlocked) {
                    securedSharedPreferences.edit().putBoolean("blockInternetOnToOffState", false).apply();
                    securedSharedPreferences.edit().putBoolean("GLOBAL_BLOCK_INTERNET", false).apply();
                }
                if (mApplications != null && mApplications.size() > 0)
                    updateRule(context, mSelectedAppRule, true, mApplications);
            } else {
                Intent intent = new Intent(context, TrialEndedActivity.class);
                intent.putExtra("isTrialPeriodEnded", true);
                startActivity(intent);
            }
        });

        mAllowWifiCheckBox.setOnCheckedChangeListener(null);
        mAllowWifiCheckBox.setChecked(!mSelectedAppRule.wifi_blocked);
        mAllowWifiCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (Utils.isDeviceSubscribed()) {
                // This mirrors the mobile handler but for Wi-Fi: screen_wifi follows the allowed
                // state, and block_internet is recomputed from both flags.
                mSelectedAppRule.wifi_blocked = !isChecked;
                mSelectedAppRule.screen_wifi = !mSelectedAppRule.wifi_blocked;
                mSelectedAppRule.block_internet = mSelectedAppRule.wifi_blocked && mSelectedAppRule.other_blocked;
                securedSharedPreferences.edit().putBoolean("APP_BLOCK_INTERNET_" + mSelectedAppRule.info.applicationInfo.uid, mSelectedAppRule.block_internet).apply();
                if (!mSelectedAppRule.block_internet && isInternetBlocked) {
                    securedSharedPreferences.edit().putBoolean("blockInternetOnToOffState", false).apply();
                    securedSharedPreferences.edit().putBoolean("GLOBAL_BLOCK_INTERNET", false).apply();
                }
                if (mApplications != null && mApplications.size() > 0)
                    updateRule(context, mSelectedAppRule, true, mApplications);
            } else {
                Intent intent = new Intent(context, TrialEndedActivity.class);
                intent.putExtra("isTrialPeriodEnded", true);
                startActivity(intent);
            }
        });
        // Launches the app and closes this screen. A missing target activity is only logged, and
        // the screen stays open.
        appLauncher.setOnClickListener((view) -> {
            try {
                context.startActivity(mSelectedAppRule.intent);
                finish();
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        });
        // Passes the app's name, uid and package name, which the connections screen reads under
        // these extra keys.
        connectionsRL.setOnClickListener((v) -> {
            Intent intent = new Intent(context, AppConnectionsActivity.class);
            intent.putExtra("selectedAppName", mSelectedAppRule.name);
            intent.putExtra("selectedAppUID", mSelectedAppRule.info.applicationInfo.uid);
            intent.putExtra("packageName", mSelectedAppRule.info.packageName);
            startActivity(intent);
        });
        permissionsRL.setOnClickListener(v -> {
            Intent intent = new Intent(context, AppFreemiumPermissionsActivity.class);
            intent.putExtra("packageName", mSelectedAppRule.info.packageName);
            startActivity(intent);
        });
    }

    /**
     * Saves each flag in its own private preference file, keyed by package name. A value equal to
     * its default is removed, so each file holds only deviations. The same flags are then copied
     * to related packages, which are saved recursively. Only the root call (root true) cancels the
     * notification, reloads the service and posts the update event.
     */
    private void updateRule(Context context, Rule rule, boolean root, List<Rule> all) {
        SharedPreferences prefs_wifi = context.getSharedPreferences("wifi", MODE_PRIVATE);
        SharedPreferences prefs_other = context.getSharedPreferences("other", MODE_PRIVATE);
        SharedPreferences prefs_apply = context.getSharedPreferences("apply", MODE_PRIVATE);
        SharedPreferences prefs_screen_wifi = context.getSharedPreferences("screen_wifi", MODE_PRIVATE);
        SharedPreferences prefs_screen_other = context.getSharedPreferences("screen_other", MODE_PRIVATE);
        SharedPreferences prefs_roaming = context.getSharedPreferences("roaming", MODE_PRIVATE);
        SharedPreferences prefs_notify = context.getSharedPreferences("notify", MODE_PRIVATE);

        // Update rule
        if (rule.wifi_blocked == rule.wifi_default)
            prefs_wifi.edit().remove(rule.info.packageName).apply();
        else
            prefs_wifi.edit().putBoolean(rule.info.packageName, rule.wifi_blocked).apply();

        if (rule.other_blocked == rule.other_default)
            prefs_other.edit().remove(rule.info.packageName).apply();
        else
            prefs_other.edit().putBoolean(rule.info.packageName, rule.other_blocked).apply();

        // apply and notify have no default field. A true value removes the entry, and only false
        // is stored.
        if (rule.apply)
            prefs_apply.edit().remove(rule.info.packageName).apply();
        else
            prefs_apply.edit().putBoolean(rule.info.packageName, rule.apply).apply();

        if (rule.screen_wifi == rule.screen_wifi_default)
            prefs_screen_wifi.edit().remove(rule.info.packageName).apply();
        else
            prefs_screen_wifi.edit().putBoolean(rule.info.packageName, rule.screen_wifi).apply();

        if (rule.screen_other == rule.screen_other_default)
            prefs_screen_other.edit().remove(rule.info.packageName).apply();
        else
            prefs_screen_other.edit().putBoolean(rule.info.packageName, rule.screen_other).apply();

        if (rule.roaming == rule.roaming_default)
            prefs_roaming.edit().remove(rule.info.packageName).apply();
        else
            prefs_roaming.edit().putBoolean(rule.info.packageName, rule.roaming).apply();

        if (rule.notify)
            prefs_notify.edit().remove(rule.info.packageName).apply();
        else
            prefs_notify.edit().putBoolean(rule.info.packageName, rule.notify).apply();

        // Lets the rule recompute its own change state after the preferences above are written.
        rule.updateChanged(context);
        // Process related rules
        List<Rule> lr = new ArrayList<Rule>();
        // Each package named in related gets this rule's flags if it appears in all. Every match
        // is collected so it can be saved below.
        for (String pkg : rule.related)
            for (Rule related : all)
                if (related.info.packageName.equals(pkg)) {
                    related.wifi_blocked = rule.wifi_blocked;
                    related.other_blocked = rule.other_blocked;
                    related.apply = rule.apply;
                    related.screen_wifi = rule.screen_wifi;
                    related.screen_other = rule.screen_other;
                    related.roaming = rule.roaming;
                    related.notify = rule.notify;
                    lr.add(related);
                }
        // The root call copies the list so the caller's mApplications is not changed. Nested calls
        // share and shrink that one copy. Removing the rule and its related rules before recursing
        // means each package is handled at most once. For example, if A relates to B and B relates
        // to A, then with [A, B, C] the call on B gets [C], and A is not visited again.
        if (root)
            all = new ArrayList<Rule>(all);
        all.remove(rule);
        for (Rule related : lr)
            all.remove(related);
        for (Rule related : lr)
            updateRule(context, related, false, all);

        // These are done once for the whole chain of related updates. The notification is
        // cancelled using the app's uid as its id.
        if (root) {
            // Cancel the app's notification
            final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.cancel(rule.info.applicationInfo.uid);
            // Rule updated
            BlockerService.reload("rule changed", context, "ManageSecurityAlertActivity 595");
            // notify listeners that the rules were updated
            EventBus.getDefault().post(new FragmentToActivityEvent("rulesUpdatedForManageSecurityTab"));
        }
    }

    /**
     * Pairs with the register in onStart, so events are received only while the activity is
     * visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * finish is called before super, so the activity closes even if the default up navigation does
     * nothing.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }
}
