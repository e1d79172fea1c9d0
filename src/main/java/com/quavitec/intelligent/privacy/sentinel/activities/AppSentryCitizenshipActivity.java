/*
 * Lets the user set the outcome of one control-center entry: trusted (ALLOWED), quarantined or
 * isolated (BLOCKED). The entry arrives through IntentHelper under "SelectedSentryRules". A choice
 * is stored in overlay_control_center (updatedBy "user") and told to the service with
 * csStopPrecludingOffenderProcesses: a trusted app is the one the service stops killing, any other
 * choice clears that exemption.
 */
package com.quavitec.intelligent.privacy.sentinel.activities;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.quavitec.intelligent.privacy.sentinel.R;
import com.quavitec.intelligent.privacy.sentinel.enums.Outcome;
import com.quavitec.intelligent.privacy.sentinel.events.AdapterToServiceEvent;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppSentryDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OverlayControlCenter;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.IntentHelper;

import java.sql.SQLException;
import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;

public class AppSentryCitizenshipActivity extends AppCompatActivity {

    public OverlayControlCenter sentryRule;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sentryRule = (OverlayControlCenter) IntentHelper.getObjectForKey("SelectedSentryRules");
        if (sentryRule == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_app_sentry_citizenship);

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView toolbarTitle = new TextView(getApplicationContext());
        toolbarTitle.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        toolbarTitle.setText(getResources().getString(R.string.title_activity_app_sentry_citizenship));
        toolbarTitle.setTextSize(18.0f);
        toolbarTitle.setTextColor(Color.parseColor("#FFFFFF"));
        Typeface rubikRegular = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular);
        toolbarTitle.setTypeface(rubikRegular);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(toolbarTitle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        ImageView appIcon = findViewById(R.id.image_citizenAppIcon);
        TextView appName = findViewById(R.id.text_citizenAppName);
        TextView overlayType = findViewById(R.id.text_citizenOverlayType);
        TextView description = findViewById(R.id.text_citizenshipDesc);
        RadioGroup citizenship = findViewById(R.id.radioGroup_citizenship);

        Typeface rubikMedium = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_medium);
        Typeface rubikLight = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_light);
        appName.setTypeface(rubikMedium);
        overlayType.setTypeface(rubikRegular);
        description.setTypeface(rubikLight);

        appName.setText(sentryRule.getApplicationName());
        if (sentryRule.getOverlayType() != null) {
            overlayType.setText(sentryRule.getOverlayType().getLabel());
        }
        Drawable icon = null;
        try {
            icon = getPackageManager().getApplicationIcon(sentryRule.getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        SentinelHelper.setImageDrawableUsingGlide(getApplicationContext(), icon, appIcon);

        if (Outcome.ALLOWED.equals(sentryRule.getOutcome())) {
            citizenship.check(R.id.radio_trust);
        } else if (Outcome.QUARANTINED.equals(sentryRule.getOutcome())) {
            citizenship.check(R.id.radio_quarantine);
        } else if (Outcome.BLOCKED.equals(sentryRule.getOutcome())) {
            citizenship.check(R.id.radio_isolate);
        }

        // Listening starts after the current outcome is shown, so only a user's choice is stored.
        citizenship.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radio_trust) {
                    updateOutcome(Outcome.ALLOWED);
                } else if (checkedId == R.id.radio_quarantine) {
                    updateOutcome(Outcome.QUARANTINED);
                } else if (checkedId == R.id.radio_isolate) {
                    updateOutcome(Outcome.BLOCKED);
                }
            }
        });
    }

    private void updateOutcome(Outcome outcome) {
        sentryRule.setOutcome(outcome);
        sentryRule.setUpdatedBy("user");
        sentryRule.setUpdatedDate(Calendar.getInstance().getTime());
        try {
            AppSentryDatabaseHelper.getHelper(getApplicationContext()).getOverlayControlCenterDao().update(sentryRule);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        String spared = Outcome.ALLOWED.equals(outcome) ? sentryRule.getPackageName() : "";
        EventBus.getDefault().post(new AdapterToServiceEvent("csStopPrecludingOffenderProcesses", spared));
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }
}
