/*
 * Drives SentinelService in Robolectric the way the system would. setUp installs a bank app,
 * switches App Sentry on through the secure preferences, creates and connects the service, and
 * replays the start it asked for. Each test installs an app through a package-added broadcast and
 * feeds accessibility events. It then reads three things: the alert views added to the window
 * manager, the package last passed to killBackgroundProcesses, and the rule and event rows in the
 * App Sentry database. controller and service are rebuilt for every test, and tearDown destroys
 * the service.
 */
package com.quavitec.intelligent.privacy.sentinel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import com.quavitec.intelligent.privacy.sentinel.enums.AppSentryDetectionEngines;
import com.quavitec.intelligent.privacy.sentinel.enums.Outcome;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppSentryDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OffenderUILoopEvents;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OverlayControlCenter;
import com.quavitec.intelligent.privacy.sentinel.services.SentinelService;
import com.quavitec.intelligent.privacy.sentinel.utils.SentinelDefinitions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

/** SentinelService as the system runs it: accessibility events, package broadcasts and its alert windows. */
@RunWith(RobolectricTestRunner.class)
public class SentinelServiceTest {

    private static final String SPY = "com.example.overlay.spy";
    private static final String BANK = "com.example.bank";
    /**
     * The install test expects this package to be classed MARKED_MALICIOUS while it asks only for
     * INTERNET, so its verdict cannot come from its permissions.
     */
    private static final String MALICIOUS = "com.example.sentinel.overlaybanker";

    private ServiceController<SentinelService> controller;
    private SentinelService service;

    @Before
    public void setUp() throws Exception {
        SentinelHost.start();
        SentinelHost.install(BANK, "Bank", false, Manifest.permission.INTERNET);
        SentinelHost.grantAll();
        SentinelHost.grantUsageAccess(BANK);
        // App Sentry is switched on; the system binds the enabled accessibility service
        SentinelDefinitions.getInstance().getSecurePreferences(SentinelHost.app()).edit().putBoolean("sentinelEnabled", true).apply();
        // Building the service does not bind it as an accessibility service, so onServiceConnected
        // is called by hand on the next line.
        controller = Robolectric.buildService(SentinelService.class).create();
        service = controller.get();
        service.onServiceConnected();
        // The intent the service started while being created and connected is delivered back to it
        // as onStartCommand with startId 1; the malicious-install test later delivers its prompt
        // with startId 2.
        controller.withIntent(shadowOf(service).getNextStartedService()).startCommand(0, 1);
        SentinelHost.idle();
    }

    @After
    public void tearDown() {
        // Destroying the service after each test keeps its receivers and windows from reaching the
        // next test.
        controller.destroy();
    }

    /** An app gets installed while the sentinel runs. */
    private void installed(String packageName, String label, String... permissions) {
        SentinelHost.install(packageName, label, false, permissions);
        // The package: data URI matches what the system sends on install; the install tests check
        // rule rows right after this, so the service stores its verdict while handling this
        // broadcast.
        SentinelHost.app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
        SentinelHost.idle();
    }

    /** The system hands the service an accessibility event of the given app. */
    private void event(int type, String packageName) {
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.setPackageName(packageName);
        // The event is sealed before dispatch, as the system does for events it hands to an
        // accessibility service.
        event.setSealed(true);
        service.onAccessibilityEvent(event);
        SentinelHost.idle();
        // Work the service posts to its own looper is run as well, so the alert window exists
        // before anything is asserted.
        shadowOf(service.looper).idle();
    }

    private List<View> windows() {
        WindowManager windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        // The shadow lists every view added through addView and not yet removed, which here are
        // the service's alert windows.
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    private String lastStopped() {
        // Robolectric's activity manager shadow records the package given to
        // killBackgroundProcesses; that record stands for the app the service stopped.
        return shadowOf((ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage();
    }

    private OverlayControlCenter rule(String packageName) throws Exception {
        // get(0) throws if the service stored no rule for the package, which fails the test early.
        return AppSentryDatabaseHelper.getHelper(service).getOverlayControlCenterDao().queryForEq("packageName", packageName).get(0);
    }

    private OffenderUILoopEvents liveEvent() throws Exception {
        // Takes the first stored event; each test produces at most one overlay event.
        return AppSentryDatabaseHelper.getHelper(service).getOffenderUILoopEventsDao().queryForAll().get(0);
    }

    /** Spy draws over Bank, which the user has just tapped in. */
    private View overlayOverBank() {
        // The click makes Bank the app in use; the window change that follows from Spy is then
        // read as Spy drawing over Bank.
        event(AccessibilityEvent.TYPE_VIEW_CLICKED, BANK);
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, SPY);
        assertEquals(1, windows().size());
        View alert = windows().get(0);
        assertEquals("Overlay Spy", ((TextView) alert.findViewById(R.id.text_offenderAppName)).getText().toString());
        assertEquals(service.getString(R.string.spying_alert_for_target, "Bank"),
                ((TextView) alert.findViewById(R.id.text_offenderPermissionTitle)).getText().toString());
        return alert;
    }

    @Test
    public void overlayAlertIsolateStoresTheOutcomeAndTheAppIsStopped() throws Exception {
        // Asking for SYSTEM_ALERT_WINDOW together with PACKAGE_USAGE_STATS gets the app a
        // QUARANTINED rule from its install alone, detected by the SYSTEM_ALERT_WINDOW engine.
        installed(SPY, "Overlay Spy", Manifest.permission.SYSTEM_ALERT_WINDOW, Manifest.permission.PACKAGE_USAGE_STATS);
        assertEquals(Outcome.QUARANTINED, rule(SPY).getOutcome());
        assertEquals(AppSentryDetectionEngines.SYSTEM_ALERT_WINDOW, rule(SPY).getOverlayType());

        View alert = overlayOverBank();
        // The offender is already stopped when the alert shows, before the user picks anything.
        assertEquals(SPY, lastStopped());
        assertEquals(SPY, liveEvent().getOffenderPackage());
        assertEquals(BANK, liveEvent().getTargetPackage());

        // Isolating writes the user's choice to both the rule and the live event, and closes the
        // alert.
        alert.findViewById(R.id.button_isloated).performClick();
        assertTrue(windows().isEmpty());
        assertEquals(Outcome.BLOCKED, rule(SPY).getOutcome());
        assertEquals("user", rule(SPY).getUpdatedBy());
        assertEquals(Outcome.BLOCKED, liveEvent().getEventStatus());

        // Once the rule is BLOCKED, a further window change from Spy raises no alert.
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, SPY);
        assertTrue(windows().isEmpty());
    }

    @Test
    public void overlayAlertTrustLetsTheAppDrawFromThenOn() throws Exception {
        // GET_TASKS takes the place of PACKAGE_USAGE_STATS here; the alert still appears.
        installed(SPY, "Overlay Spy", Manifest.permission.SYSTEM_ALERT_WINDOW, Manifest.permission.GET_TASKS);
        overlayOverBank().findViewById(R.id.button_trusted).performClick();
        assertEquals(Outcome.ALLOWED, rule(SPY).getOutcome());
        assertEquals(Outcome.ALLOWED, liveEvent().getEventStatus());

        // After the user trusts the app, its windows no longer raise an alert.
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, SPY);
        assertTrue(windows().isEmpty());
    }

    @Test
    public void maliciousInstallIsBlockedStoppedOfferedForUninstallAndForgottenOnRemoval() throws Exception {
        installed(MALICIOUS, "Overlay Banker", Manifest.permission.INTERNET);
        assertEquals(Outcome.BLOCKED, rule(MALICIOUS).getOutcome());
        assertEquals(AppSentryDetectionEngines.MARKED_MALICIOUS, rule(MALICIOUS).getOverlayType());

        // A malicious install makes the service start itself with the uninstall prompt command;
        // the test delivers that intent as the system would.
        Intent prompt = shadowOf(service).getNextStartedService();
        assertEquals(SentinelService.Command.prompt_uninstall_for_malicious, prompt.getSerializableExtra(SentinelService.EXTRA_COMMAND));
        controller.withIntent(prompt).startCommand(0, 2);
        View uninstall = windows().get(0);
        assertEquals("Overlay Banker", ((TextView) uninstall.findViewById(R.id.text_offenderAppName)).getText().toString());
        // Tapping uninstall starts the system uninstall screen for the package and removes the
        // prompt window.
        uninstall.findViewById(R.id.button_uninstall).performClick();
        Intent started = shadowOf(service).getNextStartedActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, started.getAction());
        assertEquals("package:" + MALICIOUS, started.getDataString());
        assertTrue(windows().isEmpty());

        // Even a content change from the blocked app gets it stopped again.
        event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, MALICIOUS);
        assertEquals(MALICIOUS, lastStopped());

        // Removal clears both the rule and the suspicious-app rows for the package.
        SentinelHost.app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + MALICIOUS)));
        SentinelHost.idle();
        assertEquals(0, AppSentryDatabaseHelper.getHelper(service).getOverlayControlCenterDao().countOf());
        assertEquals(0, AppSentryDatabaseHelper.getHelper(service).getSuspiciousAppDao().countOf());
    }
}
