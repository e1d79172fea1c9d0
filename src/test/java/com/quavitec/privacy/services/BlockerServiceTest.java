/*
 * Robolectric tests of BlockerService's lifecycle, driven through the Tunnel helper, which
 * installs apps, runs queued service starts and waits for conditions. The first test turns
 * protection on from the home screen's switch, raises a native error, reloads, and then switches
 * off. It checks the preference, the foreground notification, the error notification and that the
 * engine thread and service stop. The second test revokes the VPN and checks that protection is
 * recorded as off and that the user is told.
 */
package com.quavitec.privacy.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;


import com.quavitec.privacy.AppHost;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.SecuredSharedPreferences;
import com.quavitec.privacy.R;
import com.quavitec.privacy.activities.HomeScreenActivity;
import com.quavitec.privacy.activities.MainActivity;
import com.quavitec.privacy.application.UltimatePrivacyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class BlockerServiceTest {
    private static final int APP_UID = 10123;
    /**
     * One per test, and closed in tearDown whether the test passes or fails.
     */
    private final Tunnel tunnel = new Tunnel();
    private SecuredSharedPreferences prefs;

    @Before
    public void setUp() {
        // Registers the package under APP_UID before each test, so the service has an app to map.
        Tunnel.installApp("com.example.news", APP_UID);
        prefs = UltimatePrivacyApplication.getInstance().getSecurePreferences();
    }

    @After
    public void tearDown() {
        tunnel.close();
    }

    @Test
    public void drawerSwitchTurnsTheVpnOnAndOff() throws Exception {
        ShadowVpnService.setPrepareResult(null); // the user consents to the VPN
        AppHost.open(MainActivity.class); // the splash seeds the tunnel settings
        AppHost.start(); // as the manifest's WorkManagerInitializer would (Robolectric starts no providers)
        HomeScreenActivity home = AppHost.open(HomeScreenActivity.class);

        // Checking the switch queues a service start; runStartedServices runs it and returns the
        // service the test inspects.
        home.mFirewallSwitch.setChecked(true);
        BlockerService service = tunnel.runStartedServices();
        tunnel.awaitRunning();

        assertTrue(prefs.getBoolean("blockerEnabled", false));
        assertTrue(service.mapUidAllowed.containsKey(APP_UID));
        // Kept so the later stop check looks at this same thread, even after a reload has replaced
        // the field.
        Thread engine = service.tunnelThread;
        assertTrue(engine.isAlive());
        assertEquals(BlockerService.NOTIFY_ENFORCING, shadowOf(service).getLastForegroundNotificationId());
        Notification enforcing = shadowOf(service).getLastForegroundNotification();
        assertEquals(service.getString(R.string.msg_started), shadowOf(enforcing).getContentText().toString());

        // a native error warns the user; the next good reload takes the warning away
        java.lang.reflect.Method nativeError = BlockerService.class.getDeclaredMethod("nativeError", int.class, String.class);
        // nativeError is not public, so reflection must lift the access check before invoking it.
        nativeError.setAccessible(true);
        nativeError.invoke(service, 5, "I/O error"); // as the native engine calls it
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(BlockerService.NOTIFY_ERROR));
        // The reload only queues a command; the next line runs it, and a successful reload clears
        // NOTIFY_ERROR.
        BlockerService.reload("test", service, "BlockerServiceTest");
        tunnel.runStartedServices();
        Tunnel.await("warning removed", () -> shadowOf(nm).getNotification(BlockerService.NOTIFY_ERROR) == null);

        home.mFirewallSwitch.setChecked(false);
        tunnel.runStartedServices();

        assertFalse(prefs.getBoolean("blockerEnabled", false));
        // The VPN field must be null and the engine thread captured earlier must have ended.
        Tunnel.await("tunnel stopped", () -> service.vpn == null && !engine.isAlive());
        Tunnel.await("service stopped", () -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void revokeTurnsProtectionOffAndTellsTheUser() {
        BlockerService service = tunnel.turnOn();

        // Called directly, the way the system calls it when another VPN takes over or the user
        // revokes consent.
        service.onRevoke();

        assertFalse(prefs.getBoolean("blockerEnabled", false));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification revoked = shadowOf(nm).getNotification(BlockerService.NOTIFY_DISABLED);
        assertNotNull(revoked);
        assertEquals(service.getString(R.string.rm_msg_revoked), shadowOf(revoked).getContentText().toString());
    }
}
