/*
 * Drives the onboarding step that asks for Android VPN consent and then moves the user on.
 * onResume wires the Proceed button, which asks for consent through VpnService.prepare, or goes
 * straight on when the stored blockerEnabled flag is already true. The consent result comes back
 * through onActivityResult, which records it, starts BlockerService and schedules the move to
 * PrivacyProtectedActivity. A ServiceToFragmentEvent carrying rebootrequiredforvpn instead shows a
 * one-time reboot dialog and resets the stored flags. All state is shared through the
 * application's secure preferences, and events arrive only between onStart and onStop.
 */
package com.quavitec.privacy.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.quavitec.intelligent.privacy.sentinel.utils.blanket.SecuredSharedPreferences;
import com.quavitec.privacy.R;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.events.ServiceToFragmentEvent;
import com.quavitec.privacy.services.BlockerService;
import com.quavitec.privacy.utils.blanket.StringUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RequestVpnPermissionOnBoardingActivity extends AppCompatActivity
{
    /**
     * Set to true once the reboot dialog has been shown, and cleared again in onCreate.
     */
    public boolean mRebootPrompted;
    public TextView mActivationDoneTitleView,mActivationDoneDescView,mSecurityReminderDescView,mSecurityReminderTitleView;
    public Button mProceedButton,mSkipButton;

    /**
     * Intent extra key; when it is present, the Proceed button leaves BlockerService running or
     * stopped as it is.
     */
    public final String EXTRA_APPROVE = "Approve";
    /**
     * Request code that ties the consent screen's answer back to onActivityResult; the Proceed
     * button also passes it when it calls onActivityResult directly.
     */
    public final int REQUEST_VPN = 1;
    /**
     * Reboot hint dialog, kept so onPause and its OK button can dismiss it; null until the first
     * reboot event.
     */
    public AlertDialog reboot;
    /**
     * Guards the reboot dialog so it appears at most once per activity instance; set to true in
     * onCreate and cleared the first time the dialog is shown.
     */
    public boolean mRebootHintOccurred = true;

    /**
     * Gives PROTECTION_LEVEL a STANDARD default only when it is missing or empty, so an existing
     * level is kept. It then opens PrivacyProtectedActivity and finishes this screen; NO_HISTORY
     * keeps the target off the back stack once the user leaves it, and CLEAR_TOP drops any
     * activities above an existing instance.
     */
    private void saveDefaultProtectionLvl(final SecuredSharedPreferences prefs)
    {
        if (TextUtils.isEmpty(prefs.getString("PROTECTION_LEVEL", ""))) {
            prefs.edit().putString("PROTECTION_LEVEL", "STANDARD").apply();
        }
        final Intent intent = new Intent(RequestVpnPermissionOnBoardingActivity.this, PrivacyProtectedActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Does nothing unless blockerEnabled is true. Otherwise it waits 1100 ms and then, if the flag
     * is still true, saves the default level and leaves. The Handler is built on the main thread
     * here, so the delayed run also happens there.
     */
    private void transitionToDashboard(final SecuredSharedPreferences prefs) {
        if (prefs.getBoolean("blockerEnabled", false)) {
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (prefs.getBoolean("blockerEnabled", false)) {
                        saveDefaultProtectionLvl(prefs);
                    }
                }
            }, 1100);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only the consent request; every other request code goes to the superclass.
        if(requestCode == REQUEST_VPN) {
            final SecuredSharedPreferences prefs = UltimatePrivacyApplication.getInstance().getSecurePreferences();

            // Blocker enabled
            prefs.edit().putBoolean("blockerEnabled", resultCode == RESULT_OK).apply();

            // Start background service
            if (resultCode == RESULT_OK) {
                // This runs only after consent. A cancelled dialog leaves blockerEnabled false and
                // keeps the user on this screen. The flag has just been written as true, which is
                // the value transitionToDashboard checks.
                BlockerService.start("prepared", getApplicationContext(), RequestVpnPermissionOnBoardingActivity.class.getSimpleName() + " 176");
                transitionToDashboard(prefs);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation_success);

        // These are diagnostics only. The thread policy logs disk reads, disk writes and network
        // use on the main thread; the VM policy logs leaked SQLite or closable objects and then
        // kills the process.
        if (StringUtils.equalsIgnoreCase("release", "developer")) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads()
                    .detectDiskWrites()
                    .detectNetwork()   // or .detectAll() for all detectable problems
                    .penaltyLog()
                    .build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects()
                    .detectLeakedClosableObjects()
                    .penaltyLog()
                    .penaltyDeath()
                    .build());
        }

        // Re-arms the one-time reboot dialog for this new instance.
        mRebootHintOccurred = true;

        mRebootPrompted = false;

        // Views are looked up once here. onResume styles them and sets their listeners, so it
        // depends on onCreate having run first.
        mActivationDoneTitleView = findViewById(R.id.text_activationDoneTitle);

        mActivationDoneDescView = findViewById(R.id.text_activationDoneDesc);

        mSecurityReminderDescView = findViewById(R.id.text_securityReminderDesc);

        mSecurityReminderTitleView = findViewById(R.id.text_securityReminderTitle);

        mProceedButton = findViewById(R.id.button_proceed);

        mSkipButton = findViewById(R.id.button_skip);
    }

    /**
     * Runs on the main thread but is queued, so the poster never runs it inline. Any message other
     * than rebootrequiredforvpn is ignored, and repeats after the first are dropped by
     * mRebootHintOccurred.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(ServiceToFragmentEvent event) {
        String message = event.message;
        if("rebootrequiredforvpn".equals(message)) {
            if(mRebootHintOccurred) {
                SecuredSharedPreferences prefs = UltimatePrivacyApplication.getInstance().getSecurePreferences();

                mRebootHintOccurred = false;

                // Inflated with a null parent because the dialog supplies its own container.
                final View view = LayoutInflater.from(RequestVpnPermissionOnBoardingActivity.this).inflate(R.layout.ng_reboot_hint_for_vpn, null, false);

                Button button = view.findViewById(R.id.tbOk);

                // The dialog is not cancelable, so back presses and outside taps don't close it;
                // only the OK button or onPause dismisses it.
                reboot = new AlertDialog.Builder(RequestVpnPermissionOnBoardingActivity.this)
                        .setView(view)
                        .setCancelable(false)
                        .setOnDismissListener(dialogInterface -> {

                        })
                        .create();

                button.setOnClickListener(v ->{
                    if (reboot != null) {
                        reboot.dismiss();
                    }
                });

                if (reboot != null) {
                    reboot.show();
                }

                // Consent is treated as not in effect until the reboot. The stored flag goes back
                // to false, so the next Proceed tap runs the consent path again, and the level
                // returns to STANDARD.
                prefs.edit().putBoolean("blockerEnabled", false).apply();
                prefs.edit().putString("PROTECTION_LEVEL", "STANDARD").apply();

                mRebootPrompted = true;
            }
        }
    }
    /**
     * Dismisses the reboot dialog when the screen leaves the foreground. mRebootHintOccurred stays
     * false, so the dialog does not come back on resume.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(reboot != null) {
            reboot.dismiss();
        }
    }
    /**
     * Fonts and both click listeners are set again on every resume. Setting a listener replaces
     * the earlier one, so a tap never fires twice.
     */
    @Override
    public void onResume() {
        super.onResume();

        final Context context = getApplicationContext();

        final SecuredSharedPreferences prefs = UltimatePrivacyApplication.getInstance().getSecurePreferences();

        Typeface regularFont = ResourcesCompat.getFont(getApplicationContext(),R.font.rubik_regular);

        Typeface mediumFont = ResourcesCompat.getFont(getApplicationContext(),R.font.rubik_medium);

        mActivationDoneTitleView.setTypeface(mediumFont);

        mActivationDoneDescView.setTypeface(regularFont) ;

        mSecurityReminderTitleView.setTypeface(mediumFont);

        mSecurityReminderDescView.setTypeface(regularFont);

        mProceedButton.setTypeface(regularFont);

        mSkipButton.setTypeface(regularFont);

        mProceedButton.setOnClickListener(v -> {
            // Start or stop the service to match the stored blocker state
            boolean enabled = prefs.getBoolean("blockerEnabled", false);
            // With the Approve extra present, the service is left as it is.
            if (!getIntent().hasExtra(EXTRA_APPROVE)) {
                if (enabled)
                    BlockerService.start("UI",context, RequestVpnPermissionOnBoardingActivity.class.getSimpleName() + " 138");
                else
                    BlockerService.stop("UI",context, RequestVpnPermissionOnBoardingActivity.class.getSimpleName() + " 140");
            }

            // If user has never seen VPN dialog, invoke it now
            Intent prepare = VpnService.prepare(context);
            // prepare is null when this app already holds VPN consent, so the result is delivered
            // at once as RESULT_OK. Otherwise the system consent screen is launched and its answer
            // arrives in onActivityResult. When the flag is already true, the user goes straight
            // on.
            if (!enabled) {
                if (prepare == null)
                    onActivityResult(REQUEST_VPN, RESULT_OK,null);
                else {
                    startActivityForResult(prepare, REQUEST_VPN);
                }
            } else {
                transitionToDashboard(prefs);
            }
        });

        // Skip marks onboarding as done and sets blockerEnabled to true, without asking for VPN
        // consent or starting BlockerService here, then opens HomeScreenActivity.
        mSkipButton.setOnClickListener(v->{
            prefs.edit().putBoolean("FIRST_LAUNCH", false).apply();
            prefs.edit().putBoolean("blockerEnabled", true).apply();
            final Intent intent = new Intent(RequestVpnPermissionOnBoardingActivity.this, HomeScreenActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        });
    }

    /**
     * Registers for events while the screen is visible; the isRegistered check avoids the
     * exception EventBus throws on a second registration.
     */
    @Override
    public void onStart() {
        super.onStart();
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Unregisters on stop, so reboot events posted while this screen is hidden are not delivered
     * to it.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }


}
