/*
 * Exercises the three tabs of the customised settings screen: per-app protection overrides, custom
 * allow/block URL rules, and system apps. setUp installs two user apps, News (uid 10101) and Game
 * (uid 10102), and clears the Rule cache. Tests create state either through the screen a user
 * would use or by writing database rows and preferences directly. They then open a tab, wait for
 * its list, and check the rows and stored preferences after deleting one entry and after Reset.
 */
package com.quavitec.privacy.home;

import static com.quavitec.privacy.home.HomeTestSupport.connection;
import static com.quavitec.privacy.home.HomeTestSupport.idle;
import static com.quavitec.privacy.home.HomeTestSupport.idleUntil;
import static com.quavitec.privacy.home.HomeTestSupport.installApp;
import static com.quavitec.privacy.home.HomeTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.quavitec.intelligent.privacy.sentinel.utils.blanket.IntentHelper;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.SecuredSharedPreferences;
import com.quavitec.privacy.R;
import com.quavitec.privacy.activities.CustomizedSettingsActivity;
import com.quavitec.privacy.activities.SecurityDetailActivity;
import com.quavitec.privacy.activities.TrialEndedActivity;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.helpers.blocker.Rule;
import com.quavitec.privacy.helpers.database.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import co.ceryle.radiorealbutton.RadioRealButtonGroup;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomizedSettingsTest {
    /**
     * The application's secure preferences, read after each change to see what the screens stored;
     * per-app keys end in the uid, such as APP_PROTECTION_LEVEL_10101.
     */
    private final SecuredSharedPreferences prefs = UltimatePrivacyApplication.getInstance().getSecurePreferences();

    @Before
    public void setUp() {
        HomeTestSupport.initWorkManager();
        Rule.clearCache(RuntimeEnvironment.getApplication());
        installApp("com.example.news", "News", 10101);
        installApp("com.example.game", "Game", 10102);
    }

    @After
    public void tearDown() {
        HomeTestSupport.closeAll();
    }

    /**
     * Opens the screen and moves its pager to the given tab: the tests use 0 for app overrides, 1
     * for custom URLs and 2 for system apps.
     */
    private static CustomizedSettingsActivity openTab(int tab) {
        CustomizedSettingsActivity activity = HomeTestSupport.open(CustomizedSettingsActivity.class);
        ((ViewPager) activity.findViewById(R.id.viewPager_customizedSettings)).setCurrentItem(tab);
        idle();
        return activity;
    }

    private static void reset(CustomizedSettingsActivity activity) {
        // Fires the toolbar's reset item through MenuBuilder.performItemAction, as a menu tap
        // would. The idle lets the reset work finish before the caller checks.
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        ((MenuBuilder) menu).performItemAction(menu.findItem(R.id.menu_action_custom_reset), 0);
        idle();
    }

    /** The user gives the app its own protection level on its security detail screen. */
    private static void setOwnLevel(String packageName, int level) throws Exception {
        // Loads the current rules, then stages the app's rule and the whole list with IntentHelper
        // under the selectedRule and rulesList keys. Both must be in place before
        // SecurityDetailActivity opens.
        List<Rule> rules = Rule.getRules(false, RuntimeEnvironment.getApplication(), false);
        for (Rule rule : rules) {
            if (rule.info.packageName.equals(packageName)) {
                IntentHelper.addObjectForKey(rule, "selectedRule");
            }
        }
        IntentHelper.addObjectForKey(rules, "rulesList");
        SecurityDetailActivity detail = HomeTestSupport.open(SecurityDetailActivity.class);
        ((RadioRealButtonGroup) detail.findViewById(R.id.segmentedButton_protectionLvl)).getButtons().get(level).performClick();
        // The button index is the protection level, with 0 stored as "NO" as the first test
        // checks. Settling lets the choice be saved before preferences are read.
        settle();
    }

    @Test
    public void appOverridesAreListedAndReset() throws Exception {
        setOwnLevel("com.example.news", 0);
        setOwnLevel("com.example.game", 0);
        assertEquals("NO", prefs.getString("APP_PROTECTION_LEVEL_10101", null));

        CustomizedSettingsActivity activity = openTab(0);
        RecyclerView apps = activity.findViewById(R.id.recyclerView_customAppSetting);
        // Each override produces one row, so the wait is for exactly two children.
        idleUntil(() -> apps.getChildCount() == 2);
        List<String> names = HomeTestSupport.texts(apps);
        assertTrue(names.toString(), names.contains("News") && names.contains("Game"));

        // one app's override removed from its row
        int game = names.indexOf("Game");
        // Deleting Game's row is expected to remove only the preference key for uid 10102.
        apps.getChildAt(game).findViewById(R.id.imageButton_delete).performClick();
        idleUntil(() -> apps.getChildCount() == 1);
        assertFalse(prefs.contains("APP_PROTECTION_LEVEL_10102"));

        // Reset removes the rest
        reset(activity);
        // Reset empties the list, shows the empty-screen layout and removes the remaining key.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.relativeLayout_emptyScreen).getVisibility());
        assertFalse(prefs.contains("APP_PROTECTION_LEVEL_10101"));
    }

    @Test
    public void customUrlRulesAreListedAndReset() throws Exception {
        long now = System.currentTimeMillis();
        // Three connections are seeded, then the live-log choices for two of News's hosts. Game's
        // beacon.example gets no choice and so is not listed.
        connection(10101, "com.example.news", "ads.tracker.example", true, now - 2000);
        connection(10101, "com.example.news", "cdn.news.example", false, now - 1000);
        connection(10102, "com.example.game", "beacon.example", true, now);
        // the allow/block choices of the live log, as LiveViewAdapter stores them
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        db.updateAccessReq("10101", "ads.tracker.example", 0);
        db.updateAccessReq("10101", "cdn.news.example", 1);
        // Each custom host gets a CUSTOM_URL_AVAILABLE key with the host appended. The bare flag
        // is set as well, and the app gets a CUSTOM level.
        prefs.edit().putString("CUSTOM_URL_AVAILABLEads.tracker.example", "CUSTOM")
                .putString("CUSTOM_URL_AVAILABLEcdn.news.example", "CUSTOM")
                .putBoolean("CUSTOM_URL_AVAILABLE", true)
                .putString("APP_PROTECTION_LEVEL_10101", "CUSTOM").apply();

        CustomizedSettingsActivity activity = openTab(1);
        ExpandableListView urls = activity.findViewById(R.id.applicationsLV);
        // The three children are the News group header and its two host rows.
        idleUntil(() -> urls.getExpandableListAdapter() != null && urls.getChildCount() == 3);
        List<String> texts = HomeTestSupport.texts(urls);
        assertTrue(texts.toString(), texts.contains("News") && texts.contains("ads.tracker.example") && texts.contains("cdn.news.example"));
        assertFalse(texts.toString(), texts.contains("beacon.example"));

        // one rule removed from its row: the host goes back to the protection level
        int index = texts.indexOf("cdn.news.example");
        // Deleting one host should leave one custom record for uid 10101. The bare flag stays true
        // because a rule is still left.
        urls.getChildAt(index).findViewById(R.id.imageButton_delete).performClick();
        idleUntil(() -> urls.getExpandableListAdapter().getChildrenCount(0) == 1);
        settle();
        assertEquals(1, db.getAccessCustomRecordsForUID("10101"));
        assertTrue(prefs.getBoolean("CUSTOM_URL_AVAILABLE", false));

        // Reset removes the last one; no custom URL is left for the blocker to look up
        reset(activity);
        // After Reset, no custom record, flag or app level remains.
        assertEquals(0, db.getAccessCustomRecordsForUID("10101"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.relativeLayout_emptyScreen).getVisibility());
        assertFalse(prefs.contains("APP_PROTECTION_LEVEL_10101"));
        assertFalse(prefs.contains("CUSTOM_URL_AVAILABLE"));
    }

    @Test
    public void systemAppsAreListedAndMonitoringIsPremium() throws Exception {
        // Builds a package with FLAG_SYSTEM and uid 1010 and installs it in the shadow package
        // manager. nonLocalizedLabel gives it the label Launcher without a string resource.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.launcher";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.uid = 1010;
        info.applicationInfo.nonLocalizedLabel = "Launcher";
        info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);

        CustomizedSettingsActivity activity = openTab(2);
        RecyclerView apps = activity.findViewById(R.id.recyclerView_systemApps);
        idleUntil(() -> apps.getChildCount() > 0);
        List<String> names = HomeTestSupport.texts(apps);
        assertTrue(names.toString(), names.contains("Launcher"));
        // The system tab lists only system apps, so the user app News is absent.
        assertFalse(names.toString(), names.contains("News"));

        // monitoring all system apps, or one of them, is premium: one trip to TrialEnded each
        SwitchCompat monitor = activity.findViewById(R.id.switch_monitorSystemApps);
        // For a free user the switch flips back off, and exactly one upgrade screen is started.
        monitor.setChecked(true);
        idle();
        assertFalse(monitor.isChecked());
        List<String> next = HomeTestSupport.started(activity);
        assertEquals(next.toString(), 1, next.size());
        assertEquals(TrialEndedActivity.class.getName(), next.get(0));

        // The checkbox comes from Launcher's row. After the tap it is read again from the same
        // row, must keep its earlier state, and again exactly one upgrade start is expected.
        CheckBox launcher = apps.getChildAt(names.indexOf("Launcher")).findViewById(R.id.checkBox_systemApp);
        boolean before = launcher.isChecked();
        launcher.performClick();
        idle();
        assertEquals(before, ((CheckBox) apps.getChildAt(names.indexOf("Launcher")).findViewById(R.id.checkBox_systemApp)).isChecked());
        next = HomeTestSupport.started(activity);
        assertEquals(next.toString(), 1, next.size());
        assertEquals(TrialEndedActivity.class.getName(), next.get(0));
    }
}
