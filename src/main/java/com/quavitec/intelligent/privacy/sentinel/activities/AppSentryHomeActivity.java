/*
 * Runs the setup screen that checks three system grants a protection feature needs: the
 * accessibility service, drawing over other apps, and usage-stats access. onCreate builds the
 * toolbar title and applies fonts once. onResume re-checks all three grants each time the screen
 * comes back, updates the status text and grant buttons, and sets up each button to open a proceed
 * dialog that launches the matching system settings page. When all three are granted, it stores an
 * enabled flag in secured preferences, calls SentinelService.initSentinelService and shows a
 * non-cancelable completion dialog leading to the home screen. onPause dismisses that dialog and
 * drops the reference.
 */
package com.quavitec.intelligent.privacy.sentinel.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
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
import com.quavitec.intelligent.privacy.sentinel.helpers.appsentry.AppSentrySystemHelper;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.intelligent.privacy.sentinel.services.SentinelService;
import com.quavitec.intelligent.privacy.sentinel.utils.SentinelDefinitions;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.SecuredSharedPreferences;

public class AppSentryHomeActivity extends AppCompatActivity
{

    /**
     * These views are looked up in onCreate and read again in onResume, which the lifecycle always
     * runs after onCreate, so they are set before any update.
     */
    public TextView mSentinelStatusView, mSystemAlertWindowDesc, mSystemAlertWindowTitle, mUsageStatsTitle, mUsageStatsDesc;
    public Button mGrantAccessibilityServiceBtn, mGrantSystemAlertWindowBtn, mGrantUsageStatsBtn;
    public View accessibilityDivider, usageStatsViewDivider;
    public static String TAG = AppSentryHomeActivity.class.getName();
    /**
     * Tracks the completion dialog opened from onResume so onPause can dismiss it; it is null
     * whenever no such dialog is tracked.
     */
    private AlertDialog mHomeScreenDialog;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_sentry_main_parent);

        ActionBar actionbar;
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Medium is used for titles, light for descriptions and regular for buttons and the
        // toolbar title.
        Typeface font_regular_title = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_medium);
        Typeface font_regular_desc = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_light);
        Typeface font_regular_btns_text = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular);

        //Layout params for the custom action bar title
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        // The title is a custom view because the display options set below show only the custom
        // view, which hides the default title.
        TextView actionbar_title = new TextView(getApplicationContext());
        actionbar_title.setLayoutParams(params);
        actionbar_title.setText(getResources().getString(R.string.title_activity_app_sentry));
        actionbar_title.setTextSize(18);
        actionbar_title.setTextColor(Color.parseColor("#FFFFFF"));
        actionbar_title.setTypeface(font_regular_btns_text);

        // getSupportActionBar returns the bar installed here; the null check covers a theme or
        // layout that gives no action bar.
        setSupportActionBar(toolbar);
        actionbar = getSupportActionBar();
        if (actionbar != null)
        {
            // setDisplayOptions replaces every display flag with just the custom-view flag, so the
            // up arrow must be re-enabled after it; a press on that arrow goes to
            // onSupportNavigateUp.
            actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionbar.setCustomView(actionbar_title);
            actionbar.setDisplayHomeAsUpEnabled(true);
        }

        // Getting the views for showing the information in respective TextViews and Buttons
        TextView mSentinelServiceView = findViewById(R.id.text_sentinelService);
        // These views are only styled here and are not kept in fields, since onResume never
        // changes them.
        TextView mSentinelProtectionDesc = findViewById(R.id.text_SentinelProtectionDesc);
        TextView mAccessibilityServiceTitle = findViewById(R.id.text_AccessibilityServiceTitle);
        TextView mAccessibilityServiceDesc = findViewById(R.id.text_AccessibilityServiceDesc);
        mSentinelStatusView = findViewById(R.id.text_sentinelStatus);
        mGrantAccessibilityServiceBtn = findViewById(R.id.button_GrantAccessibilityServicePermission);
        mSystemAlertWindowTitle = findViewById(R.id.text_SystemAlertWindowTitle);
        mSystemAlertWindowDesc = findViewById(R.id.text_SystemAlertWindowDesc);
        mGrantSystemAlertWindowBtn = findViewById(R.id.button_GrantSystemAlertWindowPermission);
        mUsageStatsTitle = findViewById(R.id.text_UsageStatsTitle);
        mUsageStatsDesc = findViewById(R.id.text_UsageStatsDesc);
        mGrantUsageStatsBtn = findViewById(R.id.button_GrantUsageStats);
        accessibilityDivider = findViewById(R.id.view_viewDivider2);
        usageStatsViewDivider = findViewById(R.id.view_viewDivider4);


        mSentinelServiceView.setTypeface(font_regular_title);
        mSentinelStatusView.setTypeface(font_regular_title);
        mSentinelProtectionDesc.setTypeface(font_regular_desc);
        mAccessibilityServiceTitle.setTypeface(font_regular_title);
        mAccessibilityServiceDesc.setTypeface(font_regular_desc);
        mSystemAlertWindowTitle.setTypeface(font_regular_title);
        mSystemAlertWindowDesc.setTypeface(font_regular_desc);
        mUsageStatsTitle.setTypeface(font_regular_title);
        mUsageStatsDesc.setTypeface(font_regular_desc);
        mGrantSystemAlertWindowBtn.setTypeface(font_regular_btns_text);
        mGrantAccessibilityServiceBtn.setTypeface(font_regular_btns_text);
        mGrantUsageStatsBtn.setTypeface(font_regular_btns_text);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        final Context mContext = getApplicationContext();
        // Only used when all three grants are present, to record the enabled flag.
        final SecuredSharedPreferences sentrySharedPrefs = SentinelDefinitions.getInstance().getSecurePreferences(this);

        // All three checks are recomputed on every resume, so returning from a settings page shows
        // the new state without restarting the activity.
        boolean isAccessibilityServiceGranted = AppSentrySystemHelper.isAccessibilitySettingsOn(getApplicationContext());
        // Settings.canDrawOverlays exists only from API 23 (M), so below that the overlay grant is
        // treated as present.
        boolean isOverlayVerified = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(getApplicationContext());
        boolean isForegroundServiceVerifiedUsingUsageStats = SentinelHelper.isCheckForegroundUsingUsageStatsEnabled(getApplicationContext());

        if (isAccessibilityServiceGranted && isOverlayVerified && isForegroundServiceVerifiedUsingUsageStats)
        {
            // This is the only place in this class that writes the flag, and it only ever writes
            // true.
            sentrySharedPrefs.edit().putBoolean("sentinelEnabled",true).apply();
            if (sentrySharedPrefs.getBoolean("sentinelEnabled", false))
            {
                mSentinelStatusView.setText(getResources().getString(R.string.enabled_connection_entry));
                // SDK above 22 means API 23 or later, where getColor takes a theme argument; older
                // versions use the one-argument form. The same split recurs throughout the file.
                if (Build.VERSION.SDK_INT > 22)
                    mSentinelStatusView.setTextColor(getResources().getColor(R.color.colorRedMorphGreen, null));
                else
                    mSentinelStatusView.setTextColor(getResources().getColor(R.color.colorRedMorphGreen));
            }
            else
            {
                mSentinelStatusView.setText(getResources().getString(R.string.text_disabled));
                if (Build.VERSION.SDK_INT > 22)
                    mSentinelStatusView.setTextColor(getResources().getColor(R.color.rmThemeColor, null));
                else
                    mSentinelStatusView.setTextColor(getResources().getColor(R.color.rmThemeColor));

            }

            // Runs on each resume in which all three grants are present, not just the first one.
            SentinelService.initSentinelService(mContext);
            // Skips the dialog when the activity is already finishing, so no window is opened for
            // an activity that is closing. Each resume in the all-granted state opens a new
            // dialog, and onPause dismisses the previous one.
            if (!isFinishing())
                showDialogToGoToHomeScreen(mContext);
        }
        else
        {
            // If any grant is missing, the status reads disabled and the stored flag is left
            // unchanged.
            mSentinelStatusView.setText(getResources().getString(R.string.text_disabled));
            if (Build.VERSION.SDK_INT > 22)
                mSentinelStatusView.setTextColor(getResources().getColor(R.color.rmThemeColor, null));
            else
                mSentinelStatusView.setTextColor(getResources().getColor(R.color.rmThemeColor));
        }

        // Disable the buttons of the permissions already granted

        if (isAccessibilityServiceGranted)
        {
            // Nothing in this class re-enables these buttons, so once disabled they stay that way
            // for the life of this view hierarchy.
            mGrantAccessibilityServiceBtn.setEnabled(false);
            mGrantAccessibilityServiceBtn.setClickable(false);
            mGrantAccessibilityServiceBtn.setText(R.string.permission_granted);
            mGrantAccessibilityServiceBtn.setBackgroundResource(R.drawable.background_turn_on_protection_selected);
        }

        if (isOverlayVerified)
        {
            mGrantSystemAlertWindowBtn.setEnabled(false);
            mGrantSystemAlertWindowBtn.setClickable(false);
            mGrantSystemAlertWindowBtn.setText(R.string.permission_granted);
            mGrantSystemAlertWindowBtn.setBackgroundResource(R.drawable.background_turn_on_protection_selected);
        }

        if (isForegroundServiceVerifiedUsingUsageStats)
        {
            mGrantUsageStatsBtn.setEnabled(false);
            mGrantUsageStatsBtn.setClickable(false);
            mGrantUsageStatsBtn.setText(R.string.permission_granted);
            mGrantUsageStatsBtn.setBackgroundResource(R.drawable.background_turn_on_protection_selected);
        }


        // Set a ClickListener in all the Buttons

        // 1. For the Accessibility Service Button
        mGrantAccessibilityServiceBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The activity is passed rather than the application context because the dialog
                // builder needs an activity window to show in. Listeners are set again on every
                // resume, replacing the earlier ones.
                showProceedDialogToPermissions(AppSentryHomeActivity.this, "Accessibility");
            }
        });

        // 2. For the System Alert Window Button
        if (Build.VERSION.SDK_INT > 22)
        {
            // The listener is attached only on API 23 and later. Below that, isOverlayVerified is
            // always true, so this button has already been disabled above.
            mGrantSystemAlertWindowBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showProceedDialogToPermissions(AppSentryHomeActivity.this, "Overlay");
                }
            });
        }

        // 3. For the Usage Stats Permission Button
        if (Build.VERSION.SDK_INT > 21)
        {
            // The listener is attached from API 22 on (SDK above 21), matching the guard in the
            // proceed dialog's usage-stats case.
            mGrantUsageStatsBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showProceedDialogToPermissions(AppSentryHomeActivity.this, "UsageStats");
                }
            });
        }
    }

    @Override
    public void onPause()
    {
        // Dismissing before the activity leaves the foreground keeps the dialog's window from
        // outliving the visible activity. Clearing the field means a later pause never touches a
        // stale dialog.
        if (mHomeScreenDialog != null && mHomeScreenDialog.isShowing())
            mHomeScreenDialog.dismiss();
        mHomeScreenDialog = null;
        super.onPause();
    }

    /**
     * On Support Navigate Up
     *
     * @return the return of the super method
     */
    @Override
    public boolean onSupportNavigateUp()
    {
        // Runs the back action first and then returns the result of the superclass method.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    /**
     *Feature Name : Shows a dialog to the user prompting s/he to go finish the setup process
     *               and do desired action
     *
     * @param mContext - context of the AppSentryHomeActivity
     */
    private void showDialogToGoToHomeScreen(final Context mContext)
    {
        // show() runs before setContentView because AlertDialog installs its own layout when it is
        // first created. Content set earlier would be replaced, and findViewById below would not
        // find these ids.
        final AlertDialog mOnBoardingDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .show();
        mHomeScreenDialog = mOnBoardingDialog;
        mOnBoardingDialog.setContentView(R.layout.dialog_onboarding_completed);
        // Not cancelable, so only the proceed button (or onPause) closes it.
        mOnBoardingDialog.setCancelable(false);
        // A transparent window background lets the custom layout's own background be the visible
        // shape.
        if (mOnBoardingDialog.getWindow() != null)
            mOnBoardingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView mTitleText = mOnBoardingDialog.findViewById(R.id.text_onBoardingCompletePageTitle);
        TextView mDescText = mOnBoardingDialog.findViewById(R.id.text_onBoardingCompleteDesc);
        Button mProceedBtn = mOnBoardingDialog.findViewById(R.id.button_proceed);
        ImageView doneImage = mOnBoardingDialog.findViewById(R.id.image_onBoardingDone);

        Drawable mDoneImage;
        if (Build.VERSION.SDK_INT > 22)
            mDoneImage = getResources().getDrawable(R.drawable.ic_check_circle_24px, null);
        else
            mDoneImage = getResources().getDrawable(R.drawable.ic_check_circle_24px);
        ColorFilter filter;

        assert mDoneImage != null;
        if (android.os.Build.VERSION.SDK_INT > 22)
        {
            // SRC_IN keeps the icon's shape and paints its opaque pixels with the given color.
            filter = new PorterDuffColorFilter
                    (
                            mContext.getResources().getColor(R.color.colorRedMorphRed, null),
                            PorterDuff.Mode.SRC_IN
                    );
            mDoneImage.setColorFilter(filter);
        }
        else
        {
            filter = new PorterDuffColorFilter
                    (
                            mContext.getResources().getColor(R.color.colorRedMorphRed),
                            PorterDuff.Mode.SRC_IN
                    );
            mDoneImage.setColorFilter(filter);
        }

        doneImage.setImageDrawable(mDoneImage);
        mTitleText.setText(R.string.app_sentry_activated);
        mDescText.setText(R.string.app_sentry_activated_desc);
        Typeface mTitleTextFont = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_medium);
        Typeface mDescTextFont = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_light);
        mTitleText.setTypeface(mTitleTextFont);
        mDescText.setTypeface(mDescTextFont);
        mProceedBtn.setTypeface(mTitleTextFont);
        mProceedBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent mIntent = new Intent();
                // The target is named by a class-name string within this app's package, so it is
                // resolved only at launch. If no activity with that name exists, startActivity
                // throws ActivityNotFoundException.
                mIntent.setComponent(new ComponentName(getApplicationContext().getPackageName(),"com.quavitec.privacy.activities.HomeScreenActivity"));
                startActivity(mIntent);
                // Finishing right after the launch removes this screen from the back stack, so
                // back from the home screen does not return here.
                finish();

                // The transition is overridden after startActivity and finish, which is when the
                // platform applies it.
                AppSentryHomeActivity.this.overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
                // The dialog is dismissed as the activity finishes, so its window is not left
                // attached.
                mOnBoardingDialog.dismiss();
            }
        });
    }

    /**
     * This function shows a proceed for the particular selected permission
     * so that user can get to the settings screen from where he can proceed further
     *
     * @param mContext         - context of the activity from which this dialog is to be shown
     * @param permissionString - A unique String which identifies the permission selected
     */
    private void showProceedDialogToPermissions(final Context mContext, final String permissionString)
    {
        // Reuses the completion-dialog layout; the same show-then-setContentView order applies
        // here.
        final AlertDialog mOnBoardingDialog = new AlertDialog.Builder(mContext, R.style.MyAlertDialogStyle)
                .show();
        mOnBoardingDialog.setContentView(R.layout.dialog_onboarding_completed);
        // Cancelable, so back or an outside tap closes it without opening settings.
        mOnBoardingDialog.setCancelable(true);
        if (mOnBoardingDialog.getWindow() != null)
            mOnBoardingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView mTitleText = mOnBoardingDialog.findViewById(R.id.text_onBoardingCompletePageTitle);
        TextView mDescText = mOnBoardingDialog.findViewById(R.id.text_onBoardingCompleteDesc);
        Button mProceedBtn = mOnBoardingDialog.findViewById(R.id.button_proceed);
        ImageView doneImage = mOnBoardingDialog.findViewById(R.id.image_onBoardingDone);


        // An unrecognized permissionString leaves the description empty. The three listeners in
        // onResume pass only the three known keys.
        String descriptionString = "";
        switch (permissionString)
        {
            case "Accessibility":
                assert descriptionString != null;
                // From API 28 (P) on, a separate description string is used for the accessibility
                // step.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    descriptionString = getResources().getString(R.string.accessibility_permission_desc_pie);
                else
                    descriptionString = getResources().getString(R.string.accessibility_permission_desc);
                break;
            case "Overlay":
                assert descriptionString != null;
                descriptionString = getResources().getString(R.string.overlay_permission_desc);
                break;
            case "UsageStats":
                assert descriptionString != null;
                // This is the last case, so there is nothing for it to fall through into.
                descriptionString = getResources().getString(R.string.usagestats_premission_desc);
        }

        Drawable mDoneImage;
        if (Build.VERSION.SDK_INT > 22)
            mDoneImage = getResources().getDrawable(R.drawable.ic_info_24px, null);
        else
            mDoneImage = getResources().getDrawable(R.drawable.ic_info_24px);
        ColorFilter filter;

        assert mDoneImage != null;
        if (Build.VERSION.SDK_INT > 22)
        {
            filter = new PorterDuffColorFilter
                    (
                            mContext.getResources().getColor(R.color.colorRedMorphRed, null),
                            PorterDuff.Mode.SRC_IN
                    );
            mDoneImage.setColorFilter(filter);
        }
        else
        {
            filter = new PorterDuffColorFilter
                    (
                            mContext.getResources().getColor(R.color.colorRedMorphRed),
                            PorterDuff.Mode.SRC_IN
                    );
            mDoneImage.setColorFilter(filter);
        }

        doneImage.setImageDrawable(mDoneImage);
        mDescText.setText(descriptionString);
        Typeface mTitleTextFont = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_medium);
        Typeface mDescTextFont = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_light);
        mDescText.setTypeface(mDescTextFont);
        mProceedBtn.setTypeface(mTitleTextFont);

        // Hiding the title leaves only the icon, the description and the button.
        mTitleText.setVisibility(View.GONE);    // The title is hidden in the permission dialog
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
                (
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                );
        // Margins are given in raw pixels, not dp, so the actual spacing changes with screen
        // density.
        params.setMargins(10, 150, 10, 10);
        mDescText.setLayoutParams(params);

        mProceedBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Each branch checks resolveActivity before starting the intent, so a device with
                // no matching settings screen opens nothing instead of throwing
                // ActivityNotFoundException.
                final PackageManager mPackageManager = mContext.getPackageManager();

                switch (permissionString)
                {
                    case "Accessibility":
                        Intent mAccessibilityIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                        if (mAccessibilityIntent.resolveActivity(mPackageManager) != null)
                            startActivity(mAccessibilityIntent);
                        break;
                    case "Overlay":
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        {
                            // The package: URI points the overlay settings page at this app, not
                            // at the full list of apps.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                            if (intent.resolveActivity(mPackageManager) != null)
                                startActivity(intent);
                        }
                        break;
                    case "UsageStats":
                        // Usage access settings are opened only above API 21 (LOLLIPOP), the same
                        // bound used when the button's listener is attached.
                        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP)
                        {
                            Intent usageStatsIntent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);

                            if (usageStatsIntent.resolveActivity(mPackageManager) != null)
                                startActivity(usageStatsIntent);
                        }
                }
                // The dialog closes whether or not a settings page opened. When the user comes
                // back, onResume re-checks the grants and updates the buttons.
                mOnBoardingDialog.cancel();
            }
        });
    }
}
