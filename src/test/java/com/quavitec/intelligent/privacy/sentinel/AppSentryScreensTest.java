/*
 * Drives the App Sentry screens under Robolectric the way a user would. Activities are built
 * through open, which records each controller so tearDown can take them down afterwards.
 * SentinelHost supplies the device state (installed apps, grants, settings screens) and idles
 * loopers so that asynchronous work has landed before assertions run. seedTerrain writes three
 * control-center rules, one per outcome, plus one live event straight through the database
 * helper's DAOs; the terrain, live-detail and citizenship tests then read that data back through
 * the UI. setUp calls SentinelHost.start before each test, which nulls the database helper and
 * preference singletons so that state does not carry between tests.
 */
package com.quavitec.intelligent.privacy.sentinel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quavitec.intelligent.privacy.sentinel.activities.AppSentryCitizenshipActivity;
import com.quavitec.intelligent.privacy.sentinel.activities.AppSentryHomeActivity;
import com.quavitec.intelligent.privacy.sentinel.activities.AppSentrySettingsActivity;
import com.quavitec.intelligent.privacy.sentinel.activities.AppSentryTerrainActivity;
import com.quavitec.intelligent.privacy.sentinel.activities.SentryLiveViewElementActivity;
import com.quavitec.intelligent.privacy.sentinel.enums.AppSentryDetectionEngines;
import com.quavitec.intelligent.privacy.sentinel.enums.Outcome;
import com.quavitec.intelligent.privacy.sentinel.enums.UIEventType;
import com.quavitec.intelligent.privacy.sentinel.fragments.AppSentryLiveFragment;
import com.quavitec.intelligent.privacy.sentinel.fragments.AppSentryTerrainFragment;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppSentryDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OffenderUILoopEvents;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OverlayControlCenter;
import com.quavitec.intelligent.privacy.sentinel.services.SentinelService;
import com.quavitec.intelligent.privacy.sentinel.utils.SentinelDefinitions;
import com.quavitec.privacy.activities.HomeScreenActivity;
import com.quavitec.privacy.activities.TrialEndedActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The App Sentry screens, reached and used as the user does. */
@RunWith(RobolectricTestRunner.class)
public class AppSentryScreensTest {

    /**
     * Package names used both for the installs and for the seeded rows; SPY is also the offender
     * of the live event and BANK its target.
     */
    private static final String SPY = "com.example.sentinel.screenspy";
    private static final String BANK = "com.example.bank";
    private static final String KEYBOARD = "com.example.keyboard";

    /**
     * Set only by the citizenship test, which needs a created SentinelService to receive the
     * chosen outcome; it stays null otherwise, hence the check in tearDown.
     */
    private ServiceController<SentinelService> service;
    /**
     * Every activity controller built through open, kept so tearDown can take each one down after
     * the test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        SentinelHost.start();
    }

    @After
    public void tearDown() {
        // Runs the rest of the lifecycle in the order Android requires (pause before stop before
        // destroy) for each activity opened in the test.
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
    }

    /**
     * Builds the activity with the given intent and drives it through setup (create, start,
     * resume) before handing the controller back. Keeping the controller lets a test simulate
     * leaving and returning with pause().resume(). Tests pass null when the screen needs no
     * extras.
     */
    private <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller;
    }

    /**
     * Reads a TextView's current text by id; a cast or null failure here means the id is not a
     * TextView on that screen.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Takes the next queued started intent from the activity and names it. It returns null when
     * nothing was started, the action for an implicit intent (for example
     * Settings.ACTION_MANAGE_OVERLAY_PERMISSION), and otherwise the target class name. Each call
     * consumes one entry.
     */
    private static String nextStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent() == null ? next.getAction() : next.getComponent().getClassName();
    }

    /**
     * Clicks proceed on the most recently shown dialog, then idles the main looper so whatever the
     * click posted, such as starting the next screen, has happened before the caller asserts.
     */
    private static void proceedInDialog() {
        ShadowDialog.getLatestDialog().findViewById(R.id.button_proceed).performClick();
        SentinelHost.idle();
    }

    /** Three apps in the control center (one per outcome) and one live event. */
    private static void seedTerrain() throws Exception {
        // Only the keyboard is flagged as a system app; all three ask for the overlay and
        // usage-stats permissions.
        SentinelHost.install(BANK, "Bank", false, Manifest.permission.SYSTEM_ALERT_WINDOW, Manifest.permission.PACKAGE_USAGE_STATS);
        SentinelHost.install(SPY, "Screen Spy", false, Manifest.permission.SYSTEM_ALERT_WINDOW, Manifest.permission.PACKAGE_USAGE_STATS);
        SentinelHost.install(KEYBOARD, "Keyboard", true, Manifest.permission.SYSTEM_ALERT_WINDOW, Manifest.permission.PACKAGE_USAGE_STATS);
        AppSentryDatabaseHelper db = AppSentryDatabaseHelper.getHelper(SentinelHost.app());
        // One row per outcome, so each counter on the terrain screen starts at 1.
        String[][] rows = {{SPY, "Screen Spy", "QUARANTINED"}, {BANK, "Bank", "BLOCKED"}, {KEYBOARD, "Keyboard", "ALLOWED"}};
        for (String[] row : rows) {
            OverlayControlCenter rule = new OverlayControlCenter();
            rule.setPackageName(row[0]);
            rule.setApplicationName(row[1]);
            rule.setOverlayType(AppSentryDetectionEngines.SYSTEM_ALERT_WINDOW);
            rule.setOutcome(Outcome.valueOf(row[2]));
            // Seeded as created by system; the citizenship test later expects the updater to
            // become user.
            rule.setCreatedBy("system");
            rule.setCreatedDate(Calendar.getInstance().getTime());
            db.getOverlayControlCenterDao().create(rule);
        }
        // A single live event in which the spy acted on the bank's window and was quarantined,
        // giving the live tab exactly one item.
        OffenderUILoopEvents event = new OffenderUILoopEvents();
        event.setOffenderPackage(SPY);
        event.setTargetPackage(BANK);
        event.setEventType(UIEventType.TYPE_WINDOW_STATE_CHANGED);
        event.setEventStatus(Outcome.QUARANTINED);
        event.setTime(Calendar.getInstance().getTime());
        db.getOffenderUILoopEventsDao().create(event);
    }

    /**
     * The terrain screen's pager adapter; the tests cast tab 0 to the control-center list and tab
     * 1 to the live events.
     */
    private static AppSentryTerrainActivity.AppSentryTabsAdapter tabs(AppSentryTerrainActivity terrain) {
        return (AppSentryTerrainActivity.AppSentryTabsAdapter) terrain.mHomeScreenViewPager.getAdapter();
    }

    /**
     * With nothing set up beyond setUp, each of three entry points in the main app (the nav menu
     * item, the sentinel switch and the dashboard button) is expected to start TrialEndedActivity.
     */
    @Test
    public void waysInFromTheMainAppEndAtTrialEndedForAFreshUser() throws Exception {
        HomeScreenActivity home = open(HomeScreenActivity.class, null).get();
        SentinelHost.settle();
        // Drains the activities the home screen started while being created, so nextStarted below
        // sees only what the taps start; the loop body is empty because the condition itself
        // removes one entry per pass.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // drop what the home screen started on its own
        }

        home.mNavigationView.getMenu().performIdentifierAction(com.quavitec.privacy.R.id.menu_nav_antiMalware, 0);
        assertEquals(TrialEndedActivity.class.getName(), nextStarted(home));

        home.mSentinelSwitch.performClick();
        SentinelHost.idle();
        assertEquals(TrialEndedActivity.class.getName(), nextStarted(home));
        // The switch must also end up unchecked, not merely redirect the user.
        assertFalse(home.mSentinelSwitch.isChecked());

        home.dashboardFragment.mSentinelImageButton.performClick();
        assertEquals(TrialEndedActivity.class.getName(), nextStarted(home));
    }

    @Test
    public void homeActivatesTheSentinelOnceTheThreeGrantsAreGiven() throws Exception {
        ActivityController<AppSentryHomeActivity> controller =
                open(AppSentryHomeActivity.class, null);
        AppSentryHomeActivity home = controller.get();
        // Registers a settings activity for the overlay-permission intent carrying the app's
        // package, so the intent the grant button starts can resolve.
        SentinelHost.settingsScreen(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, true);
        // Nothing is granted yet, so the status reads disabled.
        assertEquals(home.getString(R.string.text_disabled), home.mSentinelStatusView.getText().toString());

        home.mGrantSystemAlertWindowBtn.performClick();
        proceedInDialog();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextStarted(home));

        // the user grants the three in the system settings and comes back
        SentinelHost.grantAll();
        // Pausing and resuming stands in for the user coming back from system settings; the screen
        // is expected to re-check the grants as it resumes.
        controller.pause().resume();
        assertEquals(home.getString(R.string.enabled_connection_entry), home.mSentinelStatusView.getText().toString());
        assertEquals(home.getString(R.string.permission_granted), home.mGrantUsageStatsBtn.getText().toString());
        // The default of false means this passes only if true was actually written.
        assertTrue(SentinelDefinitions.getInstance().getSecurePreferences(home).getBoolean("sentinelEnabled", false));
        // The next service start recorded on the application: the home screen is expected to send
        // OP_UPDATE_SETTINGS to SentinelService once all three grants are in.
        Intent started = shadowOf(home.getApplication()).getNextStartedService();
        assertEquals(SentinelService.class.getName(), started.getComponent().getClassName());
        assertEquals("OP_UPDATE_SETTINGS", started.getAction());
        assertEquals(home.getString(R.string.app_sentry_activated),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_onBoardingCompletePageTitle)).getText().toString());

        // Proceeding past the activation dialog opens the main home screen and finishes this one.
        proceedInDialog();
        assertEquals(HomeScreenActivity.class.getName(), nextStarted(home));
        assertTrue(home.isFinishing());
    }

    /**
     * Starts with every grant in place, then revokes only the overlay permission; the sentinel is
     * expected to turn off while the accessibility grant still offers revoking.
     */
    @Test
    public void settingsShowsTheGrantsAndSwitchesTheSentinelOffWhenOneIsRevoked() throws Exception {
        SentinelHost.grantAll();
        // AppSentryHomeActivity is opened as well, and its controller is kept for teardown like
        // the others.
        open(AppSentryHomeActivity.class, null);
        ActivityController<AppSentrySettingsActivity> controller = open(AppSentrySettingsActivity.class, null);
        AppSentrySettingsActivity settings = controller.get();
        // Button labels settle asynchronously. waitFor polls up to 500 times at 10 ms and does not
        // fail by itself, so the assertions that follow catch a timeout.
        SentinelHost.waitFor(() -> settings.mGrantUsageStatsBtn.getText().toString().equals(settings.getString(R.string.sentinel_revoke_access)));
        assertEquals(settings.getString(R.string.enabled_connection_entry), settings.mSentinelStatusView.getText().toString());
        assertEquals(settings.getString(R.string.sentinel_revoke_access), settings.mGrantSystemAlertWindowBtn.getText().toString());

        // While a grant is held its button offers revoking, and tapping it first shows a
        // confirmation dialog whose description is checked here.
        settings.mGrantSystemAlertWindowBtn.performClick();
        assertEquals(settings.getString(R.string.sentinel_revoke_permission_dialog),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_onBoardingCompleteDesc)).getText().toString());
        proceedInDialog();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextStarted(settings));

        // the user takes the overlay permission back and returns
        ShadowSettings.setCanDrawOverlays(false);
        // Same return from system settings as in the home test, now with the overlay permission
        // gone.
        controller.pause().resume();
        SentinelHost.waitFor(() -> settings.mGrantSystemAlertWindowBtn.getText().toString().equals(settings.getString(R.string.sentinel_grant_access)));
        assertEquals(settings.getString(R.string.text_disabled), settings.mSentinelStatusView.getText().toString());
        assertEquals(settings.getString(R.string.sentinel_revoke_access), settings.mGrantAccessibilityServiceBtn.getText().toString());
        // The default of true means this passes only if false was stored explicitly.
        assertFalse(SentinelDefinitions.getInstance().getSecurePreferences(settings).getBoolean("sentinelEnabled", true));
        assertTrue(SentinelService.serviceStopped);
    }

    @Test
    public void terrainCountsOutcomesListsSearchesAndResets() throws Exception {
        seedTerrain();
        AppSentryTerrainActivity terrain = open(AppSentryTerrainActivity.class, null).get();
        SentinelHost.idle();
        // Counters read as label, space, count; for example, the quarantine label followed by " 1"
        // for the one seeded quarantined app.
        assertEquals(terrain.getString(R.string.text_quarantine) + " 1", text(terrain, R.id.text_quarantineText));
        assertEquals(terrain.getString(R.string.text_trust) + " 1", text(terrain, R.id.text_trustedText));
        assertEquals(terrain.getString(R.string.text_isolate) + " 1", text(terrain, R.id.text_IsolatedCount));

        AppSentryTerrainFragment controlCenter = (AppSentryTerrainFragment) tabs(terrain).getItem(0);
        SentinelHost.waitFor(() -> controlCenter.mLoadingDots.getVisibility() == View.GONE);
        // All three seeded rules are listed, and Bank is at index 0 of the adapter's list.
        assertEquals(3, controlCenter.mAppSentryAdapter.getItemCount());
        assertEquals("Bank", controlCenter.mAppSentryAdapter.sentryRules.get(0).getApplicationName());
        // a refresh shows the loading dots while the list is read, which here waits for a write in progress
        SQLiteDatabase writing = AppSentryDatabaseHelper.getHelper(terrain).getWritableDatabase();
        // The open write transaction holds up the list read so the dots stay visible across the
        // idle below. endTransaction then releases it without marking success, which is harmless
        // because nothing was written inside it.
        writing.beginTransaction();
        controlCenter.terrainHandler.queue(9);
        SentinelHost.idle();
        assertEquals(View.VISIBLE, controlCenter.mLoadingDots.getVisibility());
        writing.endTransaction();
        SentinelHost.waitFor(() -> controlCenter.mLoadingDots.getVisibility() == View.GONE);
        // Typing a query without submitting is enough to filter; the filter answers off the main
        // thread, hence the wait, and only the spy's rule remains.
        controlCenter.mSearchView.setQuery("spy", false);
        SentinelHost.waitFor(() -> controlCenter.mAppSentryAdapter.getItemCount() == 1);
        assertEquals(SPY, controlCenter.mAppSentryAdapter.sentryRules.get(0).getPackageName());

        AppSentryLiveFragment live = (AppSentryLiveFragment) tabs(terrain).getItem(1);
        // The seeded event is the only live item, so the empty message is hidden.
        assertEquals(1, live.mAppSentryLiveAdapter.getItemCount());
        assertEquals(View.GONE, live.mEmptyTextView.getVisibility());

        // Reset first asks for confirmation, and the positive button is what triggers clearing;
        // settle then gives the deletion time to finish before the counts are read.
        shadowOf(terrain).clickMenuItem(R.id.menu_action_reset);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SentinelHost.settle();
        AppSentryDatabaseHelper db = AppSentryDatabaseHelper.getHelper(terrain);
        assertEquals(0, db.getOverlayControlCenterDao().countOf());
        // The suspicious-app table was never seeded but must be empty after a reset as well.
        assertEquals(0, db.getSuspiciousAppDao().countOf());
        assertEquals(0, db.getOffenderUILoopEventsDao().countOf());
        // The live tab must show its empty message once the events are gone.
        assertEquals(View.VISIBLE, live.mEmptyTextView.getVisibility());

        shadowOf(terrain).clickMenuItem(R.id.menu_action_settings);
        assertEquals(AppSentrySettingsActivity.class.getName(), nextStarted(terrain));
    }

    @Test
    public void liveEventOpensItsDetail() throws Exception {
        seedTerrain();
        AppSentryTerrainActivity terrain = open(AppSentryTerrainActivity.class, null).get();
        SentinelHost.idle();
        AppSentryLiveFragment live = (AppSentryLiveFragment) tabs(terrain).getItem(1);
        // Row 0 is the one seeded event; the started intent is passed unchanged to open, so the
        // detail screen receives whatever the list put into it.
        live.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent detail = shadowOf(terrain).getNextStartedActivity();
        assertEquals(SentryLiveViewElementActivity.class.getName(), detail.getComponent().getClassName());

        SentryLiveViewElementActivity page = open(SentryLiveViewElementActivity.class, detail).get();
        // The page shows the apps' labels rather than package names, and the outcome in the enum's
        // string form.
        assertEquals("Screen Spy", text(page, R.id.text_offenderAppName));
        assertEquals("Bank", text(page, R.id.text_targetAppName));
        assertEquals(Outcome.QUARANTINED.toString(), text(page, R.id.text_outcomeValue));
        page.findViewById(R.id.imageView_close).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void citizenshipStoresTheChosenOutcomeAndTellsTheService() throws Exception {
        seedTerrain();
        // App Sentry is switched on and its accessibility service runs
        SentinelDefinitions.getInstance().getSecurePreferences(SentinelHost.app()).edit().putBoolean("sentinelEnabled", true).apply();
        // The service must exist before the choice is made because the test then waits on its
        // allowOffender field; creating it is enough and no start command is sent.
        service = Robolectric.buildService(SentinelService.class).create();
        AppSentryTerrainActivity terrain = open(AppSentryTerrainActivity.class, null).get();
        SentinelHost.idle();
        AppSentryTerrainFragment controlCenter = (AppSentryTerrainFragment) tabs(terrain).getItem(0);
        SentinelHost.waitFor(() -> controlCenter.mLoadingDots.getVisibility() == View.GONE);
        // Guards the position clicked next: the spy's rule sits at index 2, after Bank at 0 and
        // Keyboard at 1.
        assertEquals(SPY, controlCenter.mAppSentryAdapter.sentryRules.get(2).getPackageName());
        // The test clicks the status icon inside the row rather than the whole row to reach the
        // citizenship screen.
        controlCenter.recyclerView.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.image_appCitizenshipStatus).performClick();
        Intent next = shadowOf(terrain).getNextStartedActivity();
        assertEquals(AppSentryCitizenshipActivity.class.getName(), next.getComponent().getClassName());

        AppSentryCitizenshipActivity citizenship = open(AppSentryCitizenshipActivity.class, next).get();
        assertEquals("Screen Spy", text(citizenship, R.id.text_citizenAppName));
        // The stored outcome preselects its radio button, which is quarantine for the spy.
        assertTrue(((RadioButton) citizenship.findViewById(R.id.radio_quarantine)).isChecked());
        // Choosing trust is expected to save and close the screen directly, with no separate
        // confirm step.
        citizenship.findViewById(R.id.radio_trust).performClick();
        SentinelHost.idle();
        assertTrue(citizenship.isFinishing());
        OverlayControlCenter stored = AppSentryDatabaseHelper.getHelper(citizenship).getOverlayControlCenterDao().queryForEq("packageName", SPY).get(0);
        // Trust is stored as ALLOWED, and the updater becomes user instead of the seeded system.
        assertEquals(Outcome.ALLOWED, stored.getOutcome());
        assertEquals("user", stored.getUpdatedBy());
        // The service learns of the change asynchronously, so the test polls until its
        // allowOffender reference holds the spy's package.
        SentinelHost.waitFor(() -> SPY.equals(service.get().allowOffender.get()));
        assertEquals(SPY, service.get().allowOffender.get());
        // The terrain behind the closed screen recounts: Keyboard plus the newly trusted spy gives
        // 2.
        assertEquals(terrain.getString(R.string.text_trust) + " 2", text(terrain, R.id.text_trustedText));
    }
}
