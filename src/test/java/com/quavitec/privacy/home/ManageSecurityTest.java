/*
 * Tests the home screen's security tab and the screens reached from it: the app list and its
 * search, the per-app detail screen with its protection levels, the per-app connection list and
 * the two permission screens. setUp clears the rule cache and installs two apps so the list has
 * known entries. Stored preferences and recorded activity starts are read afterwards to check what
 * each control did. Controls that the comments call premium are expected to start
 * TrialEndedActivity and leave their stored setting unchanged.
 */
package com.quavitec.privacy.home;

import static com.quavitec.privacy.home.HomeTestSupport.idle;
import static com.quavitec.privacy.home.HomeTestSupport.idleUntil;
import static com.quavitec.privacy.home.HomeTestSupport.installApp;
import static com.quavitec.privacy.home.HomeTestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.CheckBox;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.quavitec.intelligent.privacy.sentinel.utils.blanket.SecuredSharedPreferences;
import com.quavitec.privacy.R;
import com.quavitec.privacy.activities.AppConnectionsActivity;
import com.quavitec.privacy.activities.AppFreemiumPermissionsActivity;
import com.quavitec.privacy.activities.AppPermissionsActivity;
import com.quavitec.privacy.activities.CustomizedSettingsActivity;
import com.quavitec.privacy.activities.HomeScreenActivity;
import com.quavitec.privacy.activities.SecurityDetailActivity;
import com.quavitec.privacy.activities.TrialEndedActivity;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.helpers.blocker.Rule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import co.ceryle.radiorealbutton.RadioRealButtonGroup;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ManageSecurityTest {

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
     * Page 1 is the security tab; the wait needs at least two adapter items and at least two
     * attached rows, because the adapter can fill before its rows are laid out.
     */
    private static HomeScreenActivity openSecurityTab() throws Exception {
        HomeScreenActivity activity = HomeTestSupport.open(HomeScreenActivity.class);
        ((ViewPager) activity.findViewById(R.id.viewPager_homeScreen)).setCurrentItem(1);
        RecyclerView apps = activity.findViewById(R.id.recyclerView_appsList);
        idleUntil(() -> apps.getAdapter() != null && apps.getAdapter().getItemCount() >= 2 && apps.getChildCount() >= 2);
        return activity;
    }

    /**
     * Every visible text in the list is returned, not only app names, so the checks use contains
     * rather than equality.
     */
    private static List<String> names(RecyclerView apps) {
        return HomeTestSupport.texts(apps);
    }

    @Test
    public void listsAppsSearchesAndGatesPremiumControls() throws Exception {
        HomeScreenActivity activity = openSecurityTab();
        RecyclerView apps = activity.findViewById(R.id.recyclerView_appsList);
        assertTrue(names(apps).toString(), names(apps).contains("News") && names(apps).contains("Game"));

        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        SearchView search = (SearchView) menu.findItem(R.id.menu_action_search).getActionView();
        // With submit false, the query filters without being submitted; "new" must leave a single
        // item, News.
        search.setQuery("new", false);
        idleUntil(() -> apps.getAdapter().getItemCount() == 1);
        assertEquals(1, apps.getAdapter().getItemCount());
        // Lets the rows rebind to the filtered data before their texts are read.
        idle();
        assertTrue(names(apps).toString(), names(apps).contains("News") && !names(apps).contains("Game"));
        // An empty query must bring back at least both apps before the premium controls are tried.
        search.setQuery("", false);
        idleUntil(() -> apps.getAdapter().getItemCount() >= 2);

        // global level, global block internet and an app's internet icon are premium
        activity.findViewById(R.id.image_globalProtection).performClick();
        activity.findViewById(R.id.image_globalBlockInternet).performClick();
        apps.getChildAt(0).findViewById(R.id.image_appInternet).performClick();
        // Three clicks and three recorded starts, every one TrialEndedActivity.
        List<String> next = started(activity);
        assertEquals(3, next.size());
        for (String name : next) {
            assertEquals(TrialEndedActivity.class.getName(), name);
        }
        // The global block stays off because the click only opened TrialEndedActivity.
        assertFalse(UltimatePrivacyApplication.getInstance().getSecurePreferences().getBoolean("GLOBAL_BLOCK_INTERNET", false));

        // the key icon shows the app's permissions; the menu's settings open the customised settings
        apps.getChildAt(0).findViewById(R.id.image_appPermission).performClick();
        Intent permissions = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppPermissionsActivity.class.getName(), permissions.getComponent().getClassName());
        // Only the prefix is checked because row 0 may hold either app.
        assertTrue(permissions.getStringExtra("packageName").startsWith("com."));
        ((MenuBuilder) menu).performItemAction(menu.findItem(R.id.menu_action_settings), 0);
        assertEquals(CustomizedSettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void appDetailChangesLevelAndOpensConnectionsAndPermissions() throws Exception {
        SecuredSharedPreferences prefs = UltimatePrivacyApplication.getInstance().getSecurePreferences();
        HomeScreenActivity home = openSecurityTab();
        RecyclerView apps = home.findViewById(R.id.recyclerView_appsList);
        int news = names(apps).indexOf("News");
        apps.getChildAt(news).performClick();
        // The tap is only recorded, so the detail screen is opened next from this intent, carrying
        // its extras.
        Intent detailIntent = shadowOf(home).getNextStartedActivity();
        assertEquals(SecurityDetailActivity.class.getName(), detailIntent.getComponent().getClassName());

        SecurityDetailActivity detail = HomeTestSupport.open(SecurityDetailActivity.class, detailIntent);
        assertEquals("News", ((android.widget.TextView) detail.findViewById(R.id.text_appName)).getText().toString());
        RadioRealButtonGroup levels = detail.findViewById(R.id.segmentedButton_protectionLvl);
        // Position 1 is the level the app shows before any change.
        assertEquals(1, levels.getPosition());

        // none is the app's own level; it also turns protection on
        levels.getButtons().get(0).performClick();
        HomeTestSupport.settle();
        // The app's own level is stored under a key ending in its uid, 10101 here.
        assertEquals("NO", prefs.getString("APP_PROTECTION_LEVEL_10101", null));
        assertTrue(prefs.getBoolean("blockerEnabled", false));
        // standard is the global level again
        levels.getButtons().get(1).performClick();
        HomeTestSupport.settle();
        // Choosing standard removes the app's key instead of storing a value, so contains must be
        // false.
        assertFalse(prefs.contains("APP_PROTECTION_LEVEL_10101"));

        // advanced and the Wi-Fi / mobile switches are premium
        levels.getButtons().get(2).performClick();
        HomeTestSupport.settle();
        // Choosing advanced is rejected, and the selection goes back to position 1.
        assertEquals(1, levels.getPosition());
        ((CheckBox) detail.findViewById(R.id.checkbox_allowWifi)).setChecked(false);
        ((CheckBox) detail.findViewById(R.id.checkbox_allowMobile)).setChecked(false);
        // Three starts: one for advanced and one for each unchecked box.
        List<String> next = started(detail);
        assertEquals(3, next.size());
        for (String name : next) {
            assertEquals(TrialEndedActivity.class.getName(), name);
        }
        // Unchecking the boxes did not store a block for the app.
        assertFalse(prefs.getBoolean("APP_BLOCK_INTERNET_10101", false));

        detail.findViewById(R.id.connectionsRL).performClick();
        Intent connections = shadowOf(detail).getNextStartedActivity();
        assertEquals(AppConnectionsActivity.class.getName(), connections.getComponent().getClassName());
        // The connections row passes the app's uid; the 0 default fails the check if the extra is
        // missing.
        assertEquals(10101, connections.getIntExtra("selectedAppUID", 0));
        detail.findViewById(R.id.permissionsRL).performClick();
        Intent permissions = shadowOf(detail).getNextStartedActivity();
        assertEquals(AppFreemiumPermissionsActivity.class.getName(), permissions.getComponent().getClassName());
        assertEquals("com.example.news", permissions.getStringExtra("packageName"));
    }

    @Test
    public void appConnectionsGroupHostsAndGateAllowOrBlock() throws Exception {
        long now = System.currentTimeMillis();
        // Two hosts for News and one for Game, which must not appear in the News list.
        HomeTestSupport.connection(10101, "com.example.news", "unknown-tracker.example", false, now - 1000);
        HomeTestSupport.connection(10101, "com.example.news", "cdn.news.example", true, now);
        HomeTestSupport.connection(10102, "com.example.game", "cdn.game.example", true, now);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppConnectionsActivity.class);
        intent.putExtra("selectedAppName", "News");
        intent.putExtra("selectedAppUID", 10101);
        intent.putExtra("packageName", "com.example.news");
        AppConnectionsActivity activity = HomeTestSupport.open(AppConnectionsActivity.class, intent);
        android.widget.ExpandableListView list = activity.findViewById(R.id.listView_appConnections);
        // Waits until the adapter is set and more than one row is laid out.
        idleUntil(() -> list.getExpandableListAdapter() != null && list.getChildCount() > 1);
        android.widget.ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Hosts are counted across all groups, so the check does not depend on how they are
        // grouped.
        int hosts = 0;
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            hosts += adapter.getChildrenCount(g);
        }
        assertEquals(2, hosts);
        List<String> texts = HomeTestSupport.texts(list);
        assertTrue(texts.toString(), texts.contains("cdn.news.example") && texts.contains("unknown-tracker.example"));
        assertFalse(texts.toString(), texts.contains("cdn.game.example"));

        // allowing or blocking a host is premium
        list.getChildAt(1).findViewById(R.id.imageButton_urlStatus).performClick();
        assertTrue(HomeTestSupport.startsTrialEnded(activity));
    }

    @Test
    public void permissionScreensListWhatTheAppIsGranted() throws Exception {
        // Diary requests four permissions, all granted by the helper.
        installApp("com.example.diary", "Diary", 10103, "android.permission.INTERNET",
                "android.permission.WRITE_CALENDAR", "android.permission.BIND_CHOOSER_TARGET_SERVICE",
                "android.permission.ACCESS_NOTIFICATION_POLICY");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppFreemiumPermissionsActivity.class);
        intent.putExtra("packageName", "com.example.diary");
        AppFreemiumPermissionsActivity freemium = HomeTestSupport.open(AppFreemiumPermissionsActivity.class, intent);
        // The map's keys are the group titles the screen shows.
        assertTrue(freemium.appPermissionsList.toString(), freemium.appPermissionsList.containsKey("Internet Connectivity"));
        // a calendar writer is listed with the calendar, and each other permission once
        assertTrue(freemium.appPermissionsList.toString(), freemium.appPermissionsList.containsKey("Read Calendar"));
        assertTrue(freemium.appPermissionsList.toString(), freemium.appPermissionsList.containsKey("Access Notification"));
        // "Other Permissions" must hold exactly one entry.
        assertEquals(1, freemium.appPermissionsList.get("Other Permissions").size());

        intent = new Intent(RuntimeEnvironment.getApplication(), AppPermissionsActivity.class);
        intent.putExtra("packageName", "com.example.diary");
        AppPermissionsActivity permissions = HomeTestSupport.open(AppPermissionsActivity.class, intent);
        assertEquals("Diary", permissions.getTitle().toString());
        // The full permissions screen takes its title from the app label and shows four groups for
        // the four permissions.
        assertEquals(4, permissions.mPermissionELView.getExpandableListAdapter().getGroupCount());
    }
}
