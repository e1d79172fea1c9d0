/*
 * Runs the scan of the installed apps against a package list the test builds in the package
 * manager shadow. Each test first clears Rule's cache so the scan lists only those packages. The
 * onboarding pages advance on timers and animations, so waitFor alternates real sleeps with
 * simulated main-looper time until the fragment in frame_container changes. The text, click and
 * preference checks then run on whichever page is current.
 */
package com.quavitec.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quavitec.intelligent.privacy.sentinel.utils.blanket.SecuredSharedPreferences;
import com.quavitec.privacy.activities.HomeScreenActivity;
import com.quavitec.privacy.activities.ScanMobileActivity;
import com.quavitec.privacy.activities.TrialEndedActivity;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.fragments.ApplyingProtectionFragment;
import com.quavitec.privacy.fragments.BlockInternetForAppsFragment;
import com.quavitec.privacy.fragments.PermissionsAndRiskFragment;
import com.quavitec.privacy.helpers.blocker.Rule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.function.BooleanSupplier;

/**
 * The scan of the installed apps: the onboarding scan's pages (scanning, permissions and risk,
 * block internet for apps, applying protection) and "Scan now" from the home drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    @Before
    public void freshPackageList() {
        // Rule's cache is cleared before each test, so a package list read by an earlier test does
        // not carry over.
        Rule.clearCache(RuntimeEnvironment.getApplication());
    }

    @After
    public void closeScreens() {
        AppHost.closeAll();
    }

    private static SecuredSharedPreferences prefs() {
        return UltimatePrivacyApplication.getInstance().getSecurePreferences();
    }

    // the pages run on timers and animations: let them run and keep the main looper going
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 3000 rounds of 10 ms real sleep plus 50 ms simulated time, which is about 30 s
        // real and 150 s simulated, before "timed out" fails the test.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static void install(String packageName, int uid, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // Distinct uids matter: the blocking flag is stored per uid, as in
        // APP_BLOCK_INTERNET_10103.
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = packageName;
        // An app asking for nothing is given null rather than an empty array.
        info.requestedPermissions = permissions.length == 0 ? null : permissions;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static Fragment page(ScanMobileActivity scan) {
        // The current page is whichever fragment occupies frame_container.
        return scan.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    private static String text(Fragment page, int id) {
        return ((TextView) page.requireView().findViewById(id)).getText().toString();
    }

    @Test
    public void onboardingScanShowsRiskCountsBlocksRecommendedAppsAndEndsAtHome() throws Exception {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Only CAMERA gets a PermissionInfo, marked dangerous; the vendor permission has none,
        // which the counts below depend on.
        PermissionInfo camera = new PermissionInfo();
        camera.name = "android.permission.CAMERA";
        camera.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
        packages.addPermissionInfo(camera);
        install("com.example.camera", 10101, "android.permission.CAMERA");
        install("com.example.vendor", 10102, "com.example.vendor.permission.PRIVATE");
        install("com.facebook.services", 10103);

        ScanMobileActivity scan = AppHost.open(ScanMobileActivity.class);
        waitFor(() -> page(scan) instanceof PermissionsAndRiskFragment);
        Fragment risk = page(scan);
        // camera: dangerous; vendor and this app itself: permissions the package manager does not
        // describe; the facebook package asks for none
        assertEquals("1", text(risk, R.id.text_highRiskCount));
        assertEquals("2", text(risk, R.id.text_mediumRiskCount));
        assertEquals("1", text(risk, R.id.text_lowRiskCount));

        risk.requireView().findViewById(R.id.button_proceed).performClick();
        // Waiting for the skip button to show lets the page finish its intro before the block
        // button is tapped.
        waitFor(() -> page(scan) instanceof BlockInternetForAppsFragment
                && page(scan).requireView().findViewById(R.id.button_skip).getVisibility() == android.view.View.VISIBLE);
        page(scan).requireView().findViewById(R.id.button_blockInternet).performClick();
        waitFor(() -> page(scan) instanceof ApplyingProtectionFragment);
        // Only uid 10103 is checked; it belongs to the package that requests no permissions.
        assertTrue(prefs().getBoolean("APP_BLOCK_INTERNET_10103", false));
        // The same choice is also kept by package name in the "wifi" preferences file.
        assertTrue(scan.getSharedPreferences("wifi", 0).getBoolean("com.facebook.services", false));

        // Applying protection ends with a dialog; its proceed button closes onboarding.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog started = ShadowDialog.getLatestDialog();
        started.findViewById(R.id.button_proceed).performClick();
        // Proceed clears FIRST_LAUNCH, starts home and finishes the scan screen.
        assertFalse(prefs().getBoolean("FIRST_LAUNCH", true));
        Intent next = shadowOf(scan).getNextStartedActivity();
        assertEquals(HomeScreenActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(scan.isFinishing());
    }

    @Test
    public void scanNowFromTheHomeDrawerEndsAtTrialEndedForANewUser() {
        // what the manifest's WorkManager initializer does as the app starts
        AppHost.start();
        HomeScreenActivity home = AppHost.open(HomeScreenActivity.class);
        home.mNavigationView.getMenu().performIdentifierAction(R.id.menu_nav_scan_now, 0);
        // The start is read with no idling, so the click routes to the trial-ended screen at once,
        // without running a scan.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(TrialEndedActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isTrialPeriodEnded", false));
    }
}
