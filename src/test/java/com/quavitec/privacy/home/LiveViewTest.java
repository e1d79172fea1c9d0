/*
 * Tests the home screen's third page, the live connection list, against connections written to the
 * app database by the shared helper. Two apps with fixed uids are installed before each test, so
 * recorded connections show the names News and Game. One test checks that rows are ordered newest
 * first and that a connection written while the page is shown appears at the top. The other checks
 * that tapping a row and choosing the graphical view both start TrialEndedActivity, while the list
 * stays visible.
 */
package com.quavitec.privacy.home;

import static com.quavitec.privacy.home.HomeTestSupport.connection;
import static com.quavitec.privacy.home.HomeTestSupport.idleUntil;
import static com.quavitec.privacy.home.HomeTestSupport.installApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.quavitec.privacy.R;
import com.quavitec.privacy.activities.HomeScreenActivity;
import com.quavitec.privacy.activities.TrialEndedActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {

    @Before
    public void setUp() {
        HomeTestSupport.initWorkManager();
        // These uids must match the ones passed to connection() below, or the rows would not carry
        // the app names.
        installApp("com.example.news", "News", 10101);
        installApp("com.example.game", "Game", 10102);
    }

    @After
    public void tearDown() {
        HomeTestSupport.closeAll();
    }

    /**
     * Page index 2 is the live view; the idle lets its page be created before the list is looked
     * up.
     */
    private static HomeScreenActivity openLiveView() {
        HomeScreenActivity activity = HomeTestSupport.open(HomeScreenActivity.class);
        ((ViewPager) activity.findViewById(R.id.viewPager_homeScreen)).setCurrentItem(2);
        HomeTestSupport.idle();
        return activity;
    }

    /**
     * Reads the host of each row currently attached, in layout order, so it only sees rows that
     * have been laid out.
     */
    private static List<String> hosts(RecyclerView list) {
        List<String> hosts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            hosts.add(((TextView) list.getChildAt(i).findViewById(R.id.text_liveViewURL)).getText().toString());
        }
        return hosts;
    }

    @Test
    public void connectionsAreListedNewestFirstAndKeepComing() throws Exception {
        long now = System.currentTimeMillis();
        // Inserted oldest first with the middle connection blocked; the expected order below is
        // the reverse, newest first by time.
        connection(10101, "com.example.news", "old.news.example", true, now - 60000);
        connection(10102, "com.example.game", "ads.tracker.example", false, now - 30000);
        connection(10101, "com.example.news", "new.news.example", true, now - 1000);

        HomeScreenActivity activity = openLiveView();
        RecyclerView list = activity.findViewById(R.id.customList_liveView);
        idleUntil(() -> list.getChildCount() == 3);
        // After three rows appear, settle lets later posted updates run, so the order read next is
        // final.
        HomeTestSupport.settle();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("[new.news.example, ads.tracker.example, old.news.example]", hosts(list).toString());
        // Row 1 is the game's blocked connection; its name comes from the installed label.
        assertEquals("Game", ((TextView) list.getChildAt(1).findViewById(R.id.text_appName)).getText().toString());

        // a connection made while the log is on screen shows up at the top
        connection(10102, "com.example.game", "cdn.game.example", true, now);
        idleUntil(() -> list.getChildCount() == 4);
        assertEquals("cdn.game.example", hosts(list).get(0));
    }

    @Test
    public void freeUserGoesToTrialEndedForAllowBlockAndSpyderweb() throws Exception {
        connection(10102, "com.example.game", "ads.tracker.example", false, System.currentTimeMillis());
        HomeScreenActivity activity = openLiveView();
        RecyclerView list = activity.findViewById(R.id.customList_liveView);
        idleUntil(() -> list.getChildCount() == 1);

        list.getChildAt(0).performClick();
        activity.findViewById(R.id.radioBtn_graphicalRep).performClick();
        // One start for the row tap and one for the graphical-view button, both
        // TrialEndedActivity.
        List<String> next = HomeTestSupport.started(activity);
        assertEquals(2, next.size());
        assertEquals(TrialEndedActivity.class.getName(), next.get(0));
        assertEquals(TrialEndedActivity.class.getName(), next.get(1));
        assertEquals(View.VISIBLE, list.getVisibility());
        // The web view must not become visible, so the screen stays on the list.
        assertTrue(activity.findViewById(R.id.webView_Spyderweb).getVisibility() != View.VISIBLE);
    }
}
