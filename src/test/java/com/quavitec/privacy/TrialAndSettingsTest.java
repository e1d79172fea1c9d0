/*
 * Drives the upgrade, trial-expired and settings screens of a user without a licence through
 * Robolectric, checking what each screen shows and which activity a tap starts. Each test opens
 * its screens through AppHost and lets background work run with settle or a main-looper idle. It
 * then reads the views, and reads the started-activity intents from the shadows. closeScreens
 * calls AppHost.closeAll after every test.
 */
package com.quavitec.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.quavitec.privacy.activities.FreemiumMySettingsActivity;
import com.quavitec.privacy.activities.HomeScreenActivity;
import com.quavitec.privacy.activities.SeeAllFeaturesActivity;
import com.quavitec.privacy.activities.TrialEndedActivity;
import com.quavitec.privacy.activities.TrialExpiredActivity;
import com.quavitec.privacy.events.ServiceToFragmentEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The upgrade screen (trial ended) with its feature page, the trial-expired notice and the
 * subscription settings, as a new user sees them: the licence server refuses and billing is
 * unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class TrialAndSettingsTest {

    @After
    public void closeScreens() {
        AppHost.closeAll();
    }

    // let the billing helper, the AsyncTasks and the refused server calls answer
    private static void settle() throws InterruptedException {
        // Twenty-five rounds of a 20 ms real sleep followed by 100 ms of main-looper time give
        // other threads about half a second of wall time and the main looper 2.5 s of simulated
        // time. The sleep lets work on other threads post its results before each idle runs them.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Returns the class name of the next activity started from the given one, or null when none is
     * queued. getNextStartedActivity takes the intent off the shadow's queue, so two calls see two
     * different starts.
     */
    private static String nextStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * Assumes the view with this id is a TextView; any other view type raises a
     * ClassCastException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void trialEndedShowsNoPricesRefusesToBuyAndOpensAllFeatures() throws Exception {
        // Opens the upgrade screen as a gate would, with isTrialPeriodEnded set; the title check
        // below expects this to select the trial-over text.
        Intent fromGate = new Intent(RuntimeEnvironment.getApplication(), TrialEndedActivity.class).putExtra("isTrialPeriodEnded", true);
        TrialEndedActivity upgrade = AppHost.open(TrialEndedActivity.class, fromGate);
        settle();
        assertEquals(upgrade.getString(R.string.trial_over_from_feature_title), text(upgrade, R.id.premiumTitleTextView));
        // One list row is expected for each entry of the feature_titles array.
        assertEquals(upgrade.getResources().getStringArray(R.array.feature_titles).length,
                ((RecyclerView) upgrade.findViewById(R.id.recyclerView_features)).getAdapter().getItemCount());
        // With billing unpaid no price is loaded, so both plan amounts show the price_unavailable
        // text.
        assertEquals(upgrade.getString(R.string.price_unavailable), text(upgrade, R.id.text_monthlyAmount));
        assertEquals(upgrade.getString(R.string.price_unavailable), text(upgrade, R.id.text_yearlyAmount));

        upgrade.findViewById(R.id.button_upgrade).performClick();
        settle();
        // Without a price, the upgrade tap is expected to start nothing. This is checked both as a
        // start for result and as a plain start.
        assertNull(shadowOf(upgrade).getNextStartedActivityForResult());
        assertNull(nextStarted(upgrade));

        upgrade.findViewById(R.id.text_seeAllFeatures).performClick();
        // The intent is taken directly because it is reused below to open the feature page.
        Intent features = shadowOf(upgrade).getNextStartedActivity();
        assertEquals(SeeAllFeaturesActivity.class.getName(), features.getComponent().getClassName());
        SeeAllFeaturesActivity page = AppHost.open(SeeAllFeaturesActivity.class, features);
        // The page is expected to load exactly the URL from the intent's url extra, with its
        // loading indicator still visible right after opening.
        assertEquals(features.getStringExtra("url"), shadowOf((WebView) page.findViewById(R.id.webView_seeallfeatures)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, page.findViewById(R.id.loadingDots).getVisibility());
    }

    @Test
    public void trialExpiredNoticeIsNotShownToANewUserAndLeadsToUpgradeOrSettings() throws Exception {
        AppHost.start();
        HomeScreenActivity home = AppHost.open(HomeScreenActivity.class);
        // Drains every intent the home screen queued while starting, so the check after the event
        // sees only what the event caused.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // drop what the home screen started on its own
        }
        // Posts the trial-expired check; idling the main looper lets the handler run before the
        // assertion, and a new user is expected to get no notice.
        EventBus.getDefault().post(new ServiceToFragmentEvent("checkTrialExpiredShowPopUp"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nextStarted(home));

        TrialExpiredActivity notice = AppHost.open(TrialExpiredActivity.class);
        notice.findViewById(R.id.button_upgrade).performClick();
        assertEquals(TrialEndedActivity.class.getName(), nextStarted(notice));
        // The notice is expected to finish once it has routed the user on.
        assertTrue(notice.isFinishing());

        // A fresh notice is opened because the first one is already finishing.
        notice = AppHost.open(TrialExpiredActivity.class);
        notice.findViewById(R.id.button_ContinueFree).performClick();
        // Continue free shows a confirmation dialog. Only its positive button leads on, and the
        // idle lets the posted start run.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FreemiumMySettingsActivity.class.getName(), nextStarted(notice));
        assertTrue(notice.isFinishing());
    }

    @Test
    public void mySettingsShowsNoTrialOffersAPlanAndAsksForNewDefinitions() throws Exception {
        FreemiumMySettingsActivity settings = AppHost.open(FreemiumMySettingsActivity.class);
        settle();
        assertEquals(View.GONE, settings.findViewById(R.id.linearLayout_trialPeriodLayout).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.btn_Redeem_code).getVisibility());
        // The tracker-definitions version line, built from the current_tracker_version format with
        // 2.0.4.
        assertEquals(settings.getString(R.string.current_tracker_version, "2.0.4"), text(settings, R.id.text_version));

        View update = settings.findViewById(R.id.imageView_UpdateTracker);
        update.performClick();
        // The update icon dims to half opacity as soon as it is tapped.
        assertEquals(0.5f, update.getAlpha(), 0f);
        settle();
        // After settling, no service has been started and the version line is unchanged.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(settings.getString(R.string.current_tracker_version, "2.0.4"), text(settings, R.id.text_version));

        settings.findViewById(R.id.btn_select_plan).performClick();
        Intent plan = shadowOf(settings).getNextStartedActivity();
        assertEquals(TrialEndedActivity.class.getName(), plan.getComponent().getClassName());
        // The plan button opens the upgrade screen with GoToMySettings set, and closes the
        // settings screen.
        assertTrue(plan.getBooleanExtra("GoToMySettings", false));
        assertTrue(settings.isFinishing());
    }
}
