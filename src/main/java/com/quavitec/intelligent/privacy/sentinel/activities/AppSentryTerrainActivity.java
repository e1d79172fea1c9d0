/*
 * Shows the App Sentry dashboard: a two-tab pager (control center and live events) above a stats
 * bar that counts overlay records by outcome. A Handler bound to the main looper does the
 * counting. Message 8 is queued from onStart and from two EventBus messages, and its handler runs
 * three queries on the OverlayControlCenter table and posts the totals to the three counter
 * TextViews. EventBus registration happens in onStart and is undone in onStop, where pending
 * refreshes are also dropped, so events and refreshes are handled only while the activity is
 * started. The menu opens settings or a confirm dialog that wipes stored sentry data and resets
 * one saved settings timestamp.
 */
package com.quavitec.intelligent.privacy.sentinel.activities;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.quavitec.intelligent.privacy.sentinel.R;
import com.quavitec.intelligent.privacy.sentinel.abstracts.FragmentLifeCycle;
import com.quavitec.intelligent.privacy.sentinel.enums.DevicePhase;
import com.quavitec.intelligent.privacy.sentinel.enums.Outcome;
import com.quavitec.intelligent.privacy.sentinel.events.ActivityToFragmentEvent;
import com.quavitec.intelligent.privacy.sentinel.events.AdapterToServiceEvent;
import com.quavitec.intelligent.privacy.sentinel.fragments.AppSentryLiveFragment;
import com.quavitec.intelligent.privacy.sentinel.fragments.AppSentryTerrainFragment;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppSentryDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.AppSentrySettings;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OverlayControlCenter;
import com.quavitec.intelligent.privacy.sentinel.services.SentinelService;
import com.quavitec.intelligent.privacy.sentinel.utils.SentinelDefinitions;
import com.quavitec.intelligent.privacy.sentinel.utils.appsentry.SentinelBootstrapUtils;
import com.quavitec.intelligent.privacy.sentinel.utils.appsentry.SentinelUtils;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.SecuredSharedPreferences;

import java.sql.SQLException;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AppSentryTerrainActivity extends AppCompatActivity {

    public static final String TAG = "AppSentry.Dashboard";

    public ViewPager mHomeScreenViewPager;
    public TabLayout mHomeScreenTabLayout;

    public LinearLayout mStatsRelativeLayout;

    public TextView tvQuarantinedCount;
    public TextView tvTrustedCount;
    public TextView tvIsolatedCount;

    public Typeface mRubikRegular;

    /**
     * Created in onCreate and used by onStart, onStop, the event callback and setViewState. It
     * runs on the main looper, so the database counts in handleMessage run on the UI thread.
     */
    public volatile StatsDataSyncHandler statsDataSyncHandler;

    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_sentry_manage_apps_parent);

        Toolbar toolbar = findViewById(R.id.toolbar);

        /* Set Toolbar Title */
        TextView toolbarTitle = new TextView(getApplicationContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        toolbarTitle.setLayoutParams(params);
        toolbarTitle.setText(getResources().getString(R.string.title_activity_app_sentry));
        toolbarTitle.setTextSize(18.0f);
        toolbarTitle.setTextColor(Color.parseColor("#FFFFFF"));
        Typeface rubikRegular = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular);
        toolbarTitle.setTypeface(rubikRegular);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(toolbarTitle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Assigned before any message can be handled; handleMessage also reloads it if it is null.
        helper = AppSentryDatabaseHelper.getHelper(getApplicationContext());
        Looper handlerThreadLooper = Looper.getMainLooper();
        // Bound to the main looper, so queued messages and posted runnables run one after another
        // on the UI thread, in the order they were sent.
        statsDataSyncHandler = new StatsDataSyncHandler(handlerThreadLooper);
        Context mContext = getApplicationContext();

        /**
         * Getting the tab views and the stats bar
         **/
        mHomeScreenViewPager = findViewById(R.id.viewPager_manageApps);
        mHomeScreenTabLayout = findViewById(R.id.tabLayout_manageApps);

        mStatsRelativeLayout = findViewById(R.id.linearLayout_root);
        tvQuarantinedCount = findViewById(R.id.text_quarantineText);
        tvTrustedCount = findViewById(R.id.text_trustedText);
        tvIsolatedCount = findViewById(R.id.text_IsolatedCount);
        mRubikRegular = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular);
        tvQuarantinedCount.setTypeface(mRubikRegular);
        tvTrustedCount.setTypeface(mRubikRegular);
        tvIsolatedCount.setTypeface(mRubikRegular);

        ImageView quarantineImage = findViewById(R.id.image_quarantine);
        ImageView trustImage = findViewById(R.id.image_trust);
        ImageView isolatedImage = findViewById(R.id.image_isolate);

        int currentApiVersion = Build.VERSION.SDK_INT;
        quarantineImage.setColorFilter(mContext.getResources().getColor(R.color.white, null));
        trustImage.setColorFilter(mContext.getResources().getColor(R.color.white, null));
        isolatedImage.setColorFilter(mContext.getResources().getColor(R.color.white, null));

        /* Home screen code */
        setUpHomeScreenViewPager();
    }

    /**
     * Adding custom view to tab
     */
    private void createTabsWithIcons() {

        // Both tabs inflate the same layout, but only its title TextView is kept: it gets the
        // font, the label and a top icon, and becomes the tab's custom view.
        @SuppressLint("InflateParams") View tabOne = LayoutInflater.from(this).inflate(R.layout.tab_home_screen, null);
        TextView tabOne_tv = tabOne.findViewById(R.id.view_tabTitle);
        tabOne_tv.setTypeface(mRubikRegular);
        tabOne_tv.setText(getResources().getString(R.string.sentry_control_center_tab));
        tabOne_tv.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_tab_sentinel_control, 0, 0);
        // getTabAt(0) and getTabAt(1) exist only after setupWithViewPager has built tabs from the
        // two adapter pages. This method must run after that call and must change if the page
        // count changes.
        mHomeScreenTabLayout.getTabAt(0).setCustomView(tabOne_tv);

        @SuppressLint("InflateParams") View tabTwo = LayoutInflater.from(this).inflate(R.layout.tab_home_screen, null);
        TextView tabTwo_tv = tabTwo.findViewById(R.id.view_tabTitle);
        tabTwo_tv.setTypeface(mRubikRegular);
        tabTwo_tv.setText(getResources().getString(R.string.sentry_live_events));
        tabTwo_tv.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_tab_live_view, 0, 0);
        mHomeScreenTabLayout.getTabAt(1).setCustomView(tabTwo_tv);
    }

    public AppSentryDatabaseHelper helper;

    private void resetSentinelData(Context mContext){
        // Nothing is deleted until OK is pressed; cancel or dismissing the dialog leaves all data
        // as it was.
        new AlertDialog.Builder(this)
                .setTitle(getResources().getText(R.string.reset_sentry_data_confirm_text))
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The Handler is created inside the click callback on the main thread, so
                        // the wipe is deferred until the click returns but still runs on the UI
                        // thread.
                        Handler clearSentinelDataHandler = new Handler();
                        clearSentinelDataHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    SecuredSharedPreferences mSPref = SentinelDefinitions.getInstance().getSecurePreferences(AppSentryTerrainActivity.this);
                                    DeleteBuilder sentinelSuspiciousPackagesBuilder = AppSentryDatabaseHelper.getHelper(mContext).getSuspiciousAppDao().deleteBuilder();
                                    // The condition id greater than 0 matches every row with a
                                    // positive id, so the whole table is emptied in practice. The
                                    // same pattern is used for the two tables below.
                                    sentinelSuspiciousPackagesBuilder.where().gt("id", 0);
                                    int cnt = sentinelSuspiciousPackagesBuilder.delete();

                                    // Emptying this table also brings all three dashboard counters
                                    // to zero on their next refresh, since they count these rows.
                                    DeleteBuilder<OverlayControlCenter, Integer> sentinelApplicationDashboardBuilder = AppSentryDatabaseHelper.getHelper(mContext).getOverlayControlCenterDao().deleteBuilder();
                                    sentinelApplicationDashboardBuilder.where().gt("id", 0);
                                    int cnt1 = sentinelApplicationDashboardBuilder.delete();

                                    DeleteBuilder UILoopEventsDeleteBuilder = AppSentryDatabaseHelper.getHelper(mContext).getOffenderUILoopEventsDao().deleteBuilder();
                                    UILoopEventsDeleteBuilder.where().gt("id", 0);
                                    int cnt2 = UILoopEventsDeleteBuilder.delete();

                                    GsonBuilder gsonBuilder = new GsonBuilder();
                                    // Only @Expose fields are read and written, so fields without
                                    // it are left out of the rewritten settings JSON.
                                    gsonBuilder.excludeFieldsWithoutExposeAnnotation();
                                    Gson gson = gsonBuilder.create();
                                    String sentry_settings = mSPref.getString("settings", "");
                                    AppSentrySettings sentinelSettings = new AppSentrySettings();
                                    // A blank stored value keeps the default-constructed settings.
                                    // Otherwise the JSON is parsed, and Gson can return null (for
                                    // example for the literal null), which is why the next check
                                    // exists.
                                    if (sentry_settings.trim().length() > 0) {
                                        sentinelSettings = gson.fromJson(sentry_settings, AppSentrySettings.class);
                                    }
                                    if (sentinelSettings != null) {
                                        // Zeroing the suspected-app update timestamp, then saving
                                        // with apply(), which commits the write asynchronously.
                                        sentinelSettings.setSuspectedAppUpdateTimestamp(0L);
                                        String updatedSettings = gson.toJson(sentinelSettings);
                                        mSPref.edit().putString("settings", updatedSettings).apply();
                                    }

                                    // Lets subscribers clear the live view once the event tables
                                    // are emptied.
                                    ActivityToFragmentEvent event = new ActivityToFragmentEvent("ResetSentinelLiveView", 0);
                                    EventBus.getDefault().post(event);

                                    // These two steps run only if all three deletes finished
                                    // without an SQLException.
                                    SentinelService.removeForeground(mContext,"AppSentryTerrainActivity 291");
                                    SentinelBootstrapUtils.downloadSentinelAppDefinitions(getApplicationContext());
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                                // Placed outside the try, so resetOverlayStates is posted even
                                // when a delete failed.
                                AdapterToServiceEvent eventToService = new AdapterToServiceEvent("resetOverlayStates", "");
                                EventBus.getDefault().post(eventToService);
                            }
                        });
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Do nothing on cancel
                    }
                })
                .create()
                .show();
    }

    /**
     * Setting up viewPager for dashboard screen
     */
    private void setUpHomeScreenViewPager() {

        // The order of addFragment fixes the tab order: index 0 is the control center and 1 is the
        // live events, matching createTabsWithIcons.
        AppSentryTabsAdapter adapter = new AppSentryTabsAdapter(getSupportFragmentManager());
        adapter.addFragment(new AppSentryTerrainFragment(), getResources().getString(R.string.sentry_control_center_tab));
        adapter.addFragment(new AppSentryLiveFragment(), getResources().getString(R.string.sentry_live_events));
        mHomeScreenViewPager.setAdapter(adapter);
        PageChangeListener homeSelectedListener = new PageChangeListener(adapter);
        // Called by hand for page 0 before the listener is attached. This way the first fragment
        // gets onResumeFragment and the stats bar is shown at startup without a swipe.
        homeSelectedListener.onPageSelected(0);
        // A limit of 3 is larger than the two pages, so both fragments stay attached while the
        // user switches tabs.
        mHomeScreenViewPager.setOffscreenPageLimit(3);

        mHomeScreenViewPager.addOnPageChangeListener(homeSelectedListener);

        // Tabs are created from the adapter here, and createTabsWithIcons depends on them
        // existing.
        mHomeScreenTabLayout.setupWithViewPager(mHomeScreenViewPager);
        createTabsWithIcons();
    }

    /**
     * Only refresh code 8 is handled; any other what value reaches no case and is ignored.
     */
    public final class StatsDataSyncHandler extends Handler {

        public StatsDataSyncHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Context mContext = getApplicationContext();
            switch (msg.what) {

                case 8:
                    if (helper == null) {
                        helper = AppSentryDatabaseHelper.getHelper(mContext);
                    }
                    try {
                        Dao<OverlayControlCenter, Integer> sentinelPerformanceStatisticsDao = helper.getOverlayControlCenterDao();

                        // Each count loads every matching row and takes the list size. For
                        // example, 2 QUARANTINED, 1 BLOCKED and 5 ALLOWED rows give 2, 1 and 5.
                        long quarantineCount = sentinelPerformanceStatisticsDao.queryBuilder()
                                .where()
                                .eq("outcome", Outcome.QUARANTINED).query().size();

                        long isolatedCount = sentinelPerformanceStatisticsDao.queryBuilder()
                                .where()
                                .eq("outcome", Outcome.BLOCKED).query().size();

                        long trustedCount = sentinelPerformanceStatisticsDao.queryBuilder()
                                .where()
                                .eq("outcome", Outcome.ALLOWED).query().size();

                        // The arguments go in the order quarantine, isolated, trusted, matching
                        // setViewState's parameters; BLOCKED rows feed the isolated counter.
                        setViewState(quarantineCount, isolatedCount, trustedCount);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    break;

            }
        }

        /**
         * Sends through the activity's handler field, which is the same instance it is called on.
         * Each call queues one more refresh, and each refresh reruns all three queries.
         */
        public void queue(int resIdToProcess) {
            statsDataSyncHandler.sendEmptyMessage(resIdToProcess);
        }
    }

    @SuppressLint("SetTextI18n")
    private void setViewState(final long quarantineCount, final long isolatedCount, final long trustedCount) {
        // Posted as a separate message on the same main-looper handler, so the text changes after
        // the current handleMessage returns.
        statsDataSyncHandler.post(new Runnable() {
            @Override
            public void run() {
                // Each label is the string resource, a space, then the count, for example the
                // quarantine label followed by " 2".
                tvQuarantinedCount.setText(getResources().getString(R.string.text_quarantine) + " " + quarantineCount);
                tvTrustedCount.setText(getResources().getString(R.string.text_trust) + " " + trustedCount);
                tvIsolatedCount.setText(getResources()
                        .getString(R.string.text_isolate) + " " + isolatedCount);
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Finishes the activity, then returns whatever the default up handling returns.
        finish();
        return super.onSupportNavigateUp();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_app_sentry_terrain, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The two menu ids are checked independently, and the method always returns the superclass
        // result.
        if (id == R.id.menu_action_settings) {
            startActivity(new Intent(this.getApplicationContext(), AppSentrySettingsActivity.class));
            // Applies the slide animations to the transition into the settings screen.
            overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
        }
        if (id == R.id.menu_action_reset) {
            resetSentinelData(this);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();


        Intent intent = getIntent();
        // Checked on every resume, but only when the intent that started the activity carries
        // paywall set to paywallCheckRequired.
        if (intent.hasExtra("paywall") && "paywallCheckRequired".equals(intent.getStringExtra("paywall"))){
            SecuredSharedPreferences prefs = SentinelDefinitions.getInstance().getSecurePreferences(this);

            String activeDevicePhase = prefs.getString("devicePhase", "");
            // Freemium mode holds when the stored devicePhase string equals the FREEMIUM key.
            boolean freemiumMode = DevicePhase.FREEMIUM.getKey().equals(activeDevicePhase);

            if (TextUtils.equals("Enabled", "Disabled")
                    && (prefs.getBoolean("isTrialPeriodActivated", false) || freemiumMode)){
                Intent trialEnded = new Intent();
                trialEnded.setComponent(new ComponentName(getPackageName(), "com.quavitec.privacy.activities.TrialEndedActivity"));
                trialEnded.putExtra("MandatePaymentMethod", "Required");
                // NEW_TASK with CLEAR_TOP is used because this Intent names its target by
                // class-name string; this activity then finishes itself.
                trialEnded.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(trialEnded);
                finish();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pairs with unregister in onStop. EventBus rejects a second registration of the same
        // subscriber, so the two calls must stay balanced.
        EventBus.getDefault().register(this);
        // Every start triggers a fresh count, so the labels reflect changes made while the
        // activity was stopped.
        statsDataSyncHandler.queue(8);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes only pending code-8 refreshes; label runnables already posted by setViewState
        // are not affected.
        if (statsDataSyncHandler.hasMessages(8)) {
            statsDataSyncHandler.removeMessages(8);
        }
        EventBus.getDefault().unregister(this);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(AdapterToServiceEvent fromAdapter) {
        // Both message strings trigger the same stats refresh. MAIN_ORDERED delivers them on the
        // main thread in the order they were posted.
        if ("csStopPrecludingOffenderProcesses".equals(fromAdapter.message)) {
            statsDataSyncHandler.queue(8);
        } else if ("updateSentinelStats".equals(fromAdapter.message)) {
            statsDataSyncHandler.queue(8);
        }
    }

    public class PageChangeListener implements ViewPager.OnPageChangeListener {
        public final AppSentryTabsAdapter appSentryTabsAdapter;

        public PageChangeListener(final AppSentryTabsAdapter tabsAdapter) {
            this.appSentryTabsAdapter = tabsAdapter;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            //Don't do anything on Scroll
        }

        @Override
        public void onPageSelected(int position) {
            // Hides the keyboard and brings back the stats bar if it is hidden, on every page
            // switch.
            SentinelUtils.hideKeyboard(AppSentryTerrainActivity.this);
            if (mStatsRelativeLayout != null) if (mStatsRelativeLayout.getVisibility() != View.VISIBLE) {
                showStatsLayout();
            }
            // getItem returns the instance stored in the adapter's list. Every page must implement
            // FragmentLifeCycle, or this cast throws.
            FragmentLifeCycle fragmentToShow = (FragmentLifeCycle) appSentryTabsAdapter.getItem(position);
            fragmentToShow.onResumeFragment();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            //Don't do anything on ScrollStateChanged
        }
    }

    private void showStatsLayout() {
        if (mStatsRelativeLayout != null)
            if (mStatsRelativeLayout.getVisibility() != View.VISIBLE) {
                mStatsRelativeLayout.setVisibility(View.VISIBLE);
            }
    }


    /**
     * Fragments and titles are kept in two parallel lists. addFragment appends to both, so index i
     * of each list describes the same page.
     */
    public class AppSentryTabsAdapter extends FragmentPagerAdapter {

        public final ArrayList<Fragment> homeScreenFragments = new ArrayList<>();
        public final ArrayList<String> homeScreenFragmentsTitles = new ArrayList<>();

        public AppSentryTabsAdapter(FragmentManager fm) {
            super(fm);
        }

        public void addFragment(Fragment fragment, String title) {
            homeScreenFragments.add(fragment);
            homeScreenFragmentsTitles.add(title);
        }

        @Override
        public int getCount() {
            // The page count comes from the fragment list alone, which relies on addFragment
            // keeping the two lists the same length.
            return this.homeScreenFragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return this.homeScreenFragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return this.homeScreenFragmentsTitles.get(position);
        }
    }
}
