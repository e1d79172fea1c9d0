/*
 * Shows whether the sentinel feature is active and whether its three required permissions
 * (accessibility service, drawing over other apps, and usage access) are granted, and lets the
 * user open the matching system settings screen for each. onCreate sets up the toolbar title and
 * fonts and stores the views that later steps update. Each onResume runs a status task whose
 * callback refreshes the status text and the three button labels; if any permission is missing, it
 * also clears the stored "sentinelEnabled" flag and stops the service. A button's current label
 * decides whether its dialog explains granting or revoking, and the dialog's proceed button opens
 * the relevant settings screen.
 */
package com.quavitec.intelligent.privacy.sentinel.activities;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.quavitec.intelligent.privacy.sentinel.R;
import com.quavitec.intelligent.privacy.sentinel.services.SentinelService;
import com.quavitec.intelligent.privacy.sentinel.tasks.AppSentryServiceStatusTask;
import com.quavitec.intelligent.privacy.sentinel.tasks.IServiceStatusProcessor;
import com.quavitec.intelligent.privacy.sentinel.utils.SentinelDefinitions;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.SecuredSharedPreferences;

public class AppSentrySettingsActivity extends AppCompatActivity {
    /**
     * Only views that the onResume callback or the click listeners touch after onCreate are kept
     * as fields; the others stay local because they are only styled once.
     */
    public TextView mSentinelStatusView, mUsageStatsDesc, mUsageStatsTitle, mSystemAlertWindowTitle, mSystemAlertWindowDesc;
    public Button mGrantAccessibilityServiceBtn, mGrantSystemAlertWindowBtn, mGrantUsageStatsBtn;
    public View accessbilityDivier, usageStatsViewDivider;

    @SuppressLint("StaticFieldLeak")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_sentry_main_parent);

        Toolbar toolbar = findViewById(R.id.toolbar);

        // The title is a hand-built TextView so a custom font and size can be applied, which the
        // default action bar title does not allow here.
        TextView textView = new TextView(getApplicationContext());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(layoutParams);
        textView.setText(getResources().getString(R.string.title_activity_app_sentinel_settings));
        textView.setTextSize(18f);
        textView.setTextColor(Color.parseColor("#FFFFFF"));
        textView.setTypeface(ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular));

        // setSupportActionBar must come first, otherwise getSupportActionBar() returns null and
        // none of the title setup below would run.
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // setDisplayOptions replaces every display flag with DISPLAY_SHOW_CUSTOM alone, so the
            // up arrow has to be enabled afterwards; in the reverse order its flag would be
            // cleared.
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(textView);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        TextView textHeading = findViewById(R.id.text_sentinelService);
        mSentinelStatusView = findViewById(R.id.text_sentinelStatus);
        TextView mSentinelProtectionDesc = findViewById(R.id.text_SentinelProtectionDesc);
        TextView mAccessibilityServiceTitle = findViewById(R.id.text_AccessibilityServiceTitle);
        TextView mAccessibilityServiceDesc = findViewById(R.id.text_AccessibilityServiceDesc);
        mGrantAccessibilityServiceBtn = findViewById(R.id.button_GrantAccessibilityServicePermission);
        mSystemAlertWindowTitle = findViewById(R.id.text_SystemAlertWindowTitle);
        mSystemAlertWindowDesc = findViewById(R.id.text_SystemAlertWindowDesc);
        mGrantSystemAlertWindowBtn = findViewById(R.id.button_GrantSystemAlertWindowPermission);
        mUsageStatsTitle = findViewById(R.id.text_UsageStatsTitle);
        mUsageStatsDesc = findViewById(R.id.text_UsageStatsDesc);
        mGrantUsageStatsBtn = findViewById(R.id.button_GrantUsageStats);
        accessbilityDivier = findViewById(R.id.view_viewDivider2);
        usageStatsViewDivider = findViewById(R.id.view_viewDivider4);

        // Each font is loaded once and shared by all the views below: medium for headings and
        // status, light for descriptions and buttons.
        Typeface rubikMedium = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_medium);
        Typeface rubikLight = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_light);
        textHeading.setTypeface(rubikMedium);
        mSentinelStatusView.setTypeface(rubikMedium);
        mSentinelProtectionDesc.setTypeface(rubikLight);
        mAccessibilityServiceTitle.setTypeface(rubikMedium);
        mAccessibilityServiceDesc.setTypeface(rubikLight);
        mSystemAlertWindowTitle.setTypeface(rubikMedium);
        mSystemAlertWindowDesc.setTypeface(rubikLight);
        mUsageStatsTitle.setTypeface(rubikMedium);
        mUsageStatsDesc.setTypeface(rubikLight);
        mGrantSystemAlertWindowBtn.setTypeface(rubikLight);
        mGrantAccessibilityServiceBtn.setTypeface(rubikLight);
        mGrantUsageStatsBtn.setTypeface(rubikLight);
    }

    @Override
    public void onResume() {
        super.onResume();
        Context mContext = getApplicationContext();
        // A new task is built on every resume, so the status is re-checked when the user returns
        // from a system settings screen opened by the dialog.
        AppSentryServiceStatusTask serviceStatusTask = new AppSentryServiceStatusTask(mContext,new IServiceStatusProcessor(){

            @Override
            public void processResult(boolean accessibilityEnabled, boolean isDrawPermissionEnabled, boolean isUsageStatsEnabled) {
                SecuredSharedPreferences securePrefs = SentinelDefinitions.getInstance().getSecurePreferences(AppSentrySettingsActivity.this);
                // The status shows "enabled" only when all three permissions are granted and the
                // stored flag is true. For example, with all three granted but the flag false, it
                // shows the disabled text in the theme color.
                if(accessibilityEnabled && isDrawPermissionEnabled && isUsageStatsEnabled){
                    boolean isEnabled = securePrefs.getBoolean("sentinelEnabled",false);
                    if(isEnabled){
                        mSentinelStatusView.setText(getResources().getString(R.string.enabled_connection_entry));
                        mSentinelStatusView.setTextColor(getResources().getColor(R.color.colorRedMorphGreen, null));
                    }else{
                        mSentinelStatusView.setText(getResources().getString(R.string.text_disabled));
                        mSentinelStatusView.setTextColor(getResources().getColor(R.color.rmThemeColor, null));
                    }
                }else{
                    // A missing permission disables the sentinel and stops its service
                    securePrefs.edit().putBoolean("sentinelEnabled", false).apply();
                    // The string argument is passed to the service's stop call as a label for this
                    // caller.
                    SentinelService.forceStopSentinelService(mContext,"AppSentrySettingsActivity 101");
                    mSentinelStatusView.setText(getResources().getString(R.string.text_disabled));
                    mSentinelStatusView.setTextColor(getResources().getColor(R.color.rmThemeColor, null));
                }

                // A granted permission turns its button into a "revoke" button. That label text is
                // exactly what the click listeners below compare against, so it also decides which
                // dialog text appears.
                if (accessibilityEnabled){
                    mGrantAccessibilityServiceBtn.setText(R.string.sentinel_revoke_access);
                    mGrantAccessibilityServiceBtn.setBackgroundResource(R.drawable.background_turn_on_protection_selected);
                }else{
                    mGrantAccessibilityServiceBtn.setText(R.string.sentinel_grant_access);
                    mGrantAccessibilityServiceBtn.setBackgroundResource(R.drawable.background_geolocation_selected_button);
                }

                if (isDrawPermissionEnabled){
                    mGrantSystemAlertWindowBtn.setText(R.string.sentinel_revoke_access);
                    mGrantSystemAlertWindowBtn.setBackgroundResource(R.drawable.background_turn_on_protection_selected);
                }else{
                    mGrantSystemAlertWindowBtn.setText(R.string.sentinel_grant_access);
                    mGrantSystemAlertWindowBtn.setBackgroundResource(R.drawable.background_geolocation_selected_button);
                }

                if(isUsageStatsEnabled){
                    mGrantUsageStatsBtn.setText(R.string.sentinel_revoke_access);
                    mGrantUsageStatsBtn.setBackgroundResource(R.drawable.background_turn_on_protection_selected);
                }else{
                    mGrantUsageStatsBtn.setText(R.string.sentinel_grant_access);
                    mGrantUsageStatsBtn.setBackgroundResource(R.drawable.background_geolocation_selected_button);
                }
            }
        });
        serviceStatusTask.execute();

        // Listeners are set again on each resume and replace the previous ones. The grant/revoke
        // choice is read from the label at click time, so a click before the callback has run uses
        // whatever label the button already shows.
        mGrantAccessibilityServiceBtn.setOnClickListener(view -> showProceedDialogToPermissions(this,"Accessibility", TextUtils.equals(mGrantAccessibilityServiceBtn.getText(), getText(R.string.sentinel_revoke_access))));
        mGrantSystemAlertWindowBtn.setOnClickListener(view -> showProceedDialogToPermissions(this,"Overlay", TextUtils.equals(mGrantSystemAlertWindowBtn.getText(), getText(R.string.sentinel_revoke_access))));
        mGrantUsageStatsBtn.setOnClickListener(view -> showProceedDialogToPermissions(this,"UsageStats", TextUtils.equals(mGrantUsageStatsBtn.getText(), getText(R.string.sentinel_revoke_access))));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The activity is finished before calling super, so navigating up always closes this
        // screen instead of depending on a declared parent.
        this.finish();
        return super.onSupportNavigateUp();
    }

    // Explains the permission (or how to revoke it) and opens the matching system settings screen
    private void showProceedDialogToPermissions(Context context, final String perType, boolean changePermission) {
        // The custom layout is set after show() because AlertDialog installs its own content when
        // it is first created, and that would overwrite a layout set earlier.
        AlertDialog mOnBoardingDialog = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle).show();
        mOnBoardingDialog.setContentView(R.layout.dialog_onboarding_completed);
        mOnBoardingDialog.setCancelable(true);

        if (mOnBoardingDialog.getWindow() != null) {
            // A transparent window background means only the custom layout's own drawing is
            // visible around the dialog content.
            mOnBoardingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        TextView mDialogTitle = mOnBoardingDialog.findViewById(R.id.text_onBoardingCompletePageTitle);
        TextView mDialogDesc = mOnBoardingDialog.findViewById(R.id.text_onBoardingCompleteDesc);
        Button btnContinne = mOnBoardingDialog.findViewById(R.id.button_proceed);
        ImageView mImageOnBoarding = mOnBoardingDialog.findViewById(R.id.image_onBoardingDone);
        Drawable myIcon = getResources().getDrawable(R.drawable.ic_info_24px,null);
        // SRC_IN keeps the icon's shape from its alpha and replaces all of its color with the
        // tint.
        myIcon.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R.color.colorRedMorphRed, null), PorterDuff.Mode.SRC_IN));
        mImageOnBoarding.setImageDrawable(myIcon);

        Typeface rubikMedium = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_medium);
        Typeface rubikLight = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_light);
        mDialogDesc.setTypeface(rubikLight);
        btnContinne.setTypeface(rubikMedium);

        // The title view from the shared layout is hidden, so the dialog shows only the icon, the
        // description and the proceed button.
        mDialogTitle.setVisibility(View.GONE);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // These margins are raw pixels, not dp, so the 150 px top gap looks smaller on denser
        // screens.
        layoutParams.setMargins(10, 150, 10, 10);

        mDialogDesc.setLayoutParams(layoutParams);

        // Revoking uses one shared text for all three permission types, because the user has to
        // turn each one off in system settings anyway.
        if(changePermission){
            mDialogDesc.setText(getResources().getString(R.string.sentinel_revoke_permission_dialog));
        }else{
            // If perType matched none of the cases, the description would stay empty; the three
            // listeners only pass "Accessibility", "Overlay" or "UsageStats".
            String desc = "";
            switch (perType){
                case "Accessibility":
                    // Android 9 (P) and later gets its own accessibility description; earlier
                    // versions use the generic text.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        desc = getResources().getString(R.string.accessibility_permission_desc_pie);
                    } else {
                        desc = getResources().getString(R.string.accessibility_permission_desc);
                    }
                    break;

                case "Overlay":
                    desc = getResources().getString(R.string.overlay_permission_desc);
                    break;

                case "UsageStats":
                    desc = getResources().getString(R.string.usagestats_premission_desc);
                    break;
            }
            mDialogDesc.setText(desc);
        }
        // The proceed button reuses perType to choose the settings action, so each label here must
        // match the strings used in the description switch above.
        btnContinne.setOnClickListener(view -> {
            switch (perType){
                case "Accessibility":
                    startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                    break;

                case "Overlay":
                    try {
                        // The "package:" URI points the overlay settings straight at this app's
                        // entry instead of the full list. A missing handler is caught and only
                        // logged, so the dialog still closes.
                        startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    break;

                case "UsageStats":
                    Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                    startActivity(intent);
                    break;
            }
            // The dialog is cancelled after the settings activity has been started, and also after
            // the overlay launch fails, so it never stays open behind the settings screen.
            mOnBoardingDialog.cancel();
        });
    }
}
