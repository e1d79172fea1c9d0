/*
 * Checks the categorised summary screen, which groups the hosts an app contacted by tracker
 * category, for today, yesterday and a single app. Each test seeds apps and connection records
 * through HomeTestSupport, then opens the screen with a selectedAppUID extra. It waits until the
 * list adapter exists before reading groups. setUp clears the Rule cache so rule data from an
 * earlier test is not reused, and tearDown closes the screens.
 */
package com.quavitec.privacy.home;

import static com.quavitec.privacy.home.HomeTestSupport.connection;
import static com.quavitec.privacy.home.HomeTestSupport.idle;
import static com.quavitec.privacy.home.HomeTestSupport.idleUntil;
import static com.quavitec.privacy.home.HomeTestSupport.installApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.quavitec.intelligent.privacy.sentinel.utils.blanket.SecuredSharedPreferences;
import com.quavitec.privacy.R;
import com.quavitec.privacy.activities.AppPermissionsActivity;
import com.quavitec.privacy.activities.CategorizedSummaryActivity;
import com.quavitec.privacy.activities.TrialEndedActivity;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.helpers.blocker.Rule;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.models.containers.DomainCategory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import co.ceryle.radiorealbutton.RadioRealButtonGroup;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CategorizedSummaryTest {

    @Before
    public void setUp() {
        HomeTestSupport.initWorkManager();
        Rule.clearCache(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        HomeTestSupport.closeAll();
    }

    /**
     * The uid selects the view: -1 gives today's summary, -2 yesterday's, and a real app uid that
     * app's summary, as the titles checked below show. The adapter is set only after loading, so
     * the helper waits for it before returning.
     */
    private static CategorizedSummaryActivity open(int uid) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategorizedSummaryActivity.class);
        intent.putExtra("selectedAppUID", uid);
        CategorizedSummaryActivity activity = HomeTestSupport.open(CategorizedSummaryActivity.class, intent);
        ExpandableListView list = activity.findViewById(R.id.expandableLV_categories);
        idleUntil(() -> list.getExpandableListAdapter() != null);
        return activity;
    }

    /**
     * Flattens the list into one "group:childCount" string per group; a group name with one host
     * becomes, for example, "Uncategorized Trackers:1".
     */
    private static List<String> groups(CategorizedSummaryActivity activity) {
        ExpandableListAdapter adapter = ((ExpandableListView) activity.findViewById(R.id.expandableLV_categories)).getExpandableListAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            names.add(adapter.getGroup(i) + ":" + adapter.getChildrenCount(i));
        }
        return names;
    }

    /** A category of the shipped tracker definitions and one of its domains. */
    private static String[] knownTracker() {
        // Takes the first category of the loaded tracker library. Prefixing "sdk." gives a
        // subdomain of its first listed domain, which the test expects to be filed under that
        // category.
        DomainCategory category = UltimatePrivacyApplication.getInstance().getTrackerLibrary().category[0];
        return new String[]{category.categoryName, "sdk." + category.categoryDomainList[0]};
    }

    @Test
    public void todayAndYesterdayGroupBlockedHostsByCategory() throws Exception {
        String[] tracker = knownTracker();
        long now = System.currentTimeMillis();
        installApp("com.example.news", "News", 10101);
        // The two connections passed false are the ones grouped and the one passed true is left
        // out, so two groups of one host each are expected.
        connection(10101, "com.example.news", tracker[1], false, now - 2000);
        connection(10101, "com.example.news", "unknown-tracker.example", false, now - 1000);
        connection(10101, "com.example.news", "cdn.news.example", true, now);

        CategorizedSummaryActivity today = open(-1);
        assertEquals("Today's statistics", today.getTitle().toString());
        List<String> groups = groups(today);
        assertTrue(groups.toString(), groups.contains(tracker[0] + ":1"));
        assertTrue(groups.toString(), groups.contains("Uncategorized Trackers:1"));
        assertEquals(2, groups.size());

        // the day ends: yesterday's summary holds the same rows, today's is empty
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        // The copy runs before the clear, so today's rows still exist when they are copied into
        // the summary store.
        db.replicateAccessForPDSummary();
        db.clearAccess(false);
        CategorizedSummaryActivity yesterday = open(-2);
        assertEquals("Yesterday's statistics", yesterday.getTitle().toString());
        assertEquals(groups, groups(yesterday));
        // A new screen is opened rather than reusing the first. The empty-screen layout appears
        // only once loading finishes, hence the wait.
        CategorizedSummaryActivity empty = open(-1);
        idleUntil(() -> empty.findViewById(R.id.relativeLayout_emptyScreen).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.relativeLayout_emptyScreen).getVisibility());
    }

    @Test
    public void oneAppSummaryChangesItsProtectionLevelAdvancedNeedsSubscription() throws Exception {
        SecuredSharedPreferences prefs = UltimatePrivacyApplication.getInstance().getSecurePreferences();
        // The blocker is switched on first. The test then waits for both the app settings panel
        // and the protection icon's click listener, since each is set up after loading.
        prefs.edit().putBoolean("blockerEnabled", true).apply();
        installApp("com.example.news", "News", 10101);
        connection(10101, "com.example.news", "unknown-tracker.example", false, System.currentTimeMillis());

        CategorizedSummaryActivity activity = open(10101);
        assertEquals("News", activity.getTitle().toString());
        idleUntil(() -> activity.findViewById(R.id.relativeLayout_appSettings).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.image_globalProtection).hasOnClickListeners());

        activity.findViewById(R.id.image_globalProtection).performClick();
        // Gives the segmented control 600 ms of looper time to appear before its visibility is
        // checked.
        HomeTestSupport.idleFor(600);
        RadioRealButtonGroup levels = activity.findViewById(R.id.segmentedButton_protectionLvl);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.relativeLayout_segmentedButton).getVisibility());

        // none: the app gets its own level
        levels.getButtons().get(0).performClick();
        idle();
        // Button index 0 stores "NO" under the preference key that ends in the app's uid.
        assertEquals("NO", prefs.getString("APP_PROTECTION_LEVEL_10101", null));

        // advanced: premium
        activity.findViewById(R.id.image_globalProtection).performClick();
        HomeTestSupport.idleFor(600);
        // Index 2 is premium for a free user: the tap starts the upgrade screen and leaves the
        // stored level at "NO".
        levels.getButtons().get(2).performClick();
        idle();
        assertTrue(HomeTestSupport.startsTrialEnded(activity));
        assertEquals("NO", prefs.getString("APP_PROTECTION_LEVEL_10101", null));

        // block internet: premium; the risk icon opens the app's permissions
        activity.findViewById(R.id.image_globalBlockInternet).performClick();
        // Both taps start activities, and started returns them in order: the upgrade screen from
        // block internet, then the permissions screen from the risk icon.
        activity.findViewById(R.id.image_riskLevel).performClick();
        List<String> next = HomeTestSupport.started(activity);
        assertEquals(TrialEndedActivity.class.getName(), next.get(0));
        assertEquals(AppPermissionsActivity.class.getName(), next.get(1));
    }
}
