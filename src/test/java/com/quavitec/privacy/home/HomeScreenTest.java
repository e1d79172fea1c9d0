/*
 * Robolectric tests that open the home screen activity and check what it builds and where its
 * controls lead. They cover the three tabs and the pager, the drawer and toolbar menus, the
 * protection and sentinel switches, the yesterday-summary launch action and the reset-data dialog.
 * Results are read from Robolectric's shadow state, meaning the activities and services it records
 * instead of starting them, and from the app's secured preferences and database. Each test is
 * wrapped by the helper's app start in setUp and closeAll in tearDown, so screens from one test do
 * not stay open into the next.
 */
package com.quavitec.privacy.home;

import static com.quavitec.privacy.home.HomeTestSupport.idle;
import static com.quavitec.privacy.home.HomeTestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.SecuredSharedPreferences;
import com.quavitec.privacy.R;
import com.quavitec.privacy.activities.CategorizedSummaryActivity;
import com.quavitec.privacy.activities.FreemiumMySettingsActivity;
import com.quavitec.privacy.activities.HomeScreenActivity;
import com.quavitec.privacy.activities.TrialEndedActivity;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.services.BlockerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.List;

/**
 * The tests drive the main looper themselves through idle() and idleUntil, so work the screen
 * posts has run before each assertion.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * Runs before every test, so no screen is opened before the helper's app start.
     */
    @Before
    public void setUp() {
        HomeTestSupport.initWorkManager();
    }

    @After
    public void tearDown() {
        // JUnit runs this after a failed assertion too, so a failing test still closes the screens
        // it opened.
        HomeTestSupport.closeAll();
    }

    /**
     * Used when the launch intent needs an action; the helper idles the main looper once after
     * opening, so work posted during creation has run on return.
     */
    private HomeScreenActivity open(Intent intent) {
        return HomeTestSupport.open(HomeScreenActivity.class, intent);
    }

    /**
     * Opens with a plain explicit intent for HomeScreenActivity that carries no action.
     */
    private HomeScreenActivity open() {
        return HomeTestSupport.open(HomeScreenActivity.class);
    }

    @Test
    public void opensWithTabsDrawerAndToolbarMenu() {
        HomeScreenActivity activity = open();

        TabLayout tabs = activity.findViewById(R.id.tabLayout_homeScreen);
        // Titles are compared as literal English strings, so the test depends on the default
        // resources being used.
        assertEquals(3, tabs.getTabCount());
        assertEquals("Dashboard", tabs.getTabAt(0).getText().toString());
        assertEquals("Security", tabs.getTabAt(1).getText().toString());
        assertEquals("Live View", tabs.getTabAt(2).getText().toString());
        ViewPager pager = activity.findViewById(R.id.viewPager_homeScreen);
        // The pager is moved instead of a tab being clicked, which checks that a page change
        // updates the selected tab; idle lets that change reach the tab layout.
        pager.setCurrentItem(2);
        idle();
        assertEquals(2, tabs.getSelectedTabPosition());

        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        assertEquals("Scan now", drawer.findItem(R.id.menu_nav_scan_now).getTitle().toString());
        // The security entry is found through its action view, which must contain a
        // switch_security widget.
        assertNotNull(drawer.findItem(R.id.menu_nav_securitySwitch).getActionView().findViewById(R.id.switch_security));

        // Titles are gathered into a list so a failure message prints every entry present; only
        // these two are required, and their order and count are not checked.
        Menu options = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < options.size(); i++) {
            titles.add(options.getItem(i).getTitle().toString());
        }
        assertTrue(titles.toString(), titles.contains("Page info"));
        assertTrue(titles.toString(), titles.contains("Language"));
    }

    @Test
    public void drawerOpensSettingsAndSendsFreeUserToTrialEnded() {
        HomeScreenActivity activity = open();
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();

        // performIdentifierAction runs the drawer item's handler as a tap would; 0 means no extra
        // flags.
        drawer.performIdentifierAction(R.id.menu_nav_settings, 0);
        // started() drains the recorded starts, so the next read sees only what the following
        // actions start.
        assertEquals(FreemiumMySettingsActivity.class.getName(), started(activity).get(0));

        // Both actions run before one idle; exactly two starts are expected, and both must be
        // TrialEndedActivity.
        drawer.performIdentifierAction(R.id.menu_nav_scan_now, 0);
        drawer.performIdentifierAction(R.id.menu_nav_antiMalware, 0);
        idle();
        List<String> next = started(activity);
        assertEquals(2, next.size());
        assertEquals(TrialEndedActivity.class.getName(), next.get(0));
        assertEquals(TrialEndedActivity.class.getName(), next.get(1));
    }

    @Test
    public void protectionSwitchStartsBlockerWithConsentAndKeepsLevel() {
        // The same secured preference store the screen writes to, read directly to check what the
        // switch stored.
        SecuredSharedPreferences prefs = UltimatePrivacyApplication.getInstance().getSecurePreferences();
        HomeScreenActivity activity = open();
        SwitchCompat security = activity.mFirewallSwitch;
        // With fresh preferences the switch starts unchecked.
        assertFalse(security.isChecked());

        // consent still to be given: the system dialog is asked for, the level stays as it was
        security.setChecked(true);
        idle();
        // blockerEnabled is already stored while consent is still missing.
        assertTrue(prefs.getBoolean("blockerEnabled", false));
        // The default is "STANDARD", so this also passes when the key is absent; it only checks
        // that no other level was written.
        assertEquals("STANDARD", prefs.getString("PROTECTION_LEVEL", "STANDARD"));
        // Without a prepare result set, the shadow reports that consent is needed, so the screen
        // starts the consent screen for result with REQUEST_VPN.
        assertEquals(HomeScreenActivity.REQUEST_VPN, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        security.setChecked(false);
        idle();
        // The null default makes this fail if turning the switch off wrote nothing.
        assertEquals("NO", prefs.getString("PROTECTION_LEVEL", null));

        // consent given: the blocker starts with the standard level
        ShadowVpnService.setPrepareResult(null);
        security.setChecked(true);
        idle();
        // The "NO" written in the previous step must now be replaced or removed, or this assertion
        // fails.
        assertEquals("STANDARD", prefs.getString("PROTECTION_LEVEL", "STANDARD"));
        // The started-services queue is drained in a loop because other services may be started
        // too; the test only checks that BlockerService is among them.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        List<String> services = new ArrayList<>();
        while (service != null) {
            services.add(service.getComponent().getClassName());
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertTrue(services.toString(), services.contains(BlockerService.class.getName()));
    }

    @Test
    public void yesterdaySummaryActionOpensCategorizedSummary() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeScreenActivity.class);
        // This action string sends the screen's launch handling to the yesterday summary.
        intent.setAction("goToYesterdaySummary");
        HomeScreenActivity activity = open(intent);
        // The start happens during open, before the test touches anything.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CategorizedSummaryActivity.class.getName(), next.getComponent().getClassName());
        // The default of 0 differs from the expected -2, so a missing extra fails the assertion.
        assertEquals(-2, next.getIntExtra("selectedAppUID", 0));
    }

    @Test
    public void resetDataEmptiesTodaysRecordsAndSentinelSwitchIsPremium() throws Exception {
        // The installed uid 10101 matches the recorded connections, so the screen can attribute
        // them to an app.
        HomeTestSupport.installApp("com.example.news", "News", 10101);
        long now = System.currentTimeMillis();
        // Two blocked connections to different hosts, a second apart; the dashboard count of "2"
        // waits for both.
        HomeTestSupport.connection(10101, "com.example.news", "ads.tracker.example", false, now - 1000);
        HomeTestSupport.connection(10101, "com.example.news", "metrics.example", false, now);
        HomeScreenActivity activity = open();
        // The count arrives through background work, so the test polls; contentEquals compares the
        // CharSequence the view returns.
        HomeTestSupport.idleUntil(() -> "2".contentEquals(activity.dashboardFragment.mTrackersCountView.getText()));

        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // The reload item only opens a confirmation dialog; nothing is cleared until it is
        // confirmed.
        drawer.performIdentifierAction(R.id.menu_nav_reload, 0);
        idle();
        // The title is read through appcompat's alertTitle id, which is why the dialog is cast to
        // the AppCompat AlertDialog.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.reset_data_alert_text),
                ((android.widget.TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The count going back to "0" shows that the dashboard reloaded after the reset.
        HomeTestSupport.idleUntil(() -> "0".contentEquals(activity.dashboardFragment.mTrackersCountView.getText()));
        // The database is also queried directly, so the test checks that the rows are gone and not
        // only the number on screen; the cursor is closed after use.
        android.database.Cursor rows = com.quavitec.privacy.helpers.database.DatabaseHelper.getInstance(activity).getAccessByDescTime();
        assertEquals(0, rows.getCount());
        rows.close();
        // Waits for the completion flag so the background clearing finishes before the test goes
        // on.
        HomeTestSupport.idleUntil(() -> UltimatePrivacyApplication.getInstance().getSecurePreferences().getBoolean("clearCacheIsCompleted", false));

        SwitchCompat sentinel = activity.mSentinelSwitch;
        sentinel.setChecked(true);
        idle();
        // The switch is turned back off, and TrialEndedActivity is started instead.
        assertFalse(sentinel.isChecked());
        assertEquals(TrialEndedActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
