/*
 * Checks the dashboard tab of the home screen for a free user. It covers the tracker and attack
 * counters, the top-five bar chart built from seeded access records, the alert centre's battery
 * and Private DNS steps, the page-info coach marks, and the premium buttons. Tests read the
 * fragment's fields directly and wait with idleUntil for background loading. They then read the
 * intents the home screen started from the Robolectric shadows.
 */
package com.quavitec.privacy.home;

import static com.quavitec.privacy.home.HomeTestSupport.connection;
import static com.quavitec.privacy.home.HomeTestSupport.idle;
import static com.quavitec.privacy.home.HomeTestSupport.idleUntil;
import static com.quavitec.privacy.home.HomeTestSupport.installApp;
import static com.quavitec.privacy.home.HomeTestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import com.github.mikephil.charting.charts.BarChart;
import com.quavitec.privacy.R;
import com.quavitec.privacy.activities.CategorizedSummaryActivity;
import com.quavitec.privacy.activities.HomeScreenActivity;
import com.quavitec.privacy.activities.TrialEndedActivity;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.fragments.DashboardFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * The package name the app is expected to run under; the battery request's data URI must be
     * built from it.
     */
    private static final String PLAY_PACKAGE = "com.quavitec.intelligent.privacy.quantum.flare";

    @Before
    public void setUp() {
        HomeTestSupport.initWorkManager();
    }

    @After
    public void tearDown() {
        HomeTestSupport.closeAll();
    }

    private HomeScreenActivity open() {
        return HomeTestSupport.open(HomeScreenActivity.class);
    }

    /**
     * Sends a down and an up event at the same point 50 ms apart, which the chart is expected to
     * treat as one tap.
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void countersAndTop5ChartComeFromTheAccessRecords() throws Exception {
        long now = System.currentTimeMillis();
        installApp("com.example.news", "News", 10101);
        installApp("com.example.game", "Game", 10102);
        // Of the five connections, the four passed false cover three distinct hosts, which matches
        // the expected 3 trackers and 4 attacks. News holds three of those rows, so it ranks first
        // of the two apps.
        connection(10101, "com.example.news", "ads.tracker.example", false, now - 3000);
        connection(10101, "com.example.news", "ads.tracker.example", false, now - 2000);
        connection(10101, "com.example.news", "metrics.example", false, now - 1000);
        connection(10102, "com.example.game", "cdn.game.example", true, now - 500);
        connection(10102, "com.example.game", "beacon.example", false, now);

        HomeScreenActivity activity = open();
        DashboardFragment dashboard = activity.dashboardFragment;
        // Waits for both apps in the top list and for the trackers counter to reach 3, since both
        // fill in after loading.
        idleUntil(() -> dashboard.top5AppsList.size() == 2 && "3".contentEquals(dashboard.mTrackersCountView.getText()));
        assertEquals("3", dashboard.mTrackersCountView.getText().toString());
        assertEquals("4", dashboard.mAttacksCountView.getText().toString());
        assertEquals("com.example.news", dashboard.top5AppsList.get(0).packageName);

        BarChart chart = dashboard.mProtectionSummaryChart;
        assertEquals(View.VISIBLE, chart.getVisibility());
        // five bars for the top five apps, the empty ones padded
        assertEquals(5, chart.getBarData().getDataSets().get(0).getEntryCount());

        // a tap on the first bar opens that app's categorised summary
        chart.draw(new Canvas(Bitmap.createBitmap(Math.max(chart.getWidth(), 1), Math.max(chart.getHeight(), 1), Bitmap.Config.ARGB_8888)));
        // Drawing once into a bitmap makes the chart compute its content rectangle. Math.max keeps
        // each side at least 1, because createBitmap rejects a zero width or height.
        android.graphics.RectF content = chart.getViewPortHandler().getContentRect();
        // Maps x value 0, the first bar, to a pixel. For an x range from -0.5 to 4.5 and a content
        // width of 500, x is left + 0.1 × 500 = left + 50. The tap is vertically centred in the
        // content area.
        float x = content.left + (0 - chart.getXChartMin()) / (chart.getXChartMax() - chart.getXChartMin()) * content.width();
        tap(chart, x, content.centerY());
        Intent summary = shadowOf(activity).getNextStartedActivity();
        assertEquals(CategorizedSummaryActivity.class.getName(), summary.getComponent().getClassName());
        // The tapped bar is News, so the summary opens with its uid.
        assertEquals(10101, summary.getIntExtra("selectedAppUID", 0));

        // the flip shows the last 7 days, today's bar last
        dashboard.mFlipGraphImageView.performClick();
        // Only today has records, so the seven-day history holds one entry with the same 3 and 4
        // as the counters.
        idleUntil(() -> dashboard.last7DaysHistory.size() == 1);
        assertEquals("Protection summary (last 7 days)", dashboard.mProtectionSummaryTitleView.getText().toString());
        assertEquals(3, dashboard.last7DaysHistory.get(0).totalTrackersCount);
        assertEquals(4, dashboard.last7DaysHistory.get(0).totalAttacksCount);
    }

    @Test
    public void alertCentreLeadsToTheSystemSettingsAndTicksOffWhatIsDone() throws Exception {
        HomeScreenActivity activity = open();
        DashboardFragment dashboard = activity.dashboardFragment;
        idleUntil(() -> dashboard.cardViewRoot.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, dashboard.batteryOptimizeRL.getVisibility());
        assertEquals(View.VISIBLE, dashboard.takeActionBatteryOptimizeButton.getVisibility());
        // The status text is kept to compare once the battery step is done.
        String before = dashboard.statusPercentage.getText().toString();

        dashboard.batteryOptimizeRL.performClick();
        // The battery request is started for a result; peek leaves it in the queue for
        // receiveResult below.
        Intent battery = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:" + PLAY_PACKAGE, battery.getDataString());
        assertEquals(PLAY_PACKAGE, activity.getPackageName());

        // the user allows it; back on the dashboard the step is ticked off
        PowerManager power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIgnoringBatteryOptimizations(PLAY_PACKAGE, true);
        // Marks the package as exempt, delivers the result, then leaves and returns to the screen.
        // The step is expected to turn invisible and the status text to change.
        shadowOf(activity).receiveResult(battery, android.app.Activity.RESULT_OK, null);
        HomeTestSupport.leaveAndReturn(activity);
        idleUntil(() -> dashboard.takeActionBatteryOptimizeButton.getVisibility() != View.VISIBLE);
        assertEquals(View.INVISIBLE, dashboard.takeActionBatteryOptimizeButton.getVisibility());
        assertTrue(before + " -> " + dashboard.statusPercentage.getText(),
                !before.contentEquals(dashboard.statusPercentage.getText()));

        // Private DNS: a dialog explains the step
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Empty link properties on the active network mean no Private DNS is set, so tapping the
        // row shows the explaining dialog.
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), new LinkProperties());
        dashboard.privateDnsRL.performClick();
        idle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<String> texts = HomeTestSupport.texts(dialog.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.set_private_dns_title_error_q)));
    }

    @Test
    public void pageInfoShowsTheCoachMarksUntilDone() throws Exception {
        HomeScreenActivity activity = open();
        DashboardFragment dashboard = activity.dashboardFragment;
        idleUntil(() -> dashboard.cardViewRoot.getVisibility() == View.VISIBLE);

        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        MenuItem pageInfo = null;
        // Finds the toolbar item by its title; if several matched, the last one would win.
        for (int i = 0; i < menu.size(); i++) {
            if ("Page info".contentEquals(menu.getItem(i).getTitle())) {
                pageInfo = menu.getItem(i);
            }
        }
        ((MenuBuilder) menu).performItemAction(pageInfo, 0);
        idle();

        View anchor = activity.findViewById(R.id.coachMarkAnchor);
        assertEquals(View.VISIBLE, anchor.getVisibility());
        List<String> texts = HomeTestSupport.texts(anchor);
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.coachMark_dashboard_battery)));

        // NEXT walks on to the next step
        android.widget.Button next = (android.widget.Button) ((android.view.ViewGroup) anchor).findViewWithTag(0);
        next.performClick();
        idle();
        texts = HomeTestSupport.texts(anchor);
        // The second step may show either the data text or the flip-image text; both are accepted.
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.coachMark_dashboard_data))
                || texts.contains(activity.getString(R.string.coachMark_dashboard_flip_image)));

        // SKIP ends them
        ((android.view.ViewGroup) anchor).findViewWithTag(1).performClick();
        idle();
        assertEquals(View.GONE, anchor.getVisibility());
        // Skipping stores the dashboard coach marks as completed in the secure preferences.
        assertTrue(UltimatePrivacyApplication.getInstance().getSecurePreferences().getBoolean("COACH_MARK_DASHBOARD_COMPLETED", false));

        // on the Security tab Page info shows that tab's coach mark
        activity.mHomeScreenViewPager.setCurrentItem(1);
        ((MenuBuilder) menu).performItemAction(pageInfo, 0);
        // Page info on the Security tab (pager index 1) is expected to show that tab's coach mark;
        // the wait covers the switch.
        String security = activity.getString(R.string.coachMark_security_global_protection);
        idleUntil(() -> anchor.getVisibility() == View.VISIBLE && HomeTestSupport.texts(anchor).contains(security));
    }

    @Test
    public void geolocationAndSentinelButtonsSendFreeUserToTrialEnded() {
        HomeScreenActivity activity = open();
        DashboardFragment dashboard = activity.dashboardFragment;
        // Each premium button starts the upgrade screen once, in the order tapped.
        dashboard.mGeoLocationImageButton.performClick();
        dashboard.mSentinelImageButton.performClick();
        List<String> next = started(activity);
        assertEquals(2, next.size());
        assertEquals(TrialEndedActivity.class.getName(), next.get(0));
        assertEquals(TrialEndedActivity.class.getName(), next.get(1));
    }
}
