/*
 * Starts the app and walks a new user through onboarding by opening each screen through AppHost.
 * After each step the test reads the next explicitly started activity and the secure preferences.
 * Splash and screen delays run on the simulated main-looper clock through idleFor. Background work
 * that answers on the main looper is awaited with waitFor's real-time polling. AppHost.closeAll
 * ends the screens after every test.
 */
package com.quavitec.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quavitec.intelligent.privacy.sentinel.utils.blanket.SecuredSharedPreferences;
import com.quavitec.privacy.activities.HomeScreenActivity;
import com.quavitec.privacy.activities.MainActivity;
import com.quavitec.privacy.activities.OnBoardingRedeemCodeActivity;
import com.quavitec.privacy.activities.PrivacyProtectedActivity;
import com.quavitec.privacy.activities.RequestVpnPermissionOnBoardingActivity;
import com.quavitec.privacy.activities.SecureAndProtectOnBoardingActivity;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.services.BlockerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Start (splash, routing, referral link) and the onboarding of a new user: device validation,
 * VPN consent or skip, the "privacy protected" screen and the activation-code checks.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndOnboardingTest {

    private static SecuredSharedPreferences prefs() {
        return UltimatePrivacyApplication.getInstance().getSecurePreferences();
    }

    private static void idleFor(long millis) {
        // Moves the simulated clock forward and runs every main-looper task that falls due within
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // background work (AsyncTask, Volley, Retrofit) answers on the main looper
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 20 ms, so about ten seconds of real time.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static String nextStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Returns null both when nothing was started and when the start was an implicit intent;
        // each call consumes one intent.
        return next == null || next.getComponent() == null ? null : next.getComponent().getClassName();
    }

    private static MainActivity launch(Intent intent) {
        return AppHost.open(MainActivity.class, intent);
    }

    @After
    public void tearDown() {
        AppHost.closeAll();
    }

    @Test
    public void launcherShowsSplashThenOnboardingForANewUserAndHomeOnceOnboardingIsDone() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher intent is resolved through the package manager, and the resolved component
        // is set on it as the system would deliver it.
        Intent resolved = new Intent(launcher).setComponent(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launcher, 0).activityInfo.getComponentName());
        MainActivity splash = launch(resolved);
        assertFalse(((TextView) splash.findViewById(R.id.redmorphTitle)).getText().toString().isEmpty());
        // Routing falls between 2400 and 2600 simulated ms after the splash opens: nothing has
        // started at 2400, onboarding has by 2600.
        idleFor(2400);
        assertNull(nextStarted(splash));
        idleFor(200);
        assertEquals(SecureAndProtectOnBoardingActivity.class.getName(), nextStarted(splash));
        idleFor(2600);
        assertNull(nextStarted(splash)); // one start routes once
        // The first start writes the user rules file and turns the filter preference on.
        assertTrue(new File(splash.getFilesDir(), "user_defined_rules.json").exists());
        assertTrue(prefs().getBoolean("filter", false));

        // onboarding ends with the VPN step; skipping it marks the first launch done
        RequestVpnPermissionOnBoardingActivity vpnStep = AppHost.open(RequestVpnPermissionOnBoardingActivity.class);
        // Skipping the VPN step goes home and marks FIRST_LAUNCH false.
        vpnStep.findViewById(R.id.button_skip).performClick();
        assertEquals(HomeScreenActivity.class.getName(), nextStarted(vpnStep));
        assertFalse(prefs().getBoolean("FIRST_LAUNCH", true));

        // A second start from the same launcher intent, once onboarding is done, routes to home
        // after the same delay.
        MainActivity secondStart = launch(resolved);
        idleFor(2600);
        assertEquals(HomeScreenActivity.class.getName(), nextStarted(secondStart));
    }

    @Test
    public void referralLinkWithUidOpensOnboardingWithTheReferrer() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ultimateprivacy://referral?uid=REF42"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, 0).activityInfo.name);
        // setClass builds the screen directly with the link's data kept.
        MainActivity splash = launch(link.setClass(RuntimeEnvironment.getApplication(), MainActivity.class));
        // The start is read with no idling: a referral link routes at once, unlike the splash
        // delay.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(SecureAndProtectOnBoardingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("REF42", next.getStringExtra("uniqueReferrerID"));
        AppHost.open(SecureAndProtectOnBoardingActivity.class, next);
        // The onboarding screen stores the referrer from the extra in the secure preferences.
        assertEquals("REF42", prefs().getString("UniqueReferralID", ""));
    }

    @Test
    public void deviceValidationThatCannotGoOnEndsAtTheAppsBlockingDialog() throws Exception {
        SecureAndProtectOnBoardingActivity onboarding = AppHost.open(SecureAndProtectOnBoardingActivity.class);
        // Validation runs in the background after the screen opens; in this environment it cannot
        // go on and ends in the unknown-serial dialog.
        idleFor(2000);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(onboarding.getString(R.string.error_title_for_unknown_serial),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Accepting the dialog finishes onboarding without starting another screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(100);
        assertTrue(onboarding.isFinishing());
        assertNull(nextStarted(onboarding));
        // nothing on this path ends the first launch or stores a licence state
        assertFalse(prefs().contains("FIRST_LAUNCH"));
        assertFalse(prefs().contains("devicePhase"));
    }

    @Test
    public void vpnConsentGrantedTurnsProtectionOnAndOpensPrivacyProtected() {
        // A null prepare result means VPN consent is already granted, so proceed turns protection
        // on without asking.
        ShadowVpnService.setPrepareResult(null);
        RequestVpnPermissionOnBoardingActivity vpnStep = AppHost.open(RequestVpnPermissionOnBoardingActivity.class);
        vpnStep.findViewById(R.id.button_proceed).performClick();
        assertTrue(prefs().getBoolean("blockerEnabled", false));
        boolean started = false;
        Intent service;
        // Every started service is drained; any single start command to BlockerService satisfies
        // the check.
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            started |= BlockerService.class.getName().equals(service.getComponent().getClassName())
                    && BlockerService.Command.start == service.getSerializableExtra(BlockerService.EXTRA_COMMAND);
        }
        assertTrue(started);
        // 1100 ms later the privacy protected screen opens, with the protection level set to
        // STANDARD.
        idleFor(1100);
        assertEquals(PrivacyProtectedActivity.class.getName(), nextStarted(vpnStep));
        assertEquals("STANDARD", prefs().getString("PROTECTION_LEVEL", ""));
    }

    @Test
    public void vpnConsentRefusedKeepsProtectionOffOnTheSameStep() {
        // Here prepare keeps its default result, so proceed starts the consent screen for a
        // result.
        RequestVpnPermissionOnBoardingActivity vpnStep = AppHost.open(RequestVpnPermissionOnBoardingActivity.class);
        vpnStep.findViewById(R.id.button_proceed).performClick();
        Intent consent = shadowOf(vpnStep).getNextStartedActivityForResult().intent;
        assertNotNull(consent);
        // The user's refusal is handed back as RESULT_CANCELED; the step then neither enables the
        // blocker, moves on nor finishes.
        shadowOf(vpnStep).receiveResult(consent, Activity.RESULT_CANCELED, null);
        idleFor(1200);
        assertFalse(prefs().getBoolean("blockerEnabled", true));
        assertNull(nextStarted(vpnStep));
        assertFalse(vpnStep.isFinishing());
    }

    @Test
    public void privacyProtectedContinueEndsOnboardingAtHome() throws Exception {
        PrivacyProtectedActivity done = AppHost.open(PrivacyProtectedActivity.class);
        Button proceed = done.findViewById(R.id.button_privacyProtected_continue);
        // the licence server refuses the attributes call; the button comes back
        waitFor(proceed::isEnabled);
        // Once the call fails, the button's label returns to the continue text.
        assertEquals(done.getString(R.string.continue_text), proceed.getText().toString());
        proceed.performClick();
        assertEquals(HomeScreenActivity.class.getName(), nextStarted(done));
        assertFalse(prefs().getBoolean("FIRST_LAUNCH", true));
    }

    @Test
    public void activationCodesShorterThanNineCharactersAreRefused() throws Exception {
        PrivacyProtectedActivity done = AppHost.open(PrivacyProtectedActivity.class);
        TextView redeem = done.findViewById(R.id.text_Redeem);
        // The redeem link shows only after the screen's background work returns.
        waitFor(() -> redeem.getVisibility() == View.VISIBLE);
        redeem.performClick();
        Dialog codeDialog = ShadowDialog.getLatestDialog();
        // The dialog and the redeem screen apply the same length rule to the code.
        assertCodeChecked(codeDialog.findViewById(R.id.editText_activationCode), codeDialog.findViewById(R.id.button_proceed));
        codeDialog.findViewById(R.id.button_proceed).performClick();
        // The refusal opens a new dialog, so the wait holds until the latest dialog is no longer
        // the code dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != codeDialog);
        assertEquals(done.getString(R.string.error_title_for_unknown_serial),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());

        OnBoardingRedeemCodeActivity redeemStep = AppHost.open(OnBoardingRedeemCodeActivity.class);
        Button submit = redeemStep.findViewById(R.id.button_proceed);
        assertCodeChecked(redeemStep.findViewById(R.id.editText_activationCode), submit);
        submit.performClick();
        TextView error = redeemStep.findViewById(R.id.textView_errorMsg);
        // The redeem screen reports the refusal inline rather than in a dialog, and it stays open.
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(redeemStep.getString(R.string.error_desc_for_unknown_serial), error.getText().toString());
        assertNull(nextStarted(redeemStep));
    }

    // empty and 8 characters keep the submit button off; 9 turn it on
    private static void assertCodeChecked(EditText code, Button submit) {
        assertFalse(submit.isEnabled());
        // Each setText is checked with no idling, so the button's state follows the text change at
        // once.
        code.setText("ABCD1234");
        assertFalse(submit.isEnabled());
        code.setText("");
        assertFalse(submit.isEnabled());
        code.setText("ABCD12345");
        assertTrue(submit.isEnabled());
    }
}
