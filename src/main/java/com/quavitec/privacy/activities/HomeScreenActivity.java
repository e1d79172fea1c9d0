/*
 * Hosts the main screen: a toolbar, a navigation drawer carrying a firewall switch and a sentinel
 * switch, and a three-tab pager of dashboard, security-management and live-view fragments. Switch
 * state lives in the app's secured shared preferences under keys such as blockerEnabled and
 * sentinelEnabled. The activity writes those keys when a switch flips, starts or stops
 * BlockerService or SentinelService, and listens for preference changes to keep the switches in
 * step. onCreate finds the switches and onStart registers with EventBus and the preference store
 * and restores both switches, so that order is required. Services report back through EventBus
 * events and a local broadcast carrying APK download progress, while drawer and overflow items
 * open settings, scans, sharing, language settings and web pages.
 */
package com.quavitec.privacy.activities;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.makeramen.roundedimageview.RoundedDrawable;
import com.quavitec.intelligent.privacy.sentinel.abstracts.FragmentLifeCycle;
import com.quavitec.intelligent.privacy.sentinel.activities.AppSentryHomeActivity;
import com.quavitec.intelligent.privacy.sentinel.activities.AppSentryTerrainActivity;
import com.quavitec.intelligent.privacy.sentinel.enums.DevicePhase;
import com.quavitec.intelligent.privacy.sentinel.enums.TrialStatus;
import com.quavitec.intelligent.privacy.sentinel.events.AdapterToFragmentEvent;
import com.quavitec.intelligent.privacy.sentinel.helpers.appsentry.AppSentrySystemHelper;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.intelligent.privacy.sentinel.services.SentinelService;
import com.quavitec.intelligent.privacy.sentinel.tasks.AppSentryServiceStatusTask;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.SecuredSharedPreferences;
import com.quavitec.privacy.R;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.constants.FirewallConstants;
import com.quavitec.privacy.enums.FirewallWorkerCommand;
import com.quavitec.privacy.events.ReleaseResourcesEvent;
import com.quavitec.privacy.events.ServiceToActivityEvent;
import com.quavitec.privacy.events.ServiceToFragmentEvent;
import com.quavitec.privacy.fragments.DashboardFragment;
import com.quavitec.privacy.fragments.LiveViewAndSpyderwebFragment;
import com.quavitec.privacy.fragments.ManageSecurityFragment;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.models.containers.ApkDownloadProgress;
import com.quavitec.privacy.services.BlockerService;
import com.quavitec.privacy.utils.blanket.RedmorphUtils;
import com.quavitec.privacy.utils.blanket.StringUtils;
import com.quavitec.privacy.utils.blanket.Utils;
import com.quavitec.privacy.views.CustomTypefaceSpan;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * This activity shows the home screen of the application
 */

public class HomeScreenActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, CompoundButton.OnCheckedChangeListener, SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String EXTRA_SIZE = "Size";
    public static final String EXTRA_METERED = "Metered";
    public static final String EXTRA_CONNECTED = "Connected";
    /**
     * Key whose presence on the launch intent makes onCreate leave BlockerService alone instead of
     * starting or stopping it to match the stored blockerEnabled flag.
     */
    public static final String EXTRA_APPROVE = "Approve";

    public static final String TAG = HomeScreenActivity.class.getSimpleName();
    /**
     * Request code for the VpnService consent screen; onActivityResult stores the answer as
     * blockerEnabled and starts the blocker on approval. onCheckedChanged also calls
     * onActivityResult with this code directly when consent was already granted.
     */
    public static final int REQUEST_VPN = 1;

    public static final String ACTION_RULES_CHANGED = "com.quavitec.privacy.ACTION_RULES_CHANGED";
    public static final String ACTION_QUEUE_CHANGED = "com.quavitec.privacy.ACTION_QUEUE_CHANGED";
    /**
     * Request code whose OK result posts a showhwvpnstats event after a six-second pause on a
     * background thread; a cancel shows a toast asking the user to approve.
     */
    public static final int START_VPN_PROFILE = 70;

    public DrawerLayout mDrawerLayout;
    public NavigationView mNavigationView;
    public TabLayout mHomeScreenTabLayout;
    public ViewPager mHomeScreenViewPager;
    /**
     * Firewall switch inside a drawer menu item's action view; its listener is attached in onStart
     * and detached whenever code sets its state, so restoring a stored value does not act like a
     * user toggle.
     */
    public SwitchCompat mFirewallSwitch;
    /**
     * Sentinel switch, handled like the firewall switch; its restored state also depends on three
     * system permissions checked by AppSentryServiceStatusTask.
     */
    public SwitchCompat mSentinelSwitch;
    public RelativeLayout mRlcontentHomeScreen;
    /**
     * Notification id cancelled when the firewall switch is turned off and when the activity opens
     * from the goToYesterdaySummary action.
     */
    public static final int NOTIFY_STATS_CUSTOM = 1100;

    /**
     * Local broadcast action carrying an ApkDownloadProgress extra named download;
     * broadcastReceiver uses it to drive updatingAppProgressBar.
     */
    public static final String MESSAGE_PROGRESS = "message_progress";
    /**
     * Loaded in onCreate before the pager is set up, because createTabsWithIcons applies it to
     * every tab title.
     */
    public Typeface mRubikRegular;
    public FloatingActionButton mDownloadLatestVersionFAB;
    /**
     * Stats header shown only while the dashboard page (position 0) is selected.
     */
    public RelativeLayout mStatsRelativeLayout;
    /**
     * Shows APK download progress from broadcastReceiver and hides itself 1.5 seconds after
     * reaching 100.
     */
    public ContentLoadingProgressBar updatingAppProgressBar;
    /**
     * Kept so onSentinelSwitchChanged can hide the dashboard's progress bar; created in
     * setUpHomeScreenViewPager as the first pager page.
     */
    public DashboardFragment dashboardFragment;
    /**
     * Update confirmation dialog; back press and onDestroy dismiss it only while it is showing,
     * and the installer result dismisses it together with the update button.
     */
    public AlertDialog apkUpdateConfirmDialog;

    /**
     * Request code for the system installer; any result for it hides the update button and
     * dismisses apkUpdateConfirmDialog.
     */
    public static final int APK_INSTALLER_REQUEST_CODE = 16066;
    /**
     * Gate so rebootrequiredforvpn shows a single dialog: it is cleared when the dialog opens and
     * set again only when the user taps the dialog's button, so repeated events while the dialog
     * is up are ignored.
     */
    public boolean rebootHintOccurred = true;
    /**
     * Kept so setUpHomeScreenViewPager can call onPageSelected(0) by hand, because a page change
     * listener is not told about the page shown at start.
     */
    public PageChangeListener mPageChangeListener;
    public AlertDialog dialogDoze = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_screen);
        if (StringUtils.equalsIgnoreCase("release", "developer")) {
            // These policies log disk reads, disk writes and network use on the main thread and
            // kill the process on leaked SQLite or closable objects; they are installed only
            // inside this branch.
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

        mDrawerLayout = findViewById(R.id.drawer_layout);
        SecuredSharedPreferences prefs = UltimatePrivacyApplication.getInstance().getSecurePreferences();
        boolean blockerToggleState = prefs.getBoolean("blockerEnabled", false);
        // Every fresh create brings BlockerService in line with the stored blockerEnabled flag
        // unless the intent carries EXTRA_APPROVE; the string arguments are a reason and a caller
        // label passed to the service helper.
        if (!getIntent().hasExtra(EXTRA_APPROVE)) {
            if (blockerToggleState) {
                BlockerService.start("UI", this, HomeScreenActivity.class.getSimpleName() + " 269");
            } else {
                BlockerService.stop("UI", this, HomeScreenActivity.class.getSimpleName() + " 271");
            }
        }

        mDownloadLatestVersionFAB = findViewById(R.id.fab_updateApp);
        mHomeScreenViewPager = findViewById(R.id.viewPager_homeScreen);
        mHomeScreenTabLayout = findViewById(R.id.tabLayout_homeScreen);
        mStatsRelativeLayout = findViewById(R.id.relativeLayout_root);
        updatingAppProgressBar = findViewById(R.id.mpb_updatingApp);
        mRlcontentHomeScreen = findViewById(R.id.rl_content_home_screen);
        mNavigationView = findViewById(R.id.nav_view);
        // Each drawer menu title is rewrapped in a span carrying the Rubik font, since menu items
        // take no typeface directly.
        Menu menu = mNavigationView.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            applyFontToMenuItem(menu.getItem(i));
        }
        mRubikRegular = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular);
        Toolbar toolbar = findViewById(R.id.toolbar);

        // The toolbar title is a standalone TextView shown through DISPLAY_SHOW_CUSTOM, which
        // replaces the default title so the custom font, size and white colour appear.
        TextView appbarTitle = new TextView(getApplicationContext());
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        appbarTitle.setLayoutParams(relativeLayoutParams);
        appbarTitle.setText(getResources().getString(R.string.application_name));
        appbarTitle.setTextSize(18f);
        appbarTitle.setTextColor(Color.parseColor("#FFFFFF"));
        appbarTitle.setTypeface(ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(appbarTitle); //Set the custom view and display
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            // Every drawer state change hides the keyboard; when sentinelEnabled is false it also
            // forces the sentinel switch off, and with the switch's listener attached that uncheck
            // can route back through onCheckedChanged.
            @Override
            public void onDrawerStateChanged(int newState) {
                if (!prefs.getBoolean("sentinelEnabled", false)) {
                    prefs.edit().putBoolean("sentinelEnabled", false).apply();
                    mSentinelSwitch.setChecked(false);
                }
                RedmorphUtils.hideKeyboard(HomeScreenActivity.this);
                super.onDrawerStateChanged(newState);
            }
        };
        drawer.addDrawerListener(toggle);
        // syncState draws the toggle icon matching the drawer's current open or closed state.
        toggle.syncState();

        // The NavigationView is taken as the drawer's third child, so this depends on the layout's
        // child order; each switch sits inside the LinearLayout action view of its menu item.
        NavigationView navigationView = (NavigationView) drawer.getChildAt(2);
        LinearLayout securitySwitchLayout = (LinearLayout) navigationView.getMenu().findItem(R.id.menu_nav_securitySwitch).getActionView();
        LinearLayout sentinelSwitchLayout = (LinearLayout) navigationView.getMenu().findItem(R.id.menu_nav_sentinelSwicth).getActionView();
        // The switches are only found here; their checked state and listeners are set later, in
        // onStart, through handleDefaultSecuritySwitchControls and
        // handleDefaultSentinelSwitchControls.
        mFirewallSwitch = (SwitchCompat) securitySwitchLayout.findViewById(R.id.switch_security);
        mSentinelSwitch = (SwitchCompat) sentinelSwitchLayout.findViewById(R.id.switch_sentinel);
        setUpHomeScreenViewPager();
        // Queues a worker job that fetches the latest attributes from the backend on every create.
        RMHelper.runJobOnWorker(FirewallWorkerCommand.getLatestAttributesFromBackend, getApplicationContext());
        Intent intent = getIntent();
        // A GoToSentinelDashboard action hands off to the sentinel screen with a paywall check
        // flag and finishes this activity; goToYesterdaySummary clears the stats notification and
        // opens the categorized summary with selectedAppUID -2, leaving this activity underneath.
        if (null != intent && null != intent.getAction() && "GoToSentinelDashboard".equalsIgnoreCase(intent.getAction())) {
            Intent sentinelIntent = new Intent(getApplicationContext(), AppSentryTerrainActivity.class);
            sentinelIntent.putExtra("paywall", "paywallCheckRequired");
            sentinelIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(sentinelIntent);
            finish();
        } else if (null != intent && null != intent.getAction() && "goToYesterdaySummary".equalsIgnoreCase(intent.getAction())) {
            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            mNotifyMgr.cancel(NOTIFY_STATS_CUSTOM);
            Intent myIntent = new Intent(getApplicationContext(), CategorizedSummaryActivity.class);
            myIntent.putExtra("selectedAppUID", -2);
            startActivity(myIntent);
            overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
        }
    }

    /**
     * Tint helpers: white thumb, theme-coloured track when checked and grey track when not. They
     * run only on API 23 and up, where getColorStateList with a theme argument exists, and must be
     * called after the checked state changes so the track matches it.
     */
    private void applySelectorColorToSentinelSwitch() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mSentinelSwitch.setThumbTintList(getResources().getColorStateList(R.color.white, null));
            mSentinelSwitch.setTrackTintList(mSentinelSwitch.isChecked() ? getResources().getColorStateList(R.color.rmThemeColor, null) : getResources().getColorStateList(R.color.liveview_text_warm_grey, null));
        }
    }

    private void applySelectorColorToSecuritySwitch() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mFirewallSwitch.setThumbTintList(getResources().getColorStateList(R.color.white, null));
            mFirewallSwitch.setTrackTintList(mFirewallSwitch.isChecked() ? getResources().getColorStateList(R.color.rmThemeColor, null) : getResources().getColorStateList(R.color.liveview_text_warm_grey, null));
        }
    }

    /**
     * Loads the font on each call and spans it over the whole title; SPAN_INCLUSIVE_INCLUSIVE
     * extends the style to text later inserted at either end.
     */
    private void applyFontToMenuItem(MenuItem menuItem) {
        Typeface font = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular);
        SpannableString mNewTitle = new SpannableString(menuItem.getTitle());
        mNewTitle.setSpan(new CustomTypefaceSpan("", font), 0, mNewTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        menuItem.setTitle(mNewTitle);
    }

    /**
     * Page order fixes the indices used elsewhere: 0 dashboard, 1 manage security, 2 live view.
     * PageChangeListener.onPageSelected and createTabsWithIcons both assume exactly these three
     * positions.
     */
    private void setUpHomeScreenViewPager() {
        HomeScreenPagerAdapter pagerAdapter = new HomeScreenPagerAdapter(getSupportFragmentManager());
        dashboardFragment = new DashboardFragment();
        pagerAdapter.addFragment(dashboardFragment, getResources().getString(R.string.dashboard_tab));
        pagerAdapter.addFragment(new ManageSecurityFragment(), getResources().getString(R.string.manage_security_tab));
        pagerAdapter.addFragment(new LiveViewAndSpyderwebFragment(), getResources().getString(R.string.liveview_tab));
        mHomeScreenViewPager.setAdapter(pagerAdapter);
        mPageChangeListener = new PageChangeListener(pagerAdapter);
        // Posted so it runs after the pager is laid out, giving the first page its
        // onResumeFragment call and showing the stats layout.
        mHomeScreenViewPager.post(() -> mPageChangeListener.onPageSelected(0));
        // A limit of 3 keeps every one of the three pages alive off screen, so switching tabs does
        // not rebuild their views.
        mHomeScreenViewPager.setOffscreenPageLimit(3);
        mHomeScreenViewPager.addOnPageChangeListener(mPageChangeListener);
        // setupWithViewPager creates one tab per page from getPageTitle; createTabsWithIcons must
        // run after it because it replaces those tabs' views by index and throws if a tab is
        // missing.
        mHomeScreenTabLayout.setupWithViewPager(mHomeScreenViewPager);
        createTabsWithIcons();

    }

    /**
     * Each tab gets a freshly inflated layout's title TextView with its icon drawn above the text;
     * the TextView itself, not the inflated root, becomes the tab's custom view.
     */
    private void createTabsWithIcons() {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View customView = layoutInflater.inflate(R.layout.tab_home_screen, null);
        TextView tabTitle = customView.findViewById(R.id.view_tabTitle);
        tabTitle.setText(getResources().getString(R.string.dashboard_tab));
        tabTitle.setTypeface(mRubikRegular);
        tabTitle.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_protection_summary, 0, 0);
        Objects.requireNonNull(mHomeScreenTabLayout.getTabAt(0)).setCustomView(tabTitle);

        customView = layoutInflater.inflate(R.layout.tab_home_screen, null);
        tabTitle = customView.findViewById(R.id.view_tabTitle);
        tabTitle.setTypeface(mRubikRegular);
        tabTitle.setText(getResources().getString(R.string.manage_security_tab));
        tabTitle.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_tab_manage_security, 0, 0);
        Objects.requireNonNull(mHomeScreenTabLayout.getTabAt(1)).setCustomView(tabTitle);

        customView = layoutInflater.inflate(R.layout.tab_home_screen, null);
        tabTitle = customView.findViewById(R.id.view_tabTitle);
        tabTitle.setText(getResources().getString(R.string.liveview_tab));
        tabTitle.setTypeface(mRubikRegular);
        tabTitle.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_tab_live_view, 0, 0);
        Objects.requireNonNull(mHomeScreenTabLayout.getTabAt(2)).setCustomView(tabTitle);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == START_VPN_PROFILE) {
            if (resultCode == RESULT_OK) {
                // The six-second wait runs on a plain thread so the UI is not blocked; the event
                // is posted afterwards from that thread, and subscribers receive it according to
                // their own thread modes.
                Thread thread = new Thread(() -> {
                    try {
                        Thread.sleep(6000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    EventBus.getDefault().post(new AdapterToFragmentEvent("showhwvpnstats"));
                });
                thread.start();
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, "Please press OK to enable protection", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == REQUEST_VPN) {
            // Handle VPN approval
            SecuredSharedPreferences securedSharedPreferences = UltimatePrivacyApplication.getInstance().getSecurePreferences();
            // Any result other than RESULT_OK, including a cancel, records blockerEnabled as
            // false; while the preference listener is registered, that write also reaches
            // onSharedPreferenceChanged, which re-syncs the firewall switch.
            boolean enabled = (resultCode == RESULT_OK);
            securedSharedPreferences.edit().putBoolean("blockerEnabled", enabled).apply();
            if (enabled) {
                BlockerService.start("prepared", this, HomeScreenActivity.class.getSimpleName() + " 853");
                // A missing or empty protection level defaults to STANDARD once the blocker
                // starts; an existing value is kept.
                String protectionLevel = securedSharedPreferences.getString("PROTECTION_LEVEL", "");
                if (protectionLevel == null || protectionLevel.isEmpty()) {
                    securedSharedPreferences.edit().putString("PROTECTION_LEVEL", "STANDARD").apply();
                }
            }
        } else if (requestCode == APK_INSTALLER_REQUEST_CODE) { // handle auto apk installer
            // The installer returning ends the update flow whatever resultCode it reports.
            mDownloadLatestVersionFAB.hide();
            apkUpdateConfirmDialog.dismiss();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Intent mainIntent = getIntent();
        Context context = getApplicationContext();
        if (null != mainIntent) {
            // The launch intent is read on every resume, so these actions repeat each time the
            // activity returns while that intent stays; the notification id is a string resource
            // parsed as an int, which throws NumberFormatException if it is not numeric.
            if (mainIntent.getBooleanExtra("NewAppInstallNotification", false)) {
                String riskLevelForNewAppAddedNotificationId = getString(R.string.risk_level_for_new_app_added_notification_id);
                int notificationId = Integer.valueOf(riskLevelForNewAppAddedNotificationId);
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                notificationManager.cancel(notificationId);
            } else if (mainIntent.hasExtra("paywall") && "paywallCheckRequired".equals(mainIntent.getStringExtra("paywall"))) {
                SecuredSharedPreferences securedSharedPreferences = UltimatePrivacyApplication.getInstance().getSecurePreferences();
                String devicePhase = securedSharedPreferences.getString("devicePhase", "");
                boolean isFreemiumMode = DevicePhase.FREEMIUM.getKey().equals(devicePhase);
                boolean isPaymentRequired = TextUtils.equals("Enabled", "Disabled");
                if (isPaymentRequired && (securedSharedPreferences.getBoolean("isTrialPeriodActivated", false) || isFreemiumMode)) {
                    Intent paymentIntent = new Intent(context, TrialEndedActivity.class);
                    paymentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    paymentIntent.putExtra("MandatePaymentMethod", "Required");
                    startActivity(paymentIntent);
                    finish();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first dismisses any showing update dialog, then closes an open drawer instead of
        // leaving; only with the drawer closed does default back handling run, so one press can do
        // both.
        if (apkUpdateConfirmDialog != null && apkUpdateConfirmDialog.isShowing()) {
            apkUpdateConfirmDialog.dismiss();
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SecuredSharedPreferences sharedPreferences = UltimatePrivacyApplication.getInstance().getSecurePreferences();
        // Both drawer switches share this listener and are told apart by their view tag parsed as
        // an int: tag 0 is handled as the firewall switch and tag 1 as the sentinel switch. A
        // missing or non-numeric tag throws.
        int switchId = Integer.parseInt(buttonView.getTag().toString());

        switch (switchId) {
            case 0:
                applySelectorColorToSecuritySwitch();
                // blockerEnabled is written before VPN consent is known; if consent is then
                // refused, onActivityResult overwrites it with false.
                sharedPreferences.edit().putBoolean("blockerEnabled", isChecked).apply();
                if (isChecked) {
                    // Database updates run on a background thread at priority 10, the Android
                    // background level, so the UI thread never touches the database.
                    Thread thread = new Thread(() -> {
                        android.os.Process.setThreadPriority(10);
                        DatabaseHelper db = DatabaseHelper.getInstance(HomeScreenActivity.this);
                        db.setStandardProtectionGlobal(false);
                    });
                    thread.start();

                    // Picks the level to restore: a saved LAST_GLOBAL_PROTECTION_LEVEL wins;
                    // otherwise a stored NO becomes STANDARD and any other stored level stays.
                    // Example: stored NO with no saved last level gives STANDARD; stored NO with a
                    // saved last level of X gives X.
                    String protectionLevel = sharedPreferences.getString("PROTECTION_LEVEL", "STANDARD");
                    String lastGlobalProtectionLevel = sharedPreferences.getString("LAST_GLOBAL_PROTECTION_LEVEL", "");

                    if (TextUtils.isEmpty(lastGlobalProtectionLevel) && TextUtils.equals(protectionLevel, "NO")) {
                        protectionLevel = "STANDARD";
                        sharedPreferences.edit().putString("PROTECTION_LEVEL", protectionLevel).apply();
                    } else if (!TextUtils.isEmpty(lastGlobalProtectionLevel)) {
                        protectionLevel = lastGlobalProtectionLevel;
                        sharedPreferences.edit().putString("PROTECTION_LEVEL", protectionLevel).apply();
                    }

                    // VpnService.prepare returns null when consent is already granted, so the
                    // REQUEST_VPN branch of onActivityResult is called directly; otherwise the
                    // system consent screen opens and its result arrives there.
                    Intent prepare = VpnService.prepare(this);
                    if (prepare == null) {
                        onActivityResult(REQUEST_VPN, RESULT_OK, null);
                    } else {
                        startActivityForResult(prepare, REQUEST_VPN);
                    }
                } else {
                    // Turning off stops the blocker, clears the stats notification, marks the
                    // database as no-protection in the background and stores the level as NO,
                    // which the on branch turns back into STANDARD when no last level is saved.
                    BlockerService.stop("switch off", this, BlockerService.class.getSimpleName() + " 1126");
                    NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    assert mNotifyMgr != null;
                    mNotifyMgr.cancel(NOTIFY_STATS_CUSTOM);
                    Thread thread = new Thread(() -> {
                        android.os.Process.setThreadPriority(10);
                        DatabaseHelper db = DatabaseHelper.getInstance(HomeScreenActivity.this);
                        db.setNoProtectionGlobal(false);
                    });
                    thread.start();
                    sharedPreferences.edit().putString("PROTECTION_LEVEL", "NO").apply();
                }
                break;

            case 1:
                // Unsubscribed devices cannot change sentinel: the drawer closes, the switch is
                // set back to the stored sentinelEnabled value and the trial-ended screen opens.
                if (Utils.isDeviceSubscribed()) {
                    onSentinelSwitchChanged(isChecked);
                } else {
                    if (mDrawerLayout != null) {
                        mDrawerLayout.closeDrawer(GravityCompat.START);
                    }
                    if (sharedPreferences.getBoolean("sentinelEnabled", false)) {
                        mSentinelSwitch.setChecked(true);
                    } else {
                        mSentinelSwitch.setChecked(false);
                    }
                    Intent trialIntentIntent = new Intent(HomeScreenActivity.this, TrialEndedActivity.class);
                    trialIntentIntent.putExtra("isTrialPeriodEnded", true);
                    startActivity(trialIntentIntent);
                }
                break;
        }
        // Whatever the switch, the drawer closes itself with animation 2500 ms later.
        mDrawerLayout.postDelayed(() -> mDrawerLayout.closeDrawer(GravityCompat.START, true), 2500);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start re-registers EventBus and the preference listener and restores both switches
        // from stored state, so a change made while the activity was stopped shows on return;
        // EventBus registration pairs with the unregister in onStop.
        EventBus.getDefault().register(this);
        registerComponentCallbacks(this);
        UltimatePrivacyApplication.getInstance().getSecurePreferences().registerOnSharedPreferenceChangeListener(this);
        handleDefaultSecuritySwitchControls();
        handleDefaultSentinelSwitchControls();
        mNavigationView.setNavigationItemSelectedListener(this);
    }

    private void handleDefaultSecuritySwitchControls() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SecuredSharedPreferences securedSharedPreferences = UltimatePrivacyApplication.getInstance().getSecurePreferences();
                // The listener is detached before the stored value is applied so the restore does
                // not run onCheckedChanged and start or stop the blocker; it is reattached once
                // the tint matches.
                mFirewallSwitch.setOnCheckedChangeListener(null);
                if (securedSharedPreferences.getBoolean("blockerEnabled", false)) {
                    mFirewallSwitch.setChecked(true);
                } else {
                    mFirewallSwitch.setChecked(false);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mFirewallSwitch.setThumbTintList(getResources().getColorStateList(R.color.white, null));
                    mFirewallSwitch.setTrackTintList(mFirewallSwitch.isChecked() ? getResources().getColorStateList(R.color.rmThemeColor, null) : getResources().getColorStateList(R.color.liveview_text_warm_grey, null));
                }
                mFirewallSwitch.setOnCheckedChangeListener(HomeScreenActivity.this);
            }
        });
    }

    private void handleDefaultSentinelSwitchControls() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SecuredSharedPreferences securedSharedPreferences = UltimatePrivacyApplication.getInstance().getSecurePreferences();
                // The task reports accessibility, draw-over-apps and usage-stats access. The
                // switch comes on and the sentinel service starts only when all three are granted
                // and sentinelEnabled is already true; otherwise the flag is cleared and the
                // service leaves the foreground, so a revoked permission turns sentinel off at the
                // next start.
                new AppSentryServiceStatusTask(getApplicationContext(), (isAccessibilityServiceEnabled, isDrawOverAppsEnabled, isUsageStatsServiceEnabled) -> {
                    mSentinelSwitch.setOnCheckedChangeListener(null);
                    if (isAccessibilityServiceEnabled && isDrawOverAppsEnabled && isUsageStatsServiceEnabled
                            && securedSharedPreferences.getBoolean("sentinelEnabled", false)) {
                        mSentinelSwitch.setChecked(true);
                        securedSharedPreferences.edit().putBoolean("sentinelEnabled", true).apply();
                        SentinelService.initSentinelService(HomeScreenActivity.this);
                    } else {
                        securedSharedPreferences.edit().putBoolean("sentinelEnabled", false).apply();
                        SentinelService.removeForeground(HomeScreenActivity.this, "HomeScreenActivity 1106");
                        mSentinelSwitch.setChecked(false);
                        securedSharedPreferences.edit().putBoolean("sentinelEnabled", false).apply();
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mSentinelSwitch.setThumbTintList(getResources().getColorStateList(R.color.white, null));
                        mSentinelSwitch.setTrackTintList(mSentinelSwitch.isChecked() ? getResources().getColorStateList(R.color.rmThemeColor, null) : getResources().getColorStateList(R.color.liveview_text_warm_grey, null));
                    }
                    mSentinelSwitch.setOnCheckedChangeListener(HomeScreenActivity.this);
                }).execute();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the preference listener that onStart adds; the update dialog is dismissed
        // and dropped only if it is showing.
        unregisterComponentCallbacks(this);
        UltimatePrivacyApplication.getInstance().getSecurePreferences().unregisterOnSharedPreferenceChangeListener(this);
        if (dialogDoze != null) {
            dialogDoze = null;
        }
        if (apkUpdateConfirmDialog != null && apkUpdateConfirmDialog.isShowing()) {
            apkUpdateConfirmDialog.dismiss();
            apkUpdateConfirmDialog = null;
        }
    }

    /**
     * Reached only for subscribed devices. Turning on stores true first, then checks the same
     * three permissions as handleDefaultSentinelSwitchControls, with draw-over-apps counted as
     * granted below API 23. If any is missing, the service leaves the foreground and the
     * permission setup screen opens, leaving sentinelEnabled true so the next onStart check
     * settles it.
     */
    public void onSentinelSwitchChanged(boolean isChecked) {
        SecuredSharedPreferences securedSharedPreferences = UltimatePrivacyApplication.getInstance().getSecurePreferences();
        applySelectorColorToSentinelSwitch();
        securedSharedPreferences.edit().putBoolean("sentinelEnabled", isChecked).apply();
        if (isChecked) {
            boolean isAccessibilityServiceEnabled = AppSentrySystemHelper.isAccessibilitySettingsOn(this);
            boolean isDrawOverAppsEnabled = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this);
            boolean isUsageStatsServiceEnabled = SentinelHelper.isCheckForegroundUsingUsageStatsEnabled(this);
            if (!isAccessibilityServiceEnabled || !isDrawOverAppsEnabled || !isUsageStatsServiceEnabled) {
                mSentinelSwitch.setOnCheckedChangeListener(null);
                SentinelService.removeForeground(this, "HomeScreenActivity 1106");
                Intent intent = new Intent(getApplicationContext(), AppSentryHomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
                mSentinelSwitch.setOnCheckedChangeListener(this);
            } else {
                SentinelService.initSentinelService(HomeScreenActivity.this);
            }
            // The dashboard's progress bar is hidden only while the fragment is attached, avoiding
            // calls into a detached fragment.
            if (dashboardFragment != null && dashboardFragment.isAdded()) {
                dashboardFragment.hideProgressBar();
            }
        } else {
            securedSharedPreferences.edit().putBoolean("sentinelEnabled", isChecked).apply();
            if (dashboardFragment != null && dashboardFragment.isAdded()) {
                dashboardFragment.hideProgressBar();
            }
            // Turning off stores false and force-stops the sentinel service; the string is a
            // caller label for the service helper.
            SentinelService.forceStopSentinelService(HomeScreenActivity.this, "HomeScreenActivity 1122");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Events posted while the activity is stopped are not delivered here, since registration
        // lasts only from onStart to this call.
        EventBus.getDefault().unregister(this);
        unregisterComponentCallbacks(this);
    }

    // This method will listen to Service to UI interaction events
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(ServiceToFragmentEvent event) {
        SecuredSharedPreferences securedSharedPreferences = UltimatePrivacyApplication.getInstance().getSecurePreferences();
        if ("rebootrequiredforvpn".equals(event.message) && rebootHintOccurred) {
            rebootHintOccurred = false;
            mFirewallSwitch.setChecked(false);
            showRebootDeviceDialog();
            securedSharedPreferences.edit().putBoolean("blockerEnabled", false).apply();
            securedSharedPreferences.edit().putBoolean("FIRST_LAUNCH", false).apply();
        } else if ("checkTrialExpiredShowPopUp".equals(event.message)) {
            // Trial checks are delegated so the once-only ACTIVATION_EXPIRED logic stays in one
            // place.
            checkTrialExpiredToShowPopup(securedSharedPreferences);
        }
    }

    private void showRebootDeviceDialog() {
        // The dialog is shown before its content view is set, then filled from the
        // onboarding-completed layout with the reboot texts; it cannot be cancelled by back or an
        // outside touch, only by the proceed button, which also rearms rebootHintOccurred.
        final AlertDialog dialog = new AlertDialog.Builder(HomeScreenActivity.this, R.style.MyAlertDialogStyle).show();
        dialog.setContentView(R.layout.dialog_onboarding_completed);
        dialog.setCancelable(false);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        Button btnProceed = dialog.findViewById(R.id.button_proceed);
        TextView pageHeading = dialog.findViewById(R.id.text_onBoardingCompletePageTitle);
        TextView pageContent = dialog.findViewById(R.id.text_onBoardingCompleteDesc);
        Typeface rubik_medium = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_medium);
        Typeface rubik_light = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_light);
        Objects.requireNonNull(pageHeading).setTypeface(rubik_medium);
        Objects.requireNonNull(pageContent).setTypeface(rubik_light);
        Objects.requireNonNull(btnProceed).setTypeface(rubik_medium);
        btnProceed.setText(getString(R.string.home_screen_text_ok));
        pageHeading.setText(getResources().getString(R.string.reboot_dialog_title));
        pageContent.setText(getResources().getString(R.string.ng_msg_vpn_reboot_hint));
        btnProceed.setOnClickListener(view -> {
            rebootHintOccurred = true;
            dialog.dismiss();
        });
    }

    /**
     * Acts once per unsubscribed device: ACTIVATION_EXPIRED is set on the first call whatever the
     * phase, so later calls do nothing. The expired screen opens, and sentinel is turned off, only
     * when the phase is freemium and the trial status is EXPIRED, both compared ignoring case.
     */
    private void checkTrialExpiredToShowPopup(SecuredSharedPreferences securedSharedPreferences) {
        if (!Utils.isDeviceSubscribed()) {
            String mDevicePhase = securedSharedPreferences.getString("devicePhase", "");
            String mTrailStatus = securedSharedPreferences.getString("trialStatus", "");
            boolean isTrailExpired = securedSharedPreferences.getBoolean("ACTIVATION_EXPIRED", false);
            if (!isTrailExpired) {
                securedSharedPreferences.edit().putBoolean("ACTIVATION_EXPIRED", true).apply();
                if (DevicePhase.FREEMIUM.getKey().equalsIgnoreCase(mDevicePhase) && TrialStatus.EXPIRED.name().equalsIgnoreCase(mTrailStatus)) {
                    startActivity(new Intent(getApplicationContext(), TrialExpiredActivity.class));
                    if (securedSharedPreferences.getBoolean("sentinelEnabled", false)) {
                        securedSharedPreferences.edit().putBoolean("sentinelEnabled", false).apply();
                        mSentinelSwitch.setChecked(false);
                    }
                }
            }
        }
    }

    /**
     * Sends a plain-text share aimed at one package, with the app's store link appended to the
     * share text; if that package has no matching activity the exception is printed and nothing
     * else happens.
     */
    private void shareRedmorphWithPackage(String packageName) {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.setPackage(packageName);
            String shareBody = getResources().getString(R.string.share_app_text) + "\n" + "https://play.google.com/store/apps/details?id=com.quavitec.intelligent.privacy.quantum.flare";
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            startActivity(shareIntent);
        } catch (android.content.ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item is consumed without any action; every other item goes to the default
        // handling.
        if (item.getItemId() == R.id.menu_action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Static so it can be passed as a method reference; posts PageInfo for the visible fragment to
     * react to and returns false, so the menu's normal item handling still runs.
     */
    public static boolean onPageInfoMenuItemClick(MenuItem it) {
        EventBus eventBus = EventBus.getDefault();
        AdapterToFragmentEvent event = new AdapterToFragmentEvent("PageInfo");
        eventBus.post(event);
        return false;
    }

    /**
     * Builds the overflow menu in code: page info, a share submenu with one item per allowed
     * sharing app, and a language item. Every icon goes through scaleDrawable so all come out the
     * same size.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem infoItem = menu.add(getString(R.string.option_menu_title_page_info));
        Drawable infoIcon = getResources().getDrawable(R.drawable.ic_page_info, null);
        applyFontToMenuItem(infoItem);
        infoItem.setIcon(scaleDrawable(infoIcon));
        infoItem.setOnMenuItemClickListener(HomeScreenActivity::onPageInfoMenuItemClick);
        SubMenu shareSubMenu = menu.addSubMenu(getString(R.string.option_menu_title_share_via));
        Drawable shareIcon = getResources().getDrawable(R.drawable.baseline_share_white_24, null);
        applyFontToMenuItem(shareSubMenu.getItem());
        Drawable scaledDrawable = scaleDrawable(shareIcon);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scaledDrawable.setColorFilter(getResources().getColor(R.color.no_protection_color, null), PorterDuff.Mode.SRC_IN);
        }
        shareSubMenu.setIcon(scaledDrawable);

        // The list is built each time the menu is created and held final so the item listeners can
        // read it later.
        final List<ActivityInfo> appsList = getAppsWithShareFunctionality();
        int size = appsList.size();
        for (int indexOfApp = 0; indexOfApp < size; indexOfApp++) {
            String appPackageName = (appsList.get(indexOfApp)).packageName;
            String appName = RedmorphUtils.getAppName((appsList.get(indexOfApp)).packageName, getApplicationContext());
            Drawable iconDrawable = null;
            // A package that cannot be found keeps a null icon; its item is still added with its
            // text.
            try {
                iconDrawable = scaleDrawable(getApplicationContext().getPackageManager().getApplicationIcon(appPackageName));
            } catch (PackageManager.NameNotFoundException ex) {
                ex.printStackTrace();
            }
            // Id and order both equal the list index, so items appear in list order and the click
            // handler maps an id straight back to its package; the id < size check guards that
            // lookup.
            MenuItem colorSetOneItem1 = shareSubMenu.add(0, indexOfApp, indexOfApp, getString(R.string.option_menu_title_share_on) + " " + appName);
            colorSetOneItem1.setIcon(iconDrawable);
            applyFontToMenuItem(colorSetOneItem1);
            colorSetOneItem1.setOnMenuItemClickListener(item -> {
                if (item.getItemId() < size) {
                    shareRedmorphWithPackage((appsList.get(item.getItemId())).packageName);
                }
                return false;
            });
        }

        MenuItem languageItem = menu.add(getString(R.string.option_menu_title_language));
        Drawable languageIcon = getResources().getDrawable(R.drawable.baseline_language_white_24, null);
        applyFontToMenuItem(languageItem);
        Drawable scaledDrawable1 = scaleDrawable(languageIcon);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scaledDrawable1.setColorFilter(getResources().getColor(R.color.no_protection_color, null), PorterDuff.Mode.SRC_IN);
        }
        languageItem.setIcon(scaledDrawable1);
        languageItem.setOnMenuItemClickListener(item -> {
            // Opens the system language settings by explicit component name inside the settings
            // package.
            Intent languageIntentSettings = new Intent(Intent.ACTION_MAIN).setClassName("com.android.settings", "com.android.settings.LanguageSettings");
            startActivity(languageIntentSettings);
            return false;
        });


        // Force icons to show in the overflow menu
        String menuClassString = menu.getClass().getSimpleName();
        // The support-library MenuBuilder hides icons in the overflow by default, so its
        // non-public setOptionalIconsVisible is called by reflection, matched by simple class
        // name; any failure only prints a stack trace and the icons stay hidden.
        if (menuClassString.equals("MenuBuilder")) {
            try {
                Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
                m.setAccessible(true);
                m.invoke(menu, true);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * Converts any drawable to a bitmap and rescales it with filtering to 70 by 70 pixels
     * regardless of screen density, so icons from different apps come out one size.
     */
    private Drawable scaleDrawable(Drawable icon) {
        Bitmap bitmap = RoundedDrawable.drawableToBitmap(icon);
        return new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 70, 70, true));
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        SecuredSharedPreferences securedSharedPreferences = UltimatePrivacyApplication.getInstance().getSecurePreferences();
        if (item.getItemId() == R.id.menu_nav_settings) {
            startActivity(new Intent(getApplicationContext(), FreemiumMySettingsActivity.class));
            overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
        } else if (item.getItemId() == R.id.menu_nav_antiMalware) {
            // Subscribed devices with all three sentinel permissions go to the sentinel screen if
            // sentinel is enabled, or get a dialog offering to enable it; missing permissions lead
            // to the setup screen. Unsubscribed devices see the trial-ended screen.
            if (Utils.isDeviceSubscribed()) {
                new AppSentryServiceStatusTask(HomeScreenActivity.this, (isAccessibilityServiceEnabled, isDrawOverAppsEnabled, isUsageStatsServiceEnabled) -> {
                    if (isAccessibilityServiceEnabled && isDrawOverAppsEnabled && isUsageStatsServiceEnabled) {
                        if (securedSharedPreferences.getBoolean("sentinelEnabled", false)) {
                            startActivity(new Intent(HomeScreenActivity.this, AppSentryTerrainActivity.class));
                            overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
                        } else {
                            RMHelper.showDialogToEnableSentinel(getApplicationContext(), this);
                        }
                    } else {
                        startActivity(new Intent(HomeScreenActivity.this, AppSentryHomeActivity.class));
                        overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
                    }
                }).execute();
            } else {
                Intent trialIntentIntent = new Intent(HomeScreenActivity.this, TrialEndedActivity.class);
                trialIntentIntent.putExtra("isTrialPeriodEnded", true);
                startActivity(trialIntentIntent);
            }
        } else if (item.getItemId() == R.id.menu_nav_scan_now) {
            if (Utils.isDeviceSubscribed()) {
                startActivity(new Intent(getApplicationContext(), ReScanDeviceActivity.class));
            } else {
                Intent trialIntentIntent = new Intent(HomeScreenActivity.this, TrialEndedActivity.class);
                trialIntentIntent.putExtra("isTrialPeriodEnded", true);
                startActivity(trialIntentIntent);
            }

        } else if (item.getItemId() == R.id.menu_nav_reload) {
            item.setChecked(false);
            // A confirmation dialog gates the reset; cancel only closes the drawers.
            new AlertDialog.Builder(HomeScreenActivity.this)
                    .setTitle(getResources().getText(R.string.reset_data_alert_text))
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.ok, (dialog, id) -> {
                        // The reset runs on a background thread: it clears stored access data,
                        // ends with clearCacheIsCompleted set to true, drops any
                        // CUSTOM_URL_AVAILABLE flag and reloads the blocker so the cleared state
                        // takes effect. The drawers close immediately, before the thread finishes.
                        Thread thread = new Thread(() -> {
                            android.os.Process.setThreadPriority(10);
                            DatabaseHelper db = DatabaseHelper.getInstance(HomeScreenActivity.this);
                            db.clearAccess(false);
                            securedSharedPreferences.edit().remove("clearCacheIsCompleted").apply();
                            securedSharedPreferences.edit().putBoolean("clearCacheIsCompleted", true).apply();
                            if (securedSharedPreferences.contains("CUSTOM_URL_AVAILABLE")) {
                                securedSharedPreferences.edit().remove("CUSTOM_URL_AVAILABLE").apply();
                            }
                            BlockerService.reload("clear cache", HomeScreenActivity.this, HomeScreenActivity.class.getSimpleName() + " 1264");
                        });
                        thread.start();
                        if (mDrawerLayout != null) {
                            mDrawerLayout.closeDrawers();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, (dialog, id) -> {
                        if (mDrawerLayout != null) {
                            mDrawerLayout.closeDrawers();
                        }
                    })
                    .create()
                    .show();
        } else if (item.getItemId() == R.id.menu_nav_contact_us) {
            item.setChecked(false);
            // Hands off to the support email helper with the home-screen subject line.
            RMHelper.sendSupportEmail(HomeScreenActivity.this, getString(R.string.mail_subject_text_homescreen));
            overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
        } else if (item.getItemId() == R.id.menu_nav_terms_conditions) {
            item.setChecked(false);
            if (mDrawerLayout != null) {
                mDrawerLayout.closeDrawers();
            }
            // The terms and privacy items open the same web page in a browser.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/product#terms-privacy"));
            startActivity(browserIntent);
            overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
        } else if (item.getItemId() == R.id.menu_nav_privacy_policy) {
            item.setChecked(false);
            if (mDrawerLayout != null) {
                mDrawerLayout.closeDrawers();
            }
            Uri webpage = Uri.parse("https://vendor.example/product#terms-privacy");
            Intent myIntent = new Intent(Intent.ACTION_VIEW, webpage);
            startActivity(myIntent);
            overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
        } else if (item.getItemId() == R.id.menu_nav_help) {
            item.setChecked(false);
            if (mDrawerLayout != null) {
                mDrawerLayout.closeDrawers();
            }
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/product/#explained"));
            startActivity(browserIntent);
            overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
        } else if (item.getItemId() == R.id.menu_nav_about_app) {
            item.setChecked(false);
            if (mDrawerLayout != null) {
                mDrawerLayout.closeDrawers();
            }
            startActivity(new Intent(getApplicationContext(), AboutAppActivity.class));
            overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
        }
        // Runs after every branch, including those that already closed the drawers; returning
        // false leaves no drawer item marked as selected.
        mDrawerLayout.closeDrawer(GravityCompat.START);
        return false;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String name) {
        SecuredSharedPreferences securedSharedPreferences = UltimatePrivacyApplication.getInstance().getSecurePreferences();
        if ("whitelist_wifi".equals(name) ||
                "screen_wifi".equals(name) ||
                "whitelist_other".equals(name) ||
                "screen_other".equals(name) ||
                "whitelist_roaming".equals(name) ||
                "show_user".equals(name) ||
                "show_system".equals(name) ||
                "show_nointernet".equals(name) ||
                "show_disabled".equals(name) ||
                "sort".equals(name) ||
                "imported".equals(name)) {

            // Seek immediate network changes
            if ("whitelist_wifi".equals(name)) {
                BlockerService.reload("changed whitelist_wifi", this, HomeScreenActivity.class.getSimpleName() + " 1065");
            } else if ("screen_wifi".equals(name)) {
                BlockerService.reload("changed screen_wifi", this, HomeScreenActivity.class.getSimpleName() + " 1067");
            } else if ("whitelist_other".equals(name)) {
                BlockerService.reload("changed whitelist_other", this, HomeScreenActivity.class.getSimpleName() + " 1069");
            } else if ("screen_other".equals(name)) {
                BlockerService.reload("changed screen_other", this, HomeScreenActivity.class.getSimpleName() + " 1071");
            }
        } else if ("blockerEnabled".equalsIgnoreCase(name)) {
            // Syncs the firewall switch to a blockerEnabled value written elsewhere, such as by
            // onActivityResult or the reboot handler; the listener is detached so the sync does
            // not start or stop the blocker, and the comparison skips all work when switch and
            // preference already agree.
            boolean blockerToggleState = securedSharedPreferences.getBoolean("blockerEnabled", false);
            if (mFirewallSwitch.isChecked() != blockerToggleState) {
                mFirewallSwitch.setOnCheckedChangeListener(null);
                mFirewallSwitch.setChecked(blockerToggleState);
                applySelectorColorToSecuritySwitch();
                mFirewallSwitch.setOnCheckedChangeListener(HomeScreenActivity.this);
            }
        } else if ("sentinelEnabled".equalsIgnoreCase(name)) {
            // Only true is mirrored onto the sentinel switch, with its listener attached; a false
            // value leaves the switch as it is.
            if (securedSharedPreferences.getBoolean("sentinelEnabled", false)) {
                mSentinelSwitch.setChecked(true);
            }
        }
    }

    /**
     * Takes the current and total sizes in that order, and both must be integer types for %d.
     */
    static final String MY_PROGRESS = "Downloaded (%d/%d) MB ";

    /**
     * Broadcasts are ignored once the activity is finishing so a closing screen's views are not
     * updated. At 100 the bar is described as done and hidden 1.5 seconds later, when the main
     * content is shown again; below 100 the description reads, for example, Downloaded (12/40) MB.
     */
    public final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (HomeScreenActivity.this.isFinishing()) {
                return;
            }
            if (MESSAGE_PROGRESS.equals(intent.getAction())) {
                ApkDownloadProgress downloadProgress = intent.getParcelableExtra("download");
                updatingAppProgressBar.setProgress(downloadProgress.getProgress());
                if (downloadProgress.getProgress() == 100) {
                    updatingAppProgressBar.setContentDescription(getString(R.string.apk_update_done));
                    new Handler().postDelayed(() -> {
                        updatingAppProgressBar.hide();
                        mRlcontentHomeScreen.setVisibility(View.VISIBLE);
                    }, 1500);

                } else {
                    updatingAppProgressBar.setContentDescription(String.format(Locale.getDefault(), MY_PROGRESS, downloadProgress.getCurrentFileSize(), downloadProgress.getTotalFileSize()));
                }

            }
        }
    };

    /**
     * Registers broadcastReceiver with the in-process LocalBroadcastManager for MESSAGE_PROGRESS
     * only.
     */
    private void registerReceiver() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MESSAGE_PROGRESS);
        broadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(ServiceToActivityEvent event) {
        if ("apkDownloadCompleted".equals(event.message)) {
            SecuredSharedPreferences securedSharedPreferences = UltimatePrivacyApplication.getInstance().getSecurePreferences();
            String filePath = event.filePath;
            if (null != filePath) {
                securedSharedPreferences.edit().remove("hideFABforThisVersion").apply();
                cancelAppUpdateNotification();
                // Open the downloaded APK with the system installer
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri apkURI;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    apkURI = FileProvider.getUriForFile(this, "com.quavitec.intelligent.privacy.quantum.flare.provider", new File(filePath));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } else {
                    apkURI = Uri.fromFile(new File(filePath));
                }
                intent.setDataAndType(apkURI, "application/vnd.android.package-archive");
                startActivity(intent);
            }
            if (null == filePath) {
                Toast.makeText(this, "Download interrupted. Please try again", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Cancels the update notification whose id is a numeric string resource, and a second
     * notification with a fixed id.
     */
    private void cancelAppUpdateNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String appUpdateNotificationId = getString(R.string.app_update_notification_id);
        int notificationId = Integer.valueOf(appUpdateNotificationId);
        manager.cancel(notificationId);
        manager.cancel(111001);
    }

    /**
     * Both helpers change visibility only when it differs from the wanted state and do nothing if
     * the layout is missing.
     */
    private void hideStatsLayout() {
        if (null != mStatsRelativeLayout && mStatsRelativeLayout.getVisibility() == View.VISIBLE) {
            mStatsRelativeLayout.setVisibility(View.GONE);
        }
    }

    private void showStatsLayout() {
        if (null != mStatsRelativeLayout && mStatsRelativeLayout.getVisibility() != View.VISIBLE) {
            mStatsRelativeLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Queries every activity that accepts a plain-text send, keeps those whose package is in the
     * allowed list and keeps only the first activity per package, so each app appears once in the
     * package manager's order. Returns an empty list when nothing matches.
     */
    private List<ActivityInfo> getAppsWithShareFunctionality() {
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.quavitec.intelligent.privacy.quantum.flare");
        List<ActivityInfo> appsList = new ArrayList<>();
        List<String> listOfAllowedPackages = Arrays.asList(FirewallConstants.PACKAGES_ALLOWED_TO_SHARE_YETI);
        for (ResolveInfo resolveInfo : getPackageManager().queryIntentActivities(shareIntent, 0)) {
            if (null != resolveInfo) {
                if (listOfAllowedPackages.contains((resolveInfo.activityInfo).packageName)) {
                    boolean alreadyPresent = false;
                    for (ActivityInfo info : appsList) {
                        if (info.packageName != null && info.packageName.equals((resolveInfo.activityInfo).packageName)) {
                            alreadyPresent = true;
                            break;
                        }
                    }
                    if (!alreadyPresent) {
                        appsList.add(resolveInfo.activityInfo);
                    }
                }
            }
        }
        return appsList;
    }

    /**
     * Bridges pager selection to the fragments: toggles the stats header and calls
     * onResumeFragment on the chosen page's fragment, which must implement FragmentLifeCycle or
     * the cast throws.
     */
    public class PageChangeListener implements ViewPager.OnPageChangeListener {
        public final HomeScreenPagerAdapter homeScreenPagerAdapter;

        public PageChangeListener(HomeScreenPagerAdapter adapter) {
            this.homeScreenPagerAdapter = adapter;
        }

        @Override
        public void onPageScrolled(int i, float v, int i1) {
        }

        @Override
        public void onPageSelected(int i) {
            RedmorphUtils.hideKeyboard(HomeScreenActivity.this);
            // Position 0 shows the stats layout, 1 and 2 hide it, and any other position leaves it
            // unchanged.
            switch (i) {

                case 0:
                    showStatsLayout();
                    break;

                case 1:
                    hideStatsLayout();
                    break;

                case 2:
                    hideStatsLayout();
                    break;

            }
            FragmentLifeCycle fragment = (FragmentLifeCycle) this.homeScreenPagerAdapter.getItem(i);
            fragment.onResumeFragment();
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    }

    /**
     * Holds fragments and titles in two parallel lists filled by addFragment, so index i of each
     * belongs together; FragmentPagerAdapter keeps every fragment it has created in the
     * FragmentManager and only tears down views.
     */
    public class HomeScreenPagerAdapter extends FragmentPagerAdapter {

        public final ArrayList<Fragment> homeScreenFragments = new ArrayList<>();
        public final ArrayList<String> homeScreenFragmentsTitles = new ArrayList<>();

        public HomeScreenPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return homeScreenFragments.size();
        }

        @NonNull
        @Override
        public Fragment getItem(int index) {
            // Returns the stored instance; FragmentPagerAdapter calls this only when it has no
            // fragment for the position yet, while PageChangeListener calls it on every selection.
            return this.homeScreenFragments.get(index);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return homeScreenFragmentsTitles.get(position);
        }

        /**
         * Fragments and titles must be added together and in tab order, because getPageTitle and
         * setupWithViewPager read titles by position.
         */
        public void addFragment(Fragment fragment, String title) {
            this.homeScreenFragments.add(fragment);
            this.homeScreenFragmentsTitles.add(title);
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(ReleaseResourcesEvent event) {
        // Finishes this activity only for a ReleaseResourcesEvent whose message is
        // gotohometabtoreleaseuires; null events and other messages are ignored.
        if (event == null || !"gotohometabtoreleaseuires".equals(event.message)) {
            return;
        }
        finish();
    }
}
